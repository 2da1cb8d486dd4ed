package net.evravia.taerra.rendering.iso;

/**
 * Receives chunk candidates while walking the chunk diagonals of a screen area.
 */
@FunctionalInterface
public interface ChunkVisitor {

    /**
     * Processes one candidate chunk.
     *
     * @param chunkX the chunk x coordinate
     * @param chunkZ the chunk z coordinate
     */
    void visit(int chunkX, int chunkZ);
}
