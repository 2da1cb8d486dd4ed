package net.evravia.taerra.rendering.sample;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the sampled {@link ChunkColumns} for chunk coordinates.
 *
 * @see ChunkColumnsCache
 */
@FunctionalInterface
public interface ChunkColumnsSource {

    /**
     * Returns the columns of the requested chunk, or {@code null} if they are unavailable.
     *
     * @param chunkX the chunk x coordinate
     * @param chunkZ the chunk z coordinate
     * @return the chunk's columns, or null
     */
    @Nullable ChunkColumns columnsFor(int chunkX, int chunkZ);

    /**
     * The packed column heights a chunk was sampled with, or {@link ChunkColumns#UNKNOWN_HEIGHTS} if
     * they are unknown.
     */
    default long knownHeights(final int chunkX, final int chunkZ) {
        // Sources that don't track heights report every chunk as unknown. This is the same
        // sentinel the chunk columns cache returns for unrecorded chunks.
        return ChunkColumns.UNKNOWN_HEIGHTS;
    }
}
