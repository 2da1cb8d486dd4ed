package net.evravia.taerra.rendering.source;

import org.jetbrains.annotations.Nullable;

/** A source of per-chunk column data. */
public sealed interface ChunkSourceProvider permits RegionFileChunkSourceProvider, LiveChunkSourceProvider {

  /** The column source of one chunk, or {@code null} when no data could be obtained. */
  @Nullable ColumnSource sourceForChunk(final int chunkX, final int chunkZ);
}
