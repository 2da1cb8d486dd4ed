/*
 * Stores tiles as PNG files under the plugin data folder with a .pick file beside each, and caches
 * their encoded bytes and entity tags in a Caffeine cache bounded by entry count with a floor of
 * 64. tileFile maps a coordinate to its path, and parseTile maps a path back while tilesOlderThan
 * walks the disk. saveTile, readEncodedTile and deleteTile share the cache: saves compare tags to
 * skip unchanged content and then refresh the entry, and deletes drop it. loadTile, tilesAt and
 * the pick methods read the disk directly.
 */
package net.evravia.taerra.storage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.MapView;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.rendering.tile.PickBuffer;
import net.evravia.taerra.util.AtomicFiles;
import net.evravia.taerra.util.ImageUtils;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of tile storage using Caffeine cache and AtomicFiles.
 */
public final class TileStorageImpl implements TileStorage {
    @NotNull
    private final Plugin plugin;
    @NotNull
    private final File dataDirectory;

    // Size-bounded cache for encoded PNG bytes
    @NotNull
    private final Cache<TileCoordinate, EncodedTile> encodedTiles;

    /**
     * Builds the storage and pre-creates one root directory per view, following the
     * layout root/{@code MapView#directoryName()}/world[/rotation]/zoom/x/z.png.
     */
    public TileStorageImpl(@NotNull final Plugin plugin, final int maxEncodedTiles) {
        this.plugin = plugin;
        this.dataDirectory = plugin.getDataFolder();

        for (final MapView view : MapView.values()) {
            // The result of mkdirs is not checked; an existing directory is left as is.
            new File(this.dataDirectory, view.directoryName()).mkdirs();
        }

        // The floor keeps at least 64 entries, so a configured size of 10 still gives 64.
        this.encodedTiles = Caffeine.newBuilder()
                .maximumSize(Math.max(64, maxEncodedTiles))
                .build();
    }

    /**
     * Replaces every character outside letters, digits, underscore and hyphen with an underscore,
     * so "a:b" maps to "a_b".
     */
    @NotNull
    private static String sanitizeWorldName(@NotNull final String worldName) {
        return worldName.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    /**
     * Returns null instead of throwing, so callers can skip directory or file names that are not
     * numbers.
     */
    @Nullable
    private static Integer parseInt(@NotNull final String value) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses a path relative to a world's view directory ({@code [rotation/]zoom/x/z.png})
     * into its coordinate, or returns null if it does not match that layout.
     */
    @Nullable
    static TileCoordinate parseTile(@NotNull final String worldName, @NotNull final MapView view,
                                    @NotNull final Path relative) {
        // A rotated view adds a leading rotation segment, so "1/3/-2/5.png" gives rotation index
        // 1, zoom 3, x -2, z 5, while an unrotated view expects "3/-2/5.png" and always uses R0.
        final int offset = view.rotated() ? 1 : 0;
        if (relative.getNameCount() != 3 + offset) {
            return null;
        }

        try {
            final MapRotation rotation = view.rotated()
                    ? MapRotation.ofIndex(Integer.parseInt(relative.getName(0).toString()))
                    : MapRotation.R0;
            // The last segment is assumed to end in .png; its final four characters are cut off
            // before it is parsed.
            final String file = relative.getName(2 + offset).toString();
            // An index that MapRotation.ofIndex does not map yields null, which rejects the path.
            if (rotation == null) {
                return null;
            }
            return new TileCoordinate(
                    worldName,
                    view,
                    rotation,
                    Integer.parseInt(relative.getName(offset).toString()),
                    Integer.parseInt(relative.getName(1 + offset).toString()),
                    Integer.parseInt(file.substring(0, file.length() - ".png".length()))
            );
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @NotNull
    private File pickFile(@NotNull final TileCoordinate coord) {
        final File tile = tileFile(coord);
        return new File(tile.getParentFile(), coord.z() + ".pick");
    }

    @Override
    @NotNull
    public File tileFile(@NotNull final TileCoordinate coord) {
        // Only rotated views get a rotation directory, so the same coordinate on an unrotated view
        // has one segment fewer.
        final String rotationSegment = coord.view().rotated() ? coord.rotation().id() + "/" : "";
        return new File(this.dataDirectory, String.format("%s/%s/%s%d/%d/%d.png",
                coord.view().directoryName(),
                sanitizeWorldName(coord.world()),
                rotationSegment,
                coord.zoom(),
                coord.x(),
                coord.z()));
    }

    @Override
    public boolean saveTile(@NotNull final TileCoordinate coord, @NotNull final BufferedImage image)
            throws IOException {
        // The new image is encoded before the comparison; readEncodedTile may load the stored file
        // into the cache first. Equal size and FNV-1a hash count as identical content.
        final byte[] encoded = ImageUtils.encodePNG(image);
        final EncodedTile tile = new EncodedTile(encoded, EncodedTile.eTagOf(encoded));
        if (this.readEncodedTile(coord).map(stored -> stored.eTag().equals(tile.eTag())).orElse(false)) {
            try {
                // Touching the file keeps it from looking stale to tilesOlderThan; if touching
                // fails, the method falls through to a full rewrite.
                Files.setLastModifiedTime(tileFile(coord).toPath(), FileTime.fromMillis(System.currentTimeMillis()));
                return false;
            } catch (final IOException ignored) {
                // fall through and rewrite the file
            }
        }

        // The file is written before the cache entry is replaced, so a write that throws leaves
        // the cache unchanged.
        AtomicFiles.write(tileFile(coord), encoded);
        this.encodedTiles.put(coord, tile);
        return true;
    }

    @Override
    public boolean deleteTile(@NotNull final TileCoordinate coord) {
        // The pick file goes first, and the return value reflects only the PNG; finally drops the
        // cached bytes even when deletion fails.
        try {
            Files.deleteIfExists(pickFile(coord).toPath());
            return Files.deleteIfExists(tileFile(coord).toPath());
        } catch (final IOException e) {
            this.plugin.getLogger().warning("Failed to delete tile " + coord + ": " + e.getMessage());
            return false;
        } finally {
            this.encodedTiles.invalidate(coord);
        }
    }

    @Override
    @NotNull
    public List<TileCoordinate> tilesAt(@NotNull final TileCoordinate level) {
        final List<TileCoordinate> tiles = new ArrayList<>();
        // The zoom directory holds one subdirectory per tile column x.
        final @Nullable File[] columns = tileFile(level).getParentFile().getParentFile()
                .listFiles(File::isDirectory);
        for (final @Nullable File column : columns == null ? new File[0] : columns) {
            final @Nullable Integer x = parseInt(column.getName());
            final @Nullable String @Nullable [] names = column.list((dir, fileName) -> fileName.endsWith(".png"));
            // Column directories with non-numeric names and columns that cannot be listed are
            // skipped.
            if (x == null || names == null) {
                continue;
            }
            for (final @Nullable String name : names) {
                final @Nullable Integer z = parseInt(name.substring(0, name.length() - ".png".length()));
                if (z != null) {
                    // at copies level's world, view and rotation onto the found x and z.
                    tiles.add(level.at(level.zoom(), x, z));
                }
            }
        }
        return tiles;
    }

    @Override
    @NotNull
    public List<TileCoordinate> tilesOlderThan(@NotNull final String worldName, final long cutoffMillis)
            throws IOException {
        // Walks each view's directory for the world and keeps PNGs whose modification time is
        // strictly before the cutoff; a time equal to the cutoff does not qualify.
        final List<TileCoordinate> stale = new ArrayList<>();
        for (final MapView view : MapView.values()) {
            final Path directory = this.dataDirectory.toPath()
                    .resolve(view.directoryName())
                    .resolve(sanitizeWorldName(worldName));
            if (!Files.isDirectory(directory)) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(directory)) {
                // Iterating instead of using forEach lets the IOException from getLastModifiedTime
                // propagate; try-with-resources closes the walk.
                for (final Path path : (Iterable<Path>) paths::iterator) {
                    if (!path.getFileName().toString().endsWith(".png")
                            || Files.getLastModifiedTime(path).toMillis() >= cutoffMillis) {
                        continue;
                    }

                    // Paths are made relative to the world directory so parseTile sees
                    // [rotation/]zoom/x/z.png; files that do not match the layout are dropped.
                    final TileCoordinate coord = parseTile(worldName, view, directory.relativize(path));
                    if (coord != null) {
                        stale.add(coord);
                    }
                }
            }
        }
        return stale;
    }

    @Override
    @NotNull
    public Optional<EncodedTile> readEncodedTile(@NotNull final TileCoordinate coord) {
        // A null from the loader is not cached, so a tile that does not exist is checked on disk
        // each time.
        return Optional.ofNullable(this.encodedTiles.get(coord, this::loadEncodedTile));
    }

    @Nullable
    private EncodedTile loadEncodedTile(@NotNull final TileCoordinate coord) {
        final File file = tileFile(coord);
        if (!file.exists()) {
            return null;
        }

        try {
            // The tag is computed from the bytes read, matching the tag saveTile computes for
            // freshly encoded data.
            final byte[] data = Files.readAllBytes(file.toPath());
            return new EncodedTile(data, EncodedTile.eTagOf(data));
        } catch (final IOException e) {
            this.plugin.getLogger().warning("Failed to read tile " + coord + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    @NotNull
    public Optional<BufferedImage> loadTile(@NotNull final TileCoordinate coord) {
        // Reads straight from disk and bypasses the encoded-byte cache.
        final File file = tileFile(coord);
        if (!file.exists()) {
            return Optional.empty();
        }

        try {
            final BufferedImage image = ImageUtils.loadPNG(file);
            return Optional.ofNullable(image);
        } catch (final IOException | RuntimeException e) {
            this.plugin.getLogger().warning("Failed to load tile " + coord + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public void savePick(@NotNull final TileCoordinate coord, final byte @NotNull [] data) throws IOException {
        // Pick files are not cached; each readPick reads the disk.
        AtomicFiles.write(pickFile(coord), data);
    }

    @Override
    @NotNull
    public Optional<byte[]> readPick(@NotNull final TileCoordinate coord) {
        final File file = pickFile(coord);
        if (!file.exists()) {
            return Optional.empty();
        }

        try {
            final byte[] data = Files.readAllBytes(file.toPath());
            // byte 4 holds the format version; FORMAT_VERSION is kept as is, anything else is upgraded
            if (data.length <= 4 || data[4] == PickBuffer.FORMAT_VERSION) {
                return Optional.of(data);
            }

            // Other versions are decoded and re-encoded; if either step yields null the file is
            // left unchanged and nothing is returned.
            final @Nullable PickBuffer legacy = PickBuffer.decode(data);
            final byte @Nullable [] upgraded = legacy == null ? null : legacy.encode();
            if (upgraded == null) {
                return Optional.empty();
            }

            // Writing the upgraded bytes back means later reads take the fast path.
            AtomicFiles.write(file, upgraded);
            return Optional.of(upgraded);
        } catch (final IOException e) {
            this.plugin.getLogger().warning("Failed to read pick buffer for " + coord + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public void resize(final int maxEncodedTiles) {
        // Uses the same floor of 64 as the constructor.
        this.encodedTiles.policy().eviction().ifPresent(eviction ->
                eviction.setMaximum(Math.max(64, maxEncodedTiles)));
    }
}
