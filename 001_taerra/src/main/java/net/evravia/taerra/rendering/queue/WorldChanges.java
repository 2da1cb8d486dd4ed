/*
 * Turns batches of changed blocks and newly generated chunks into sets of tile coordinates, and
 * hands each set to the change buffer in one call per event. For a block batch, each block's chunk
 * keeps its lowest and highest changed y packed into one long. Blocks visible from above also mark
 * the nearby top-down tiles, including the reach of their shadow. Each touched chunk is then
 * invalidated in the iso tile service at those y levels and marked changed in the column cache.
 * Generated chunks are skipped while their world is disabled or pregenerating.
 */
package net.evravia.taerra.rendering.queue;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.iso.IsoTileService;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;

import org.bukkit.HeightMap;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * Translates block changes and chunk generation into {@link TileCoordinate}s and feeds the {@link ChangeBuffer}
 */
public final class WorldChanges {

  // Extra blocks marked around a changed column, and how far toward -X and +Z its shadow is taken to reach
  private static final int HALO = 1;
  private static final int SHADOW_DISTANCE = 32;

  private final @NotNull ChangeBuffer buffer;
  private final @NotNull ChunkColumnsCache columns;
  private final @NotNull TaerraConfig config;
  private final @NotNull IsoTileService isoTiles;
  /**
   * While this returns true for a world, newly generated chunks in that world are not queued.
   */
  private final @NotNull Predicate<? super World> pregenerating;

  public WorldChanges(
    final @NotNull ChangeBuffer buffer,
    final @NotNull ChunkColumnsCache columns,
    final @NotNull TaerraConfig config,
    final @NotNull IsoTileService isoTiles,
    final @NotNull Predicate<? super World> pregenerating
  ) {
    this.buffer = buffer;
    this.columns = columns;
    this.config = config;
    this.isoTiles = isoTiles;
    this.pregenerating = pregenerating;
  }

  private static boolean isVisibleFromAbove(
    final @NotNull World world,
    final int blockX,
    final int blockY,
    final int blockZ
  ) {
    // The loaded-chunk check runs first, so the OCEAN_FLOOR heightmap is only read for loaded
    // chunks. A block counts as visible when its y is at or above that column's highest block.
    return world.isChunkLoaded(blockX >> 4, blockZ >> 4)
      && blockY >= world.getHighestBlockYAt(blockX, blockZ, HeightMap.OCEAN_FLOOR);
  }

  private void collectColumn(
    final @NotNull Collection<? super TileCoordinate> tiles,
    final @NotNull String worldName,
    final int blockX,
    final int blockZ
  ) {
    final int tileSize = TileGeometry.TILE_SIZE;
    // The range is widened toward -X and +Z by the shadow distance. For example, blockX 10 gives
    // floorDiv(-23, size) to floorDiv(11, size), which is tiles -1 to 0 for any tile size of at
    // least 23.
    final int minTileX = Math.floorDiv(blockX - HALO - SHADOW_DISTANCE, tileSize);
    final int maxTileX = Math.floorDiv(blockX + HALO, tileSize);
    final int minTileZ = Math.floorDiv(blockZ - HALO, tileSize);
    final int maxTileZ = Math.floorDiv(blockZ + HALO + SHADOW_DISTANCE, tileSize);
    for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
      for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
        // Only zoom 0 top-down tiles are added, and every tile in the X by Z rectangle is marked.
        tiles.add(TileCoordinate.topDown(worldName, 0, tileX, tileZ));
      }
    }
  }

  public void blocksChanged(final @NotNull List<? extends Block> blocks) {
    if (blocks.isEmpty()) {
      return;
    }
    // The world is taken from the first block and used for every block, so a batch must come from
    // a single world.
    final @NotNull World world = blocks.getFirst().getWorld();
    final @NotNull String worldName = WorldKeys.id(world);
    if (!this.config.worldEnabled(worldName)) {
      return;
    }
    final @NotNull Set<TileCoordinate> tiles = new HashSet<>();
    // Per chunk: lowest changed y in the high 32 bits, highest changed y in the low 32 bits
    final @NotNull Long2LongOpenHashMap spans = new Long2LongOpenHashMap();
    for (final @NotNull Block block : blocks) {
      // The low half is masked so that a negative y does not sign-extend over the high half. For
      // example, y -5 stores -5 in both halves.
      final long span = ((long) block.getY() << 32) | (block.getY() & 0xffffffffL);
      // The merge keeps the minimum of the high halves and the maximum of the low halves. For
      // example, a kept span of 64/64 merged with y 70 becomes 64/70.
      spans.mergeLong(ChunkCoordinate.key(block.getX() >> 4, block.getZ() >> 4), span,
        (kept, added) -> ((long) Math.min((int) (kept >> 32), (int) (added >> 32)) << 32)
          | (Math.max((int) kept, (int) added) & 0xffffffffL));
      if (isVisibleFromAbove(world, block.getX(), block.getY(), block.getZ())) {
        // Visible from above: mark the top-down tiles around the column and its shadow
        collectColumn(tiles, worldName, block.getX(), block.getZ());
      }
    }
    for (final Long2LongMap.@NotNull Entry entry : spans.long2LongEntrySet()) {
      final int chunkX = ChunkCoordinate.keyX(entry.getLongKey());
      final int chunkZ = ChunkCoordinate.keyZ(entry.getLongKey());
      final int lowest = (int) (entry.getLongValue() >> 32);
      final int highest = (int) entry.getLongValue();
      tiles.addAll(this.isoTiles.invalidateChunk(world, chunkX, chunkZ, lowest));
      // A chunk whose changes all share one y is invalidated once, not twice.
      if (highest != lowest) {
        tiles.addAll(this.isoTiles.invalidateChunk(world, chunkX, chunkZ, highest));
      }
      this.columns.markChanged(worldName, chunkX, chunkZ);
    }
    // Called even when the set is empty, for example when no block was visible and no chunk
    // returned tiles.
    this.buffer.add(tiles);
  }

  public void chunkGenerated(final @NotNull World world, final int chunkX, final int chunkZ) {
    if (!this.config.worldEnabled(WorldKeys.id(world)) || this.pregenerating.test(world)) {
      return;
    }
    final @NotNull Set<TileCoordinate> tiles = new HashSet<>();
    // A generated chunk passes null instead of a y level, unlike the per-y calls for block
    // changes.
    tiles.addAll(this.isoTiles.invalidateChunk(world, chunkX, chunkZ, null));
    this.columns.markChanged(WorldKeys.id(world), chunkX, chunkZ);
    // Mark the tiles around both opposite corners of the chunk
    final int minBlockX = chunkX * 16;
    final int minBlockZ = chunkZ * 16;
    collectColumn(tiles, WorldKeys.id(world), minBlockX, minBlockZ);
    // With chunkX 2, the corners are blocks 32 and 47. The first call reaches back past 32 by the
    // halo and shadow, and the second reaches forward past 47 by the halo and shadow.
    collectColumn(tiles, WorldKeys.id(world), minBlockX + 15, minBlockZ + 15);
    this.buffer.add(tiles);
  }
}
