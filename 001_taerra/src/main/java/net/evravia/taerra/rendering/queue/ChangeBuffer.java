package net.evravia.taerra.rendering.queue;

import java.util.Collection;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Collects changed tiles and forwards them to the render queue, either immediately or at a fixed interval.
 */
public sealed interface ChangeBuffer permits ChangeBufferImpl {

    void add(@NotNull Collection<TileCoordinate> changed);

    /**
     * Drops the buffered tiles without rendering them and returns how many were dropped.
     */
    int discard();

    void start();

    void stop();

    void setInterval(long seconds);
}
