/*
 * Immutable polyline marker whose compact constructor checks and copies the points and details.
 * Both smoothed and every with* method rebuild the record through that constructor, so the same
 * checks run on every derived copy.
 */
package net.evravia.taerra.api.marker;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record LineMarkerImpl(
    @NotNull String id,
    @NotNull NamespacedKey world,
    @NotNull List<Vector> points,
    boolean smooth,
    @Nullable String label,
    @NotNull Map<String, String> details,
    @Nullable String description,
    @NotNull Color color
) implements LineMarker {
  LineMarkerImpl {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(world, "world");
    // A line needs two points, so a single point throws "A line needs at least 2 points, got 1".
    // Each vector is cloned, which leaves the caller's list and vectors detached from the marker.
    points = MarkerArguments.copy(points, 2, "A line");
    details = MarkerArguments.orderedCopy(details);
    Objects.requireNonNull(color, "color");
  }

  @Override
  public @NotNull List<Vector> points() {
    // A minimum of zero skips the size check, which the stored list already passed; cloning again
    // stops callers from changing stored coordinates.
    return MarkerArguments.copy(this.points, 0, "A line");
  }

  @Override
  public @NotNull LineMarker smoothed() {
    // Smoothing can only be switched on; no method returns a copy with it off.
    return new LineMarkerImpl(this.id, this.world, this.points, true, this.label, this.details, this.description,
        this.color);
  }

  @Override
  public @NotNull LineMarker withColor(final @NotNull Color color) {
    return new LineMarkerImpl(this.id, this.world, this.points, this.smooth, this.label, this.details, this.description,
        color);
  }

  @Override
  public @NotNull LineMarker withDetails(final @NotNull Map<String, String> details) {
    // The constructor copies the replacement map again in insertion order.
    return new LineMarkerImpl(this.id, this.world, this.points, this.smooth, this.label, details, this.description,
        this.color);
  }

  @Override
  public @NotNull LineMarker withDescription(final @Nullable String description) {
    return new LineMarkerImpl(this.id, this.world, this.points, this.smooth, this.label, this.details, description,
        this.color);
  }

  @Override
  public @NotNull String id() {
    return this.id;
  }

  @Override
  public @NotNull NamespacedKey world() {
    return this.world;
  }

  @Override
  public @Nullable String label() {
    return this.label;
  }

  @Override
  public @NotNull Map<String, String> details() {
    return this.details;
  }

  @Override
  public @Nullable String description() {
    return this.description;
  }

  @Override
  public @NotNull Color color() {
    return this.color;
  }
}
