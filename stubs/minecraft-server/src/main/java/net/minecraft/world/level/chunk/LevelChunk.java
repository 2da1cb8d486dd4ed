// Stand-in for Minecraft's LevelChunk: a loaded chunk column, as its sections from the lowest up.
package net.minecraft.world.level.chunk;

public final class LevelChunk {
    private final LevelChunkSection[] sections;

    /** One section per 16 blocks of the world height, the world's lowest section first. */
    public LevelChunk(final LevelChunkSection[] sections) {
        this.sections = sections;
    }

    public LevelChunkSection[] getSections() {
        return this.sections;
    }
}
