package net.evravia.taerra.model;

/**
 * Represents a unique chunk coordinate, consisting of the X and Z coordinates.
 * The chunk coordinates follow the standard Minecraft layout, where the X and Z
 * values represent the position of the chunk in the world.
 *
 * @param x The X coordinate of the chunk.
 * @param z The Z coordinate of the chunk.
 */
public record ChunkCoordinate(int x, int z) {

    /**
     * Calculates a unique long key for a chunk based on its X and Z coordinates.
     *
     * @param x The X coordinate of the chunk.
     * @param z The Z coordinate of the chunk.
     * @return A unique long key representing the chunk based on its X and Z values.
     */
    public static long key(final int x, final int z) {
        // Cast x and z to long, shift x by 32 bits, convert z to long without sign extension, and combine using XOR
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Extracts the original X coordinate of a chunk from the long key.
     *
     * @param key The long key representing the chunk.
     * @return The X coordinate of the chunk.
     */
    public static int keyX(final long key) {
        // Shift key right by 32 bits to retrieve the original X value
        return (int) (key >> 32);
    }

    /**
     * Extracts the original Z coordinate of a chunk from the long key.
     *
     * @param key The long key representing the chunk.
     * @return The Z coordinate of the chunk.
     */
    public static int keyZ(final long key) {
        // Keep the lower 32 bits to retrieve the original Z value
        return (int) key;
    }

    /**
     * Generates a unique long key for this chunk based on the X and Z coordinates.
     *
     * @return A unique long key representing this chunk's X and Z values.
     */
    public long toKey() {
        // Example: x = 1, z = -1 gives 0x00000001_FFFFFFFF. The mask keeps z's sign bits out of
        // the upper half, so keyX returns 1 and keyZ returns -1.
        return key(x, z);
    }
}
