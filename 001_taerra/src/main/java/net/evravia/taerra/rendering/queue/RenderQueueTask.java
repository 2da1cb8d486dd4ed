/*
 * Pairs a tile with the priority it was taken from the queue at.
 */
package net.evravia.taerra.rendering.queue;

import net.evravia.taerra.model.TileCoordinate;

public record RenderQueueTask(TileCoordinate coordinate, RenderPriority priority) {
}
