package net.evravia.taerra.model;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a unique region coordinate, consisting of the X and Z coordinates of the region.
 * Regions follow the standard Minecraft region file layout, where each region contains 1024 chunks.
 *
 * @param x The X coordinate of the region.
 * @param z The Z coordinate of the region.
 */
public record RegionCoordinate(int x, int z) {
    /** Number of zoom-0 tiles per region along each axis. */
    private static final int ZOOM0_TILES_PER_REGION = 8;
    /** Size in blocks of one locality cell along each axis. */
    private static final int LOCALITY_CELL_BLOCKS = 64;
    /** Number of bits per axis in a locality key. */
    private static final int LOCALITY_BITS = 21;

    /**
     * Derives a region from chunk coordinates using floor semantics (correct for negatives).
     */
    public static @NotNull RegionCoordinate fromChunk(final int chunkX, final int chunkZ) {
        // A region spans 32 chunks per axis. floorDiv puts chunk -1 in region -1, where plain
        // division would give 0.
        return new RegionCoordinate(Math.floorDiv(chunkX, 32), Math.floorDiv(chunkZ, 32));
    }

    /**
     * Derives a region from a zoom-0 tile.
     */
    public static @NotNull RegionCoordinate fromZoom0Tile(final @NotNull TileCoordinate tileCoordinate) {
        // Eight zoom-0 tiles per axis make up a region. Tile -1 maps to region -1.
        return new RegionCoordinate(
                Math.floorDiv(tileCoordinate.x(), ZOOM0_TILES_PER_REGION),
                Math.floorDiv(tileCoordinate.z(), ZOOM0_TILES_PER_REGION)
        );
    }

    /**
     * Computes a 42-bit Morton key for the 64×64 block cell containing the sample point.
     * Cell coordinates are shifted by a fixed offset so negative cells stay non-negative.
     *
     * <p>X bits occupy even positions and Z bits occupy odd positions:
     * Z20 X20 ... Z1 X1 Z0 X0.</p>
     */
    public static long locality(final long blockX, final long blockZ) {
        // Adding 2^20 moves cells into 0..2^21-1, so block -1 becomes cell 1048575. Block
        // coordinates must stay within about ±2^26; otherwise the loop drops high bits and keys
        // collide.
        final long cellX = Math.floorDiv(blockX, LOCALITY_CELL_BLOCKS) + (1L << (LOCALITY_BITS - 1));
        final long cellZ = Math.floorDiv(blockZ, LOCALITY_CELL_BLOCKS) + (1L << (LOCALITY_BITS - 1));

        long key = 0L;
        // Interleaving bits keeps nearby cells numerically close. Example: cellX = 3, cellZ = 1
        // gives key bits 0111, which is 7.
        for (int bit = 0; bit < LOCALITY_BITS; bit++) {
            key |= ((cellX >> bit) & 1L) << (2 * bit);
            key |= ((cellZ >> bit) & 1L) << (2 * bit + 1);
        }
        return key;
    }

    /** Computes this region's 42-bit locality key from its minimum block corner. */
    public long locality() {
        // Each region is 512 blocks wide. Multiplying as long avoids int overflow for extreme
        // regions.
        return locality(x * 512L, z * 512L);
    }
}
