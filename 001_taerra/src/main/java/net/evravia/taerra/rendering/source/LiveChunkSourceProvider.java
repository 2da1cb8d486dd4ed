/*
 * Looks up a captured snapshot by chunk key and builds a fresh ParsedAnvilChunk from it on every
 * request, so repeated calls for one chunk repack its sections each time.
 */
package net.evravia.taerra.rendering.source;

import java.util.Map;

import net.evravia.taerra.model.ChunkCoordinate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Serves column data from captured {@link LiveChunk}s. */
public final class LiveChunkSourceProvider implements ChunkSourceProvider {
  @NotNull private final Map<Long, LiveChunk> snapshots;
  private final int minHeight;
  private final int maxHeight;

  public LiveChunkSourceProvider(
      final @NotNull Map<Long, LiveChunk> snapshots, final int minHeight, final int maxHeight) {
    this.snapshots = snapshots;
    this.minHeight = minHeight;
    this.maxHeight = maxHeight;
  }

  @Override
  public @Nullable ColumnSource sourceForChunk(final int chunkX, final int chunkZ) {
    // Keys must come from ChunkCoordinate.key to match; a chunk that was never captured yields
    // null.
    final var snapshot = this.snapshots.get(ChunkCoordinate.key(chunkX, chunkZ));
    return snapshot == null ? null : ParsedAnvilChunk.fromLive(snapshot, this.minHeight, this.maxHeight);
  }
}
