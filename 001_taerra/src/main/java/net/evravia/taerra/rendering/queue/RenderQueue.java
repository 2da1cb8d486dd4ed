/*
 * Declares the tile render queue. Tiles are enqueued at a priority, taken out as batches of zoom 0
 * tiles or as one parent tile at a time, and reported back as clean or failed, so that any request
 * made while a tile rendered can be queued again.
 */
package net.evravia.taerra.rendering.queue;

import java.util.Collection;
import java.util.List;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public sealed interface RenderQueue permits RenderQueueImpl {
    boolean enqueue(@NotNull TileCoordinate coordinate, @NotNull RenderPriority priority);

    void enqueueAll(@NotNull Collection<TileCoordinate> coordinates, @NotNull RenderPriority priority);

    void enqueueAllAhead(@NotNull List<TileCoordinate> coordinates, @NotNull RenderPriority priority);

    @NotNull
    List<RenderQueueTask> pollNextBaseBatch(int maxBatchSize);

    @Nullable
    RenderQueueTask pollNextZoomTask();

    boolean claim(@NotNull TileCoordinate coordinate, @NotNull RenderPriority priority);

    void markClean(@NotNull TileCoordinate coordinate);

    void markFailed(@NotNull TileCoordinate coordinate);

    @Nullable
    RenderPriority nextBasePriority();

    int discardQueued(@NotNull RenderPriority priority);

    @NotNull
    RenderQueueSnapshot snapshot();

    int size();

    void save();
}
