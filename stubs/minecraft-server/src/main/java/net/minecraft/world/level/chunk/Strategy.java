// Stand-in for Minecraft's palette Strategy: the grid size of a paletted container and its on-disk index widths.
package net.minecraft.world.level.chunk;

public final class Strategy<T> {
    /** log2 of the grid edge: 4 for 16x16x16 block states, 2 for 4x4x4 biomes. */
    final int edgeBits;
    /** The least width of a stored index once a palette has two or more entries. */
    private final int minBits;
    /** The widest index still raised to minBits; wider palettes use the plain minimal width. */
    private final int maxSmallBits;

    Strategy(final int edgeBits, final int minBits, final int maxSmallBits) {
        this.edgeBits = edgeBits;
        this.minBits = minBits;
        this.maxSmallBits = maxSmallBits;
    }

    int size() {
        return 1 << 3 * this.edgeBits;
    }

    /** The stored width of each index for a palette of {@code entries} values; 0 when one value fills the grid. */
    int bitsFor(final int entries) {
        if (entries <= 1) {
            return 0;
        }
        final int needed = 32 - Integer.numberOfLeadingZeros(entries - 1);
        return needed > this.maxSmallBits ? needed : Math.max(this.minBits, needed);
    }
}
