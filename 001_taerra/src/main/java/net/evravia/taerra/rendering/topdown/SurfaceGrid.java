package net.evravia.taerra.rendering.topdown;

import java.util.Arrays;

import net.evravia.taerra.rendering.sample.ChunkColumns;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.style.HeightField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The surface sampled into a grid over the tile plus a neighbour ring which
 * shading needs, backed by flat arrays. Built once per tile by
 * walking the loaded chunks it touches; blocks in unloaded chunks stay
 * {@code -1} and render as empty.
 */
final class SurfaceGrid implements HeightField {

    private static final int CHUNK_SIZE = 16;
    /** Coarse cell size for {@link #ceilingYNear(int, int)}, in blocks. */
    private static final int CEILING_CELL = 16;

    private final int halo;
    private final int stride;
    private final int originBlockX;
    private final int originBlockZ;

    /**
     * All four arrays hold stride × stride entries, row-major by z. Entries in surfaceY, floorY
     * and capBlockId count only where blockId is not -1.
     */
    private final int @NotNull [] surfaceY;
    private final int @NotNull [] floorY;

    private final int @NotNull [] blockId;
    /** Cap block whose colours show on top, or {@code -1} for none. */
    private final int @NotNull [] capBlockId;

    /** Max {@link #floorY} per coarse cell, {@link Integer#MIN_VALUE} for an empty cell. */
    private int @NotNull [] ceilings = new int[0];
    private int ceilingsPerRow;

    private SurfaceGrid(
        final int halo,
        final int stride,
        final int originBlockX,
        final int originBlockZ
    ) {
        this.halo = halo;
        this.stride = stride;
        this.originBlockX = originBlockX;
        this.originBlockZ = originBlockZ;
        this.surfaceY = new int[stride * stride];
        this.floorY = new int[stride * stride];
        this.blockId = new int[stride * stride];
        this.capBlockId = new int[stride * stride];
        // In blockId, -1 marks "no data", and hasData, topYAt and findCeilings test for it. The
        // other arrays keep 0 at those entries.
        java.util.Arrays.fill(this.blockId, -1);
    }

    /** Samples {@code halo} blocks beyond every tile edge so shading can reach across it. */
    static @NotNull SurfaceGrid sample(
        final @NotNull ChunkColumnsSource source,
        final int startBlockX,
        final int startBlockZ,
        final int tileSize,
        final int halo
    ) {
        // For example, tileSize 256 with halo 4 gives stride 264 and an origin 4 blocks before the
        // tile start on each axis.
        final int stride = tileSize + halo * 2;
        final @NotNull SurfaceGrid surface = new SurfaceGrid(halo, stride, startBlockX - halo, startBlockZ - halo);
        // floorDiv puts negative coordinates in the right chunk: block -1 lies in chunk -1, not
        // chunk 0.
        final int minChunkX = Math.floorDiv(surface.originBlockX, CHUNK_SIZE);
        final int maxChunkX = Math.floorDiv(surface.originBlockX + stride - 1, CHUNK_SIZE);
        final int minChunkZ = Math.floorDiv(surface.originBlockZ, CHUNK_SIZE);
        final int maxChunkZ = Math.floorDiv(surface.originBlockZ + stride - 1, CHUNK_SIZE);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Null means the chunk isn't loaded, so its cells keep blockId -1.
                final @Nullable ChunkColumns columns = source.columnsFor(chunkX, chunkZ);
                if (columns != null) {
                    surface.fillFromChunk(columns, chunkX, chunkZ);
                }
            }
        }
        // Ceilings read the filled arrays, so this must run after every chunk is sampled.
        surface.findCeilings(tileSize);
        return surface;
    }

    /**
     * Coarse per-cell maximum of {@link #floorY}, to answer
     * {@link #ceilingYNear(int, int)} in O(1) instead of rescanning a column.
     */
    private void findCeilings(final int tileSize) {
        // Cells cover only the tile, and a partial last cell is kept. For example, tileSize 40
        // gives 3 cells per row, and the last one spans x 32..39.
        ceilingsPerRow = Math.ceilDiv(tileSize, CEILING_CELL);
        ceilings = new int[ceilingsPerRow * ceilingsPerRow];
        java.util.Arrays.fill(ceilings, Integer.MIN_VALUE);
        // Each cell reaches into the halo toward +x and toward -z.
        final int plusX = halo;
        final int minusX = 0;
        final int plusZ = 0;
        final int minusZ = halo;
        for (int cell = 0; cell < ceilings.length; cell++) {
            final int firstX = (cell % ceilingsPerRow) * CEILING_CELL;
            final int firstZ = (cell / ceilingsPerRow) * CEILING_CELL;
            final int lastX = Math.min(tileSize, firstX + CEILING_CELL) - 1 + plusX;
            final int lastZ = Math.min(tileSize, firstZ + CEILING_CELL) - 1 + plusZ;
            int ceiling = Integer.MIN_VALUE;
            // With halo 4, the cell starting at x 16 and z 16 in a 256-block tile scans x 16..35
            // and z 12..31.
            for (int z = firstZ - minusZ; z <= lastZ; z++) {
                for (int x = firstX - minusX; x <= lastX; x++) {
                    final int index = index(x, z);
                    // Columns with no data neither raise nor lower a ceiling. A cell with no data
                    // at all keeps Integer.MIN_VALUE.
                    if (blockId[index] == -1) {
                        continue;
                    }
                    ceiling = Math.max(ceiling, floorY[index]);
                }
            }
            ceilings[cell] = ceiling;
        }
    }

    /** Flat index for tile-local {@code (x, z)}; only valid for in-halo coordinates. */
    int index(final int x, final int z) {
        // Tile-local (0, 0) maps to grid (halo, halo). With halo 4 and stride 264, (-4, -4) maps
        // to index 0.
        return (z + halo) * stride + (x + halo);
    }

    @Override
    public int topYAt(final int x, final int z) {
        final int index = index(x, z);
        // Integer.MIN_VALUE for no data sorts below every real height.
        return blockId[index] == -1 ? Integer.MIN_VALUE : floorY[index];
    }

    @Override
    public int ceilingYNear(final int x, final int z) {
        // Integer division picks the 16-block cell, so x and z are expected in [0, tileSize).
        return ceilings[(z / CEILING_CELL) * ceilingsPerRow + (x / CEILING_CELL)];
    }

    int blockId(final int index) {
        return blockId[index];
    }

    int capBlockId(final int index) {
        return capBlockId[index];
    }

    int surfaceY(final int index) {
        return surfaceY[index];
    }

    int floorY(final int index) {
        return floorY[index];
    }

    int @NotNull [] surfaceHeights() {
        return surfaceY;
    }

    int @NotNull [] floorHeights() {
        return floorY;
    }

    /**
     * How many of the eight grid neighbours with data lie higher than {@code (x, z)}.
     */
    int tallerNeighbors(final int @NotNull [] heights, final int x, final int z) {
        // The centre must lie inside the grid. Neighbours are checked with hasData, so ones past
        // the halo or in unloaded chunks never count. The result is 0..8.
        final int current = heights[index(x, z)];
        int taller = 0;
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (offsetX == 0 && offsetZ == 0) {
                    continue;
                }
                if (hasData(x + offsetX, z + offsetZ) && heights[index(x + offsetX, z + offsetZ)] > current) {
                    taller++;
                }
            }
        }
        return taller;
    }

    boolean hasData(final int x, final int z) {
        final int gridX = x + halo;
        final int gridZ = z + halo;
        // The bounds check comes first, so this accepts any coordinate, including ones beyond the
        // halo.
        if (gridX < 0 || gridX >= stride || gridZ < 0 || gridZ >= stride) {
            return false;
        }
        return blockId[gridZ * stride + gridX] != -1;
    }

    private void fillFromChunk(
        final @NotNull ChunkColumns columns,
        final int chunkX,
        final int chunkZ
    ) {
        final int chunkBlockX = chunkX * CHUNK_SIZE;
        final int chunkBlockZ = chunkZ * CHUNK_SIZE;
        // Clamps the chunk's 16×16 blocks to the grid span, so only overlapping columns are read.
        final int firstX = Math.max(originBlockX, chunkBlockX);
        final int lastX = Math.min(originBlockX + stride - 1, chunkBlockX + CHUNK_SIZE - 1);
        final int firstZ = Math.max(originBlockZ, chunkBlockZ);
        final int lastZ = Math.min(originBlockZ + stride - 1, chunkBlockZ + CHUNK_SIZE - 1);
        for (int blockX = firstX; blockX <= lastX; blockX++) {
            for (int blockZ = firstZ; blockZ <= lastZ; blockZ++) {
                final int columnIndex = ChunkColumns.columnIndex(blockX - chunkBlockX, blockZ - chunkBlockZ);
                final int firstRun = columns.runStart(columnIndex);
                if (firstRun == columns.runEnd(columnIndex)) {
                    continue; // Column has no runs.
                }
                // This is the same index as index(x, z) after making x and z tile-local, computed
                // from world coordinates directly.
                final int gridIndex = (blockZ - originBlockZ) * stride + (blockX - originBlockX);
                // The first run supplies the surface height and block, while floorY comes from
                // bedY. The renderer treats surfaceY above floorY as underwater.
                surfaceY[gridIndex] = columns.runTopY(firstRun);
                blockId[gridIndex] = columns.runBlockId(firstRun);
                capBlockId[gridIndex] = columns.capBlockId(columnIndex);
                floorY[gridIndex] = columns.bedY(columnIndex);
            }
        }
    }
}
