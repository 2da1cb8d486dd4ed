package net.evravia.taerra.mod.web.model;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One waypoint from a player's own store.
 *
 * @param name
 *            the waypoint's name
 * @param world
 *            the world id the waypoint lives in
 * @param type
 *            the marker type; absent means a point
 * @param x
 *            the anchor x
 * @param y
 *            the anchor y
 * @param z
 *            the anchor z
 * @param points
 *            the corners of a shape
 * @param smooth
 *            whether the shape's lines curve
 * @param color
 *            the marker color
 * @param description
 *            the waypoint's description
 * @param hidden
 *            whether the waypoint is hidden
 */
public record PersonalWaypoint(String name, String world, @Nullable String type, @Nullable Integer x,
        @Nullable Integer y, @Nullable Integer z, @Nullable List<List<Double>> points, boolean smooth,
        @Nullable String color, @Nullable String description, boolean hidden) {

    /**
     * @return whether the waypoint is a point - an absent type means one
     */
    public boolean point() {
        // A null type and "point" both count as a point.
        return this.type == null || this.type.equals("point");
    }

    /**
     * @return the center x, y and z - the corners' bounding-box center for a
     *         shape, with y NaN; for a point the block center, y NaN when
     *         absent
     */
    public double @NotNull [] center() {
        // A point, or a shape without corners, uses the anchor. A missing x or z counts as 0, and
        // 0.5 moves to the block center, so x = 10 gives 10.5. The y is not offset.
        if (this.point() || this.points == null || this.points.isEmpty()) {
            return new double[] {
                    (this.x == null ? 0 : this.x) + 0.5,
                    this.y == null ? Double.NaN : this.y,
                    (this.z == null ? 0 : this.z) + 0.5
            };
        }
        // getFirst is x and getLast is z, which works for both [x, z] and [x, y, z] corners.
        // Corners (0, 0) and (10, 4) give a center of (5, NaN, 2).
        double least = this.points.stream().mapToDouble(List::getFirst).min().orElse(0);
        double most = this.points.stream().mapToDouble(List::getFirst).max().orElse(0);
        double leastZ = this.points.stream().mapToDouble(List::getLast).min().orElse(0);
        double mostZ = this.points.stream().mapToDouble(List::getLast).max().orElse(0);
        return new double[] { (least + most) / 2, Double.NaN, (leastZ + mostZ) / 2 };
    }

    /**
     * @return the waypoint as an editable waypoint in the personal group
     */
    public @NotNull Waypoint editable() {
        // Only area corners are padded to triples. Other shapes pass their corners through as
        // stored.
        boolean area = "area".equals(this.type);
        // The name fills both name and previous, so the edit knows which stored entry it started
        // from. A null type is normalised to "point".
        return new Waypoint(
                this.world,
                this.x == null ? 0 : this.x,
                this.y,
                this.z == null ? 0 : this.z,
                this.name,
                this.color == null ? Waypoint.DEFAULT_COLOR : this.color,
                Waypoint.PERSONAL,
                this.name,
                this.point() ? "point" : this.type,
                this.points == null
                        ? null
                        // Area corners become x, no y, z triples.
                        : this.points.stream().map(point -> area ? Arrays.asList(point.getFirst(), null, point.getLast()) : point).toList(),
                this.smooth,
                this.description == null ? "" : this.description
        );
    }

    /**
     * @return the marker type; absent means a point
     */
    public @Nullable String type() {
        // Kept nullable; point() is the check for whether a waypoint is a point.
        return this.type;
    }

    /**
     * @return the anchor x
     */
    public @Nullable Integer x() {
        // Boxed because a shape may ship without an anchor. editable() and center() read null as
        // 0.
        return this.x;
    }

    /**
     * @return the anchor y
     */
    public @Nullable Integer y() {
        // Null when no y is recorded; center() then reports NaN.
        return this.y;
    }

    /**
     * @return the anchor z
     */
    public @Nullable Integer z() {
        return this.z;
    }

    /**
     * Null on points. A shape with no corners is treated like a point by center().
     */
    public @Nullable List<List<Double>> points() {
        return this.points;
    }

    /**
     * Null means no color chosen; editable() substitutes the default color.
     */
    public @Nullable String color() {
        return this.color;
    }

    /**
     * Null means no description; editable() turns it into an empty string.
     */
    public @Nullable String description() {
        return this.description;
    }
}
