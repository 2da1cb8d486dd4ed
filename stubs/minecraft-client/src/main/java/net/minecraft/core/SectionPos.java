// Stand-in for Minecraft's SectionPos: only the block-to-section conversion TAERRA's mod calls.
package net.minecraft.core;

/** Chunk section coordinates (16 blocks a side). */
public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(final int block) {
        return block >> 4;
    }
}
