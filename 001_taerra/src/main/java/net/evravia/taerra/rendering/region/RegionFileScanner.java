/*
 * Enumerates the zoom 0 tiles of a world by reading only the 4096-byte location header of each
 * region file whose name matches r.x.z.mca and that the region filter accepts. Every chunk present
 * in a header becomes a tile, kept if the tile filter passes and deduplicated in a set. A file
 * that is truncated or fails to read is logged and counted as unreadable rather than stopping the
 * scan. Progress is reported after every file. The tiles are then sorted in serpentine row order,
 * grouped by region in that order, and the groups are emitted by each region's locality value.
 */
package net.evravia.taerra.rendering.region;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evravia.taerra.model.RegionCoordinate;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.source.RegionDirectoryResolver;
import net.evravia.taerra.util.Throwables;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scans a world's region files and enumerates all zoom 0 tiles they contain
 *
 * <p>Only the fixed-size header of each region is read.</p>
 *
 */
public final class RegionFileScanner {

  private static final @NotNull Logger LOGGER = Logger.getLogger(RegionFileScanner.class.getName());

  private static final @NotNull Pattern REGION_FILE_PATTERN =
    Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

  /**
   * Size of the Anvil region header
   */
  private static final long MIN_REGION_HEADER_BYTES = 4096L;

  /**
   * Only static methods are offered, so no instances are made.
   */
  private RegionFileScanner() {
  }

  public static @NotNull RegionScanResult scanWorld(
    final @NotNull World world,
    final @NotNull RegionScanListener progressListener
  ) {
    // Accepts every region and every tile.
    return scanWorld(world, coordinate -> true, tile -> true, progressListener);
  }

  public static @NotNull RegionScanResult scanWorld(
    final @NotNull World world,
    final @NotNull Predicate<? super RegionCoordinate> regionFilter,
    final @NotNull Predicate<? super TileCoordinate> tileFilter,
    final @NotNull RegionScanListener progressListener
  ) {
    final @Nullable Path regionPath = RegionDirectoryResolver.resolveExistingRegionDirectory(world);
    if (regionPath == null) {
      LOGGER.warning("Nothing to render in " + WorldKeys.id(world)
        + ", no region folder at " + RegionDirectoryResolver.resolveRegionDirectory(world));
      // A missing region folder gives an empty result with all counts zero.
      return new RegionScanResult(List.of(), 0, 0, 0);
    }

    final @NotNull List<RegionFileEntry> regionFiles = new ArrayList<>();
    final @Nullable File @Nullable [] files = regionPath.toFile().listFiles(
      (dir, name) -> REGION_FILE_PATTERN.matcher(name).matches());
    if (files == null || files.length == 0) {
      LOGGER.info("Nothing to render in " + WorldKeys.id(world) + ", no region files in " + regionPath);
      return new RegionScanResult(List.of(), 0, 0, 0);
    }

    for (final @Nullable File file : files) {
      if (file == null) {
        continue;
      }
      // The listing filter already matched the name, but a fresh matcher is needed to read the
      // coordinate groups.
      final @NotNull Matcher matcher = REGION_FILE_PATTERN.matcher(file.getName());
      if (matcher.matches()) {
        final @NotNull RegionFileEntry regionFileEntry = new RegionFileEntry(file.toPath(),
          Integer.parseInt(matcher.group(1)),
          Integer.parseInt(matcher.group(2))
        );
        if (!regionFilter.test(new RegionCoordinate(regionFileEntry.regionX(), regionFileEntry.regionZ()))) {
          continue;
        }
        regionFiles.add(regionFileEntry);
      }
    }

    // Row order: by region Z, then by region X within each row
    regionFiles.sort(Comparator.comparingInt(RegionFileEntry::regionZ).thenComparingInt(RegionFileEntry::regionX));

    final @NotNull Set<TileCoordinate> zoom0Tiles = new HashSet<>();
    int discoveredChunks = 0;
    int unreadableRegions = 0;

    for (int i = 0; i < regionFiles.size(); i++) {
      final RegionFileEntry region = regionFiles.get(i);
      try {
        discoveredChunks += scanRegion(region, WorldKeys.id(world), zoom0Tiles, tileFilter);
      } catch (final IOException | RuntimeException e) {
        unreadableRegions++;
        LOGGER.log(Level.WARNING, "Skipping unreadable region file " + region.path().getFileName()
          + " in " + WorldKeys.id(world) + ": " + Throwables.describe(e), e);
      }
      // Reported for failed files too, so scannedRegions always reaches totalRegions.
      progressListener.onProgress(new RegionScanProgress(regionFiles.size(), i + 1, discoveredChunks, zoom0Tiles.size()));
    }

    // Serpentine order: even rows ascending in X, odd rows descending
    final @NotNull List<TileCoordinate> orderedTiles = new ArrayList<>(zoom0Tiles);
    orderedTiles.sort((left, right) -> {
      final int zCompare = Integer.compare(left.z(), right.z());
      if (zCompare != 0) {
        return zCompare;
      }
      // floorMod keeps negative rows correct: z -1 gives 1 and runs descending. For example, row 0
      // gives x 0,1,2 and row 1 gives 2,1,0.
      final boolean forward = (Math.floorMod(left.z(), 2) == 0);
      return forward ? Integer.compare(left.x(), right.x()) : Integer.compare(right.x(), left.x());
    });

    // The insertion-ordered map keeps each region's tiles in serpentine order, and the stable
    // stream sort keeps first-seen order among regions with equal locality.
    final @NotNull Map<RegionCoordinate, List<TileCoordinate>> tilesByRegion = new LinkedHashMap<>();
    for (final @NotNull TileCoordinate tileCoordinate : orderedTiles) {
      tilesByRegion.computeIfAbsent(RegionCoordinate.fromZoom0Tile(tileCoordinate), key -> new ArrayList<>()).add(tileCoordinate);
    }

    final @NotNull List<TileCoordinate> regionGroupedTiles = new ArrayList<>(orderedTiles.size());
    tilesByRegion.entrySet().stream()
      .sorted(Comparator.comparingLong(entry -> entry.getKey().locality()))
      .forEach(entry -> regionGroupedTiles.addAll(entry.getValue()));

    return new RegionScanResult(regionGroupedTiles, discoveredChunks, regionFiles.size(), unreadableRegions);
  }

  /**
   * @return Number of non-empty chunks in the region
   */
  private static int scanRegion(
    final @NotNull RegionFileEntry region,
    final String worldName,
    final @NotNull Set<? super TileCoordinate> zoom0Tiles,
    final @NotNull Predicate<? super TileCoordinate> tileFilter
  ) throws IOException {
    int chunkCount = 0;
    final long fileLength = region.path().toFile().length();
    // Checking the length first turns a short file into an IOException that the caller counts as
    // unreadable, instead of an end-of-file failure partway through the read.
    if (fileLength < MIN_REGION_HEADER_BYTES) {
      throw new IOException("Region header truncated: expected at least "
        + MIN_REGION_HEADER_BYTES + " bytes but found " + fileLength + " bytes");
    }
    final byte @NotNull [] header = new byte[4096];
    try (final @NotNull RandomAccessFile file = new RandomAccessFile(region.path().toFile(), "r")) {
      file.readFully(header);
    }
    // The header holds 1024 entries of 4 bytes. Entry i is local chunk (i % 32, i / 32), so i 33
    // in region (-1, 0) is global chunk (-31, 1).
    for (int i = 0; i < 1024; i++) {
      // Location entry: 3 byte sector offset + 1 byte sector count, 0 means no chunk
      if (header[i * 4] != 0 || header[i * 4 + 1] != 0 || header[i * 4 + 2] != 0) {
        final int localChunkX = i % 32;
        final int localChunkZ = i / 32;
        final int globalChunkX = region.regionX() * 32 + localChunkX;
        final int globalChunkZ = region.regionZ() * 32 + localChunkZ;

        final @NotNull TileCoordinate tileCoordinate = TileGeometry.chunkToTile(globalChunkX, globalChunkZ, 0, worldName);
        if (tileFilter.test(tileCoordinate)) {
          // Several chunks can map to one tile, and the set keeps one copy.
          zoom0Tiles.add(tileCoordinate);
        }
        // Counted whether or not the tile filter accepted the tile.
        chunkCount++;
      }
    }
    return chunkCount;
  }
}
