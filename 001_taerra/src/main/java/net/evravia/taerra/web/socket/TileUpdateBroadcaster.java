package net.evravia.taerra.web.socket;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Coalesces rendered tile coordinates and sends them to map viewers.
 */
public sealed interface TileUpdateBroadcaster permits TileUpdateBroadcasterImpl {

    /**
     * Queues a single tile for the next broadcast.
     *
     * @param coord rendered tile
     */
    void tileUpdated(@NotNull TileCoordinate coord);

    /**
     * Starts the periodic flush task.
     */
    void start();

    /**
     * Stops the flush task and discards pending broadcasts.
     */
    void stop();
}
