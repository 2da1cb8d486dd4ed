package net.evravia.taerra.mod.map;

import java.util.List;

import net.evravia.taerra.mod.web.model.Marker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of one marker's drawable shape.
 *
 * @param walls  projected wall strips, parallel to {@code wallColors}.
 * @param path   projected line vertices, or null for areas.
 * @param dashed whether the marker belongs to a personal layer.
 */
record OverlayItem(int color,
                   double[] bounds, // minX, minY, maxX, maxY
                   double @Nullable [][] face,
                   double @Nullable [][] ground,
                   List<double[][]> walls,
                   int[] wallColors,
                   double @Nullable [][] path,
                   boolean hollow,
                   boolean fullHeight,
                   boolean dashed) {
  /** Snapshot of the shape, or null when it has neither a face nor a path. */
  static @Nullable OverlayItem of(final @NotNull Marker marker,
                                  final @NotNull MarkerShape shape,
                                  final boolean personal) {
    // Point markers have neither, so they get no item.
    if (shape.face == null && shape.path == null) {
      return null;
    }
    // The walls list and wallColors are copied; the arrays inside them, and face, ground and path,
    // stay shared with the shape.
    return new OverlayItem(shape.color, shape.bounds(), shape.face, shape.ground,
                           List.copyOf(shape.walls), shape.wallColors.clone(),
                           shape.path, marker.hollow(), marker.fullHeight(), personal);
  }

  double extent() {
    return Math.max(this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
  }
}
