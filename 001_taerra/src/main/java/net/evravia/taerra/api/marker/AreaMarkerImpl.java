/*
 * Immutable polygon area marker. The compact constructor checks and copies every input, and
 * hollowed and each with* method rebuild a whole record through it, so the same checks and copies
 * run on every derived marker. The outline accessor hands out fresh clones.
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

record AreaMarkerImpl(
    @NotNull String id,
    @NotNull NamespacedKey world,
    @NotNull List<Vector> outline,
    double minY,
    double maxY,
    boolean hollow,
    @Nullable String label,
    @NotNull Map<String, String> details,
    @Nullable String description,
    @NotNull Color color
) implements AreaMarker {
  AreaMarkerImpl {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(world, "world");
    // Fewer than three points fails, so two points give "An area needs at least 3 points, got 2";
    // each vector is cloned into an unmodifiable list.
    outline = MarkerArguments.copy(outline, 3, "An area");
    // Equal bounds pass, so minY and maxY both at 64 make a flat area, while maxY 60 with minY 64
    // throws.
    if (maxY < minY) {
      throw new IllegalArgumentException("maxY " + maxY + " is below minY " + minY);
    }

    details = MarkerArguments.orderedCopy(details);
    Objects.requireNonNull(color, "color");
  }

  @Override
  public @NotNull List<Vector> outline() {
    // A minimum of zero skips the size check, which the stored list already passed; fresh clones
    // keep callers from changing the stored vectors.
    return MarkerArguments.copy(this.outline, 0, "An area");
  }

  @Override
  public @NotNull AreaMarker hollowed() {
    // No method returns a copy with hollow turned back off.
    return new AreaMarkerImpl(this.id, this.world, this.outline, this.minY, this.maxY, true, this.label, this.details,
        this.description, this.color);
  }

  @Override
  public @NotNull AreaMarker withColor(final @NotNull Color color) {
    return new AreaMarkerImpl(this.id, this.world, this.outline, this.minY, this.maxY, this.hollow, this.label,
        this.details, this.description, color);
  }

  @Override
  public @NotNull AreaMarker withDetails(final @NotNull Map<String, String> details) {
    return new AreaMarkerImpl(this.id, this.world, this.outline, this.minY, this.maxY, this.hollow, this.label, details,
        this.description, this.color);
  }

  @Override
  public @NotNull AreaMarker withDescription(final @Nullable String description) {
    return new AreaMarkerImpl(this.id, this.world, this.outline, this.minY, this.maxY, this.hollow, this.label,
        this.details, description, this.color);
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
