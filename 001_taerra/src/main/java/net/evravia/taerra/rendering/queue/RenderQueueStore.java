/*
 * Loads and saves the queue as a map from tile to priority; save reports whether the write
 * succeeded.
 */
package net.evravia.taerra.rendering.queue;

import java.util.Map;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

public sealed interface RenderQueueStore permits RenderQueueStoreImpl {
    @NotNull
    Map<TileCoordinate, RenderPriority> load();

    boolean save(@NotNull Map<TileCoordinate, RenderPriority> tasks);
}
