package net.evravia.taerra.mod.web.model;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One waypoint as it is edited.
 *
 * @param world
 *            the world id the waypoint belongs to
 * @param x
 *            the x
 * @param y
 *            the y, when known
 * @param z
 *            the z
 * @param name
 *            the marker's display name
 * @param color
 *            the marker color
 * @param group
 *            the group the waypoint sits in, possibly empty
 * @param previous
 *            the name before the edit, null for a fresh waypoint
 * @param type
 *            the marker type
 * @param points
 *            the coordinates of a shape's corners, null on points
 * @param smooth
 *            whether a shape's lines curve
 * @param description
 *            the marker's description, possibly empty
 */
public record Waypoint(String world, int x, @Nullable Integer y, int z, String name, String color,
        String group, @Nullable String previous, String type, @Nullable List<List<Double>> points,
        boolean smooth, String description) {

    /**
     * The color a fresh waypoint starts out with.
     */
    public static final String DEFAULT_COLOR = "#3ab3da";

    /**
     * The group of a player's own waypoints.
     */
    public static final String PERSONAL = "\u0000personal";

    /**
     * @return a fresh waypoint at the given position
     */
    public static @NotNull Waypoint create(final String world, final int x, final @Nullable Integer y,
            final int z) {
        return new Waypoint(world, x, y, z, "", DEFAULT_COLOR, "", null, "point", null, false, "");
    }

    /**
     * @return the waypoint a marker of the given layer represents
     */
    public static @NotNull Waypoint of(final String world, final @NotNull Layer layer, final @NotNull Marker marker) {
        @Nullable
        List<Double> at = marker.position();
        boolean area = marker.type().equals("area");
        return new Waypoint(
                world,
                at == null ? 0 : (int) Math.floor(at.get(0)),
                at == null ? null : (int) Math.floor(at.get(1)),
                at == null ? 0 : (int) Math.floor(at.get(2)),
                marker.label(),
                marker.color(),
                layer.id().equals(Layer.PERSONAL)
                        ? Waypoint.PERSONAL
                        : layer.id().equals("waypoints") ? "" : layer.label(),
                marker.label(),
                marker.type(),
                marker.points() == null
                        ? null
                        : marker.points().stream()
                        // Area corners become x, no y, z triples.
                        .map(point -> area ? Arrays.asList(point.get(0), null, point.get(1)) : point)
                        .toList(),
                marker.smooth(),
                marker.description() == null ? "" : marker.description()
        );
    }

    /**
     * @return whether the waypoint belongs to a player's own store
     */
    public boolean personal() {
        return this.group.equals(Waypoint.PERSONAL);
    }

    /**
     * @return the waypoint at a new position, everything else kept
     */
    public @NotNull Waypoint at(final int x, final @Nullable Integer y, final int z) {
        return new Waypoint(this.world, x, y, z, this.name, this.color, this.group, this.previous, this.type,
                this.points, this.smooth, this.description);
    }

    /**
     * @return the waypoint with new marker data, everything else kept
     */
    public @NotNull Waypoint with(final String name, final String color, final String group, final String description) {
        return new Waypoint(this.world, this.x, this.y, this.z, name, color, group, this.previous, this.type,
                this.points, this.smooth, description);
    }

    /**
     * @return the waypoint reshaped, everything else kept
     */
    public @NotNull Waypoint shaped(final String type, final List<List<Double>> points, final boolean smooth) {
        return new Waypoint(this.world, this.x, this.y, this.z, this.name, this.color, this.group,
                this.previous, type, points, smooth, this.description);
    }

    public @Nullable Integer y() {
        return this.y;
    }

    public @Nullable String previous() {
        return this.previous;
    }

    /**
     * @return the coordinates of a shape's corners, null on points
     */
    public @Nullable List<List<Double>> points() {
        return this.points;
    }
}
