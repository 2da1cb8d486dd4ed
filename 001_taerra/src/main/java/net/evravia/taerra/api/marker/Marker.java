package net.evravia.taerra.api.marker;

import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable data shared by every TAERRA map marker.
 *
 * <p>The hierarchy is sealed to {@link PointMarker}, {@link LineMarker}, and {@link AreaMarker}.</p>
 */
@ApiStatus.NonExtendable
public sealed interface Marker permits PointMarker, LineMarker, AreaMarker {
  /** The default marker color used by the module API. */
  @NotNull Color DEFAULT_COLOR = Color.fromRGB(0xFFCF3F);

  /**
   * Creates a point marker with the default module color and no details or description.
   *
   * @param id       a stable identifier within the layer.
   * @param location the position whose world and coordinates become the marker position.
   * @param label    a short marker label, or {@code null} to omit it.
   * @return the point marker.
   */
  static @NotNull PointMarker point(final @NotNull String id, final @NotNull Location location, final @Nullable String label) {
    // The Location must carry a world, and that world's key becomes the marker world. Only X, Y
    // and Z survive toVector(); yaw and pitch are dropped.
    return point(id, location.getWorld().getKey(), location.toVector(), label);
  }

  /**
   * Creates a point marker with the default module color and no details or description.
   *
   * @param id       a stable identifier within the layer.
   * @param world    the marker world.
   * @param position the Minecraft position vector.
   * @param label    a short marker label, or {@code null} to omit it.
   * @return the point marker.
   */
  static @NotNull PointMarker point(
      final @NotNull String id,
      final @NotNull NamespacedKey world,
      final @NotNull Vector position,
      final @Nullable String label
  ) {
    // Details start empty and the description null. PointMarkerImpl clones the position, so the
    // caller may keep mutating its vector.
    return new PointMarkerImpl(id, world, position, label, Map.of(), null, DEFAULT_COLOR);
  }

  /**
   * Creates a line marker with the default module color and no details or description.
   *
   * <p>A line requires at least two points.</p>
   *
   * @param id     a stable identifier within the layer.
   * @param world  the marker world.
   * @param points ordered Minecraft coordinates; must contain at least two entries.
   * @param label  a short marker label, or {@code null} to omit it.
   * @return the line marker.
   */
  static @NotNull LineMarker line(
      final @NotNull String id,
      final @NotNull NamespacedKey world,
      final @NotNull List<Vector> points,
      final @Nullable String label
  ) {
    // Lines start unsmoothed; call smoothed() on the result to turn smoothing on. Fewer than two
    // points throws IllegalArgumentException from the constructor.
    return new LineMarkerImpl(id, world, points, false, label, Map.of(), null, DEFAULT_COLOR);
  }

  /**
   * Creates an area marker from a horizontal rectangle and draws it with the default module color.
   *
   * <p>The rectangle supplies X and Z while its Y bounds become {@link AreaMarker#minY()} and
   * {@link AreaMarker#maxY()}.</p>
   *
   * @param id    a stable identifier within the layer.
   * @param world the marker world.
   * @param box   the cuboid X/Z outline and vertical bounds.
   * @param label a short marker label, or {@code null} to omit it.
   * @return the area marker.
   */
  static @NotNull AreaMarker cuboid(
      final @NotNull String id,
      final @NotNull NamespacedKey world,
      final @NotNull BoundingBox box,
      final @Nullable String label
  ) {
    // The corners run min/min, max/min, max/max, min/max in X/Z, so they trace the rectangle in
    // order without crossing. Each corner's Y is 0 because the vertical extent lives in minY and
    // maxY. For example, a box from (0,60,0) to (16,80,16) gives corners (0,0), (16,0), (16,16),
    // (0,16) with minY 60 and maxY 80. BoundingBox keeps min at or below max, so the maxY check
    // cannot fail here.
    return new AreaMarkerImpl(id, world, List.of(new Vector(box.getMinX(), 0, box.getMinZ()),
        new Vector(box.getMaxX(), 0, box.getMinZ()), new Vector(box.getMaxX(), 0, box.getMaxZ()),
        new Vector(box.getMinX(), 0, box.getMaxZ())), box.getMinY(), box.getMaxY(), false, label, Map.of(), null,
        DEFAULT_COLOR);
  }

  /**
   * Creates an arbitrary polygon area and draws it with the default module color.
   *
   * <p>The shared minimum and maximum Y become the area's vertical bounds.</p>
   *
   * @param id      a stable identifier within the layer.
   * @param world   the marker world.
   * @param outline at least three polygon points.
   * @param minY    the lower Y bound.
   * @param maxY    the upper Y bound; must not be below {@code minY}.
   * @param label   a short marker label, or {@code null} to omit it.
   * @return the area marker.
   */
  static @NotNull AreaMarker polygon(
      final @NotNull String id,
      final @NotNull NamespacedKey world,
      final @NotNull List<Vector> outline,
      final double minY,
      final double maxY,
      final @Nullable String label
  ) {
    // Outline points keep whatever Y they carry, while the vertical extent comes from minY and
    // maxY. Fewer than three points, or maxY below minY, throws IllegalArgumentException.
    return new AreaMarkerImpl(id, world, outline, minY, maxY, false, label, Map.of(), null, DEFAULT_COLOR);
  }

  /**
   * Returns the identifier of this marker within its TAERRA layer.
   *
   * @return the marker identifier.
   */
  @NotNull String id();

  /**
   * Returns the world in which this marker is defined.
   *
   * @return the marker world.
   */
  @NotNull NamespacedKey world();

  /**
   * Returns the short label of this marker, or {@code null} when the marker has no label.
   *
   * @return the marker label, or {@code null}.
   */
  @Nullable String label();

  /**
   * Returns the marker details in insertion order, or an empty map when there are none.
   *
   * @return an immutable insertion-order copy, or an empty map.
   */
  @NotNull Map<String, String> details();

  /**
   * Returns an optional longer text accompanying the label, or {@code null} when absent.
   *
   * @return the marker description, or {@code null}.
   */
  @Nullable String description();

  /**
   * Returns the color used to draw this marker.
   *
   * @return the marker color.
   */
  @NotNull Color color();

  /**
   * Returns a copy with another color.
   *
   * @param color the replacement color.
   * @return the colored marker.
   */
  @NotNull Marker withColor(@NotNull Color color);

  /**
   * Returns a copy with another details map, kept in insertion order.
   *
   * @param details detail rows keyed by display text; must not be {@code null}.
   * @return the marker with details.
   */
  @NotNull Marker withDetails(@NotNull Map<String, String> details);

  /**
   * Returns a copy with another description.
   *
   * @param description a longer text, or {@code null} to remove it.
   * @return the described marker.
   */
  @NotNull Marker withDescription(@Nullable String description);
}
