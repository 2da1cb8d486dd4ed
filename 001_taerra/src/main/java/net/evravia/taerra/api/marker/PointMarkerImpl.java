/*
 * Immutable single-position marker. The compact constructor clones the position and copies the
 * details, and the with* methods rebuild through that constructor. The position accessor returns a
 * clone, so no caller ever holds the stored vector.
 */
package net.evravia.taerra.api.marker;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record PointMarkerImpl(
    @NotNull String id,
    @NotNull NamespacedKey world,
    @NotNull Vector position,
    @Nullable String label,
    @NotNull Map<String, String> details,
    @Nullable String description,
    @NotNull Color color
) implements PointMarker {
  PointMarkerImpl {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(world, "world");
    // Cloning here also makes a null position throw a NullPointerException, since there is no
    // explicit check like the ones for id and world.
    position = position.clone();
    details = MarkerArguments.orderedCopy(details);
    Objects.requireNonNull(color, "color");
  }

  @Override
  public @NotNull Vector position() {
    // Each call returns a fresh clone, so changing the returned vector leaves the marker
    // unchanged.
    return this.position.clone();
  }

  @Override
  public @NotNull PointMarker withColor(final @NotNull Color color) {
    return new PointMarkerImpl(this.id, this.world, this.position, this.label, this.details, this.description, color);
  }

  @Override
  public @NotNull PointMarker withDetails(final @NotNull Map<String, String> details) {
    // The constructor copies the new map in insertion order, so later changes to the caller's map
    // do not show up in the marker.
    return new PointMarkerImpl(this.id, this.world, this.position, this.label, details, this.description, this.color);
  }

  @Override
  public @NotNull PointMarker withDescription(final @Nullable String description) {
    return new PointMarkerImpl(this.id, this.world, this.position, this.label, this.details, description, this.color);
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
