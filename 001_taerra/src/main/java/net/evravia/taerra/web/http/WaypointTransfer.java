/*
 * Turns stored markers into plain maps for export (json) and rebuilds them from decoded maps
 * (saved). Callers read the world key with world and turn it into a World with resolve, then pass
 * that world to saved. saved reads the name and dispatches on the type to point, area or line,
 * each of which checks coordinates against that world's border. It then applies the color,
 * description and hidden flag. Any rejected field makes the whole entry null rather than partly
 * accepted.
 */
package net.evravia.taerra.web.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.evravia.taerra.api.marker.AreaMarker;
import net.evravia.taerra.api.marker.LineMarker;
import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.PointMarker;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.util.HexColors;
import net.evravia.taerra.util.Names;
import net.evravia.taerra.waypoint.PersonalWaypoints;
import net.evravia.taerra.waypoint.Waypoints;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between personal-waypoint {@link Marker}s and their type-tagged JSON shapes.
 *
 * <p>An incoming entry is not trusted: {@link #saved} re-validates every field against the
 * world's current border before accepting it.</p>
 */
final class WaypointTransfer {

    /** Most points accepted for a single shape. */
    static final int MAX_SHAPE_POINTS = 4096;

    /** Fallback for an accepted entry without a valid color. */
    private static final @NotNull Color DEFAULT_COLOR = Color.fromRGB(0x3AB3DA);

    private WaypointTransfer() {
    }

    /** Whether a block position lies inside the world's current border. */
    static boolean insideBorder(final @NotNull World world, final int x, final int z) {
        // The block's center is tested, so a whole-block coordinate is judged by where the block
        // sits; y plays no part in the border check.
        return world.getWorldBorder().isInside(new Location(world, x + 0.5, 0, z + 0.5));
    }

    /**
     * Whether a 2D point is within the world's border extended by one block on every side.
     */
    static boolean nearBorder(final @NotNull World world, final double x, final double z) {
        WorldBorder border = world.getWorldBorder();
        // This is a square check around the border center: with size 1000 centered at 0, any |x|
        // and |z| up to 501 passes.
        double reach = border.getSize() / 2.0 + 1.0;
        return Math.abs(x - border.getCenter().getX()) <= reach
            && Math.abs(z - border.getCenter().getZ()) <= reach;
    }

    /** One position/shape as a JSON map. */
    static @NotNull Map<String, Object> json(final PersonalWaypoints.@NotNull Saved saved) {
        Marker marker = saved.marker();
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", marker.label());
        entry.put("world", marker.world().asString());
        switch (marker) {
            case PointMarker point -> {
                entry.put("type", "point");
                // floor, not a cast, so -0.5 becomes block -1. point adds 0.5 back on import, so a
                // round trip lands on the same block.
                entry.put("x", (int) Math.floor(point.position().getX()));
                entry.put("y", (int) Math.floor(point.position().getY()));
                entry.put("z", (int) Math.floor(point.position().getZ()));
            }
            case AreaMarker area -> {
                entry.put("type", "area");
                // Areas export [x, z] pairs and lines export [x, y, z] triples, matching the sizes
                // points expects on import.
                entry.put("points", area.outline().stream().map(at -> List.of(at.getX(), at.getZ())).toList());
            }
            case LineMarker line -> {
                entry.put("type", "line");
                entry.put("points",
                    line.points().stream().map(at -> List.of(at.getX(), at.getY(), at.getZ())).toList());
                // On import, a true smooth flag makes line apply smoothed().
                entry.put("smooth", line.smooth());
            }
        }
        entry.put("color", HexColors.format(marker.color().asRGB()));
        if (marker.description() != null) {
            entry.put("description", marker.description());
        }
        // Written only when true; saved treats a missing key as not hidden.
        if (saved.hidden()) {
            entry.put("hidden", true);
        }
        return entry;
    }

    /** The entry's world key, or {@code null} when it carries none. */
    static @Nullable String world(final @NotNull Map<?, ?> entry) {
        return entry.get("world") instanceof @NotNull String world ? world : null;
    }

    /**
     * Validates an entry against the receiving world's current border. Returns {@code null}
     * when the entry is malformed or falls outside the border.
     */
    static PersonalWaypoints.@Nullable Saved saved(final @NotNull Map<?, ?> entry, final @NotNull World world) {
        // A non-string name or a null from Names.of rejects the entry before any shape is parsed.
        @Nullable String name = entry.get("name") instanceof @NotNull String text ? Names.of(text) : null;
        if (name == null) {
            return null;
        }
        @NotNull String id = PersonalWaypoints.markerId(name);
        // A missing or non-string type is read as a point; an unknown type string yields null and
        // so rejects the entry.
        @Nullable Marker shape = switch (entry.get("type") instanceof @NotNull String type ? type : "point") {
            case "point" -> point(entry, world, id, name);
            case "area" -> area(entry, world, id, name);
            case "line" -> line(entry, world, id, name);
            default -> null;
        };
        if (shape == null) {
            return null;
        }
        // A color that is absent, not a string or not parsed by parseRgb falls back to
        // DEFAULT_COLOR instead of rejecting the entry.
        @NotNull OptionalInt rgb = HexColors.parseRgb(
            entry.get("color") instanceof @NotNull String color ? color : null);
        return new PersonalWaypoints.Saved(
            shape
                .withColor(rgb.isPresent() ? Color.fromRGB(rgb.getAsInt()) : DEFAULT_COLOR)
                .withDescription(
                    Names.description(entry.get("description") instanceof @NotNull String description ? description : null)),
            Boolean.TRUE.equals(entry.get("hidden")));
    }

    private static @Nullable Marker point(
        final @NotNull Map<?, ?> entry, final @NotNull World world, final @NotNull String id, final @NotNull String name
    ) {
        // All three coordinates must be finite numbers; NaN or an infinity rejects the point.
        if (!(entry.get("x") instanceof @NotNull Number x) || !(entry.get("y") instanceof @NotNull Number y)
            || !(entry.get("z") instanceof @NotNull Number z)
            || !Double.isFinite(x.doubleValue()) || !Double.isFinite(y.doubleValue()) || !Double.isFinite(z.doubleValue())) {
            return null;
        }
        int bx = (int) Math.floor(x.doubleValue());
        int bz = (int) Math.floor(z.doubleValue());
        if (!insideBorder(world, bx, bz)) {
            return null;
        }
        // y is floored to a long before clamping so a huge value such as 1e12 cannot overflow an
        // int; it clamps to the world's max height.
        int by = Math.clamp((long) Math.floor(y.doubleValue()), world.getMinHeight(), world.getMaxHeight());
        // x and z are re-centered on the block, while y stays at the block's floor.
        return Marker.point(id, world.getKey(), new Vector(bx + 0.5, by, bz + 0.5), name);
    }

    private static @Nullable Marker area(
        final @NotNull Map<?, ?> entry, final @NotNull World world, final @NotNull String id, final @NotNull String name
    ) {
        @Nullable List<Vector> points = points(entry, world, 2);
        if (points == null || points.size() < 3) {
            return null;
        }
        // The count is checked again after Waypoints.outline, since a polygon needs at least three
        // outline points.
        List<Vector> outline = Waypoints.outline(points);
        if (outline.size() < 3) {
            return null;
        }
        // The polygon spans the world's full height range.
        return Marker.polygon(id, world.getKey(), outline, world.getMinHeight(), world.getMaxHeight(), name);
    }

    private static @Nullable Marker line(
        final @NotNull Map<?, ?> entry, final @NotNull World world, final @NotNull String id, final @NotNull String name
    ) {
        // Lines use [x, y, z] triples and need at least two points.
        @Nullable List<Vector> points = points(entry, world, 3);
        if (points == null || points.size() < 2) {
            return null;
        }
        LineMarker line = Marker.line(id, world.getKey(), points, name);
        return Boolean.TRUE.equals(entry.get("smooth")) ? line.smoothed() : line;
    }

    /** Points of {@code size} numbers each, every one near the border. */
    private static @Nullable List<Vector> points(
        final @NotNull Map<?, ?> entry, final @NotNull World world, final int size
    ) {
        // The list size is capped before any point is read. A single malformed point rejects the
        // whole shape.
        if (!(entry.get("points") instanceof @NotNull List<?> list) || list.size() > MAX_SHAPE_POINTS) {
            return null;
        }
        List<Vector> points = new ArrayList<>();
        for (@Nullable Object item : list) {
            if (!(item instanceof @NotNull List<?> point) || point.size() != size) {
                return null;
            }
            double[] values = new double[size];
            for (int i = 0; i < size; i++) {
                if (!(point.get(i) instanceof @NotNull Number number) || !Double.isFinite(number.doubleValue())) {
                    return null;
                }
                values[i] = number.doubleValue();
            }
            double x = values[0];
            // z is the last number: index 1 in a pair, index 2 in a triple.
            double z = values[size - 1];
            // nearBorder is used rather than insideBorder, so shape points may lie up to one block
            // past the border, for example on its very edge.
            if (!nearBorder(world, x, z)) {
                return null;
            }
            // Pairs get y 0. Triples clamp y into the world's height range instead of rejecting
            // it.
            points.add(new Vector(x, size == 3 ? Math.clamp(values[1], world.getMinHeight(), world.getMaxHeight()) : 0, z));
        }
        return points;
    }

    /** Resolves a world key against the server, or {@code null} when there is none. */
    static @Nullable World resolve(final @Nullable String world) {
        // A null key returns null without any lookup.
        return world == null ? null : WorldKeys.resolve(world);
    }

}
