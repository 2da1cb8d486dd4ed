package net.evravia.taerra.web.http.route;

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
import net.evravia.taerra.world.WorldPositions;

import org.bukkit.Color;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared mapping of personal waypoints between the HTTP API and a portable JSON format: name,
 * world key, color, description and hidden flag per entry, plus a shape — {@code type}
 * {@code "point"} with {@code x}/{@code y}/{@code z}, {@code "area"} with an XZ {@code points}
 * outline, or {@code "line"} with an XYZ {@code points} path plus a {@code smooth} flag. The area
 * of an entry spans the full world vertically. Entries without a {@code type} are read as points.
 */
final class WaypointTransfer {

    /**
     * Shared cap on points per shape, for editor saves and for imported entries.
     */
    static final int MAX_SHAPE_POINTS = 4096;

    /** A fallback color for imported markers that carry none (or an invalid one). */
    private static final @NotNull Color DEFAULT_COLOR = Color.fromRGB(0x3AB3DA);

    private WaypointTransfer() {
    }

    // --- mapping ----------------------------------------------------------------------------

    static @NotNull Map<String, Object> json(final PersonalWaypoints.@NotNull Saved saved) {
        // Writes one entry in the format the import reads back. Optional fields are written only
        // when set.
        final @NotNull Marker marker = saved.marker();
        final @NotNull Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", marker.label());
        entry.put("world", marker.world().asString());
        switch (marker) {
            case final PointMarker point -> {
                entry.put("type", "point");
                // Points are exported as floored block coordinates and re-centred on import. x
                // 12.5 exports as 12 and returns as 12.5. x -3.5 floors to -4 and returns as -3.5.
                entry.put("x", (int) Math.floor(point.position().getX()));
                entry.put("y", (int) Math.floor(point.position().getY()));
                entry.put("z", (int) Math.floor(point.position().getZ()));
            }
            case final AreaMarker area -> {
                entry.put("type", "area");
                // Areas export XZ pairs only. The import gives every area the full world height
                // again.
                entry.put("points", area.outline().stream()
                        .map(at -> List.of(at.getX(), at.getZ())).toList());
            }
            case final LineMarker line -> {
                entry.put("type", "line");
                entry.put("points", line.points().stream()
                        .map(at -> List.of(at.getX(), at.getY(), at.getZ())).toList());
                entry.put("smooth", line.smooth());
            }
        }
        entry.put("color", HexColors.format(marker.color().asRGB()));
        // A missing description or hidden flag reads back as none or false.
        if (marker.description() != null) {
            entry.put("description", marker.description());
        }
        if (saved.hidden()) {
            entry.put("hidden", true);
        }
        return entry;
    }

    /** The raw world field of an entry, if it is a string. */
    static @Nullable String world(final @NotNull Map<?, ?> entry) {
        // A non-string world yields null, which resolves to no world, so the entry counts as
        // invalid.
        return entry.get("world") instanceof final @NotNull String world ? world : null;
    }

    /**
     * Builds a saveable entry from one file or upload entry: a point needs finite coordinates
     * inside the world border, an area an XZ outline of at least three corners, a line an
     * XYZ path of at least two points, each shape point accepted by
     * {@link WorldPositions#nearBorder} — and all of them a name, so any structurally broken entry
     * yields null and is counted as invalid.
     */
    static PersonalWaypoints.@Nullable Saved saved(final @NotNull Map<?, ?> entry, final @NotNull World world) {
        // The name must be a string that Names.of accepts. The id derives from the name, so
        // entries with the same name get the same id.
        final @Nullable String name = entry.get("name") instanceof final @NotNull String value ? Names.of(value) : null;
        if (name == null) {
            return null;
        }
        final @NotNull String id = PersonalWaypoints.markerId(name);
        // A missing or non-string type is read as a point. An unknown type string rejects the
        // entry.
        final @Nullable Marker shape = switch (entry.get("type") instanceof final @NotNull String type ? type : "point") {
            case "point" -> point(entry, world, id, name);
            case "area" -> area(entry, world, id, name);
            case "line" -> line(entry, world, id, name);
            default -> null;
        };
        if (shape == null) {
            return null;
        }
        // A missing or unparseable color falls back to the default instead of rejecting the entry.
        final @NotNull OptionalInt rgb = HexColors.parseRgb(
                entry.get("color") instanceof final @NotNull String color ? color : null);
        return new PersonalWaypoints.Saved(
                shape.withColor(rgb.isPresent() ? Color.fromRGB(rgb.getAsInt()) : DEFAULT_COLOR)
                        .withDescription(Names.description(
                                entry.get("description") instanceof final @NotNull String description ? description : null)),
                Boolean.TRUE.equals(entry.get("hidden")));
    }

    private static @Nullable Marker point(
            final @NotNull Map<?, ?> entry, final @NotNull World world,
            final @NotNull String id, final @NotNull String name
    ) {
        // All three coordinates must be finite numbers. Unlike the editor request, y is required
        // here.
        if (!(entry.get("x") instanceof final @NotNull Number x)
                || !(entry.get("y") instanceof final @NotNull Number y)
                || !(entry.get("z") instanceof final @NotNull Number z)
                || !Double.isFinite(x.doubleValue()) || !Double.isFinite(y.doubleValue())
                || !Double.isFinite(z.doubleValue())) {
            return null;
        }
        final int blockX = (int) Math.floor(x.doubleValue());
        final int blockZ = (int) Math.floor(z.doubleValue());
        // The border check uses the floored block position, not the raw values.
        if (!WorldPositions.insideBorder(world, blockX, blockZ)) {
            return null;
        }
        // Flooring to long first keeps huge finite values from wrapping. For example, y 1e12
        // clamps to the world's max height.
        final int blockY = Math.clamp(
                (long) Math.floor(y.doubleValue()), world.getMinHeight(), world.getMaxHeight());
        // Centred on the block in x and z. y stays at the block's bottom.
        return Marker.point(id, world.getKey(), new Vector(blockX + 0.5, blockY, blockZ + 0.5), name);
    }

    private static @Nullable Marker area(
            final @NotNull Map<?, ?> entry, final @NotNull World world,
            final @NotNull String id, final @NotNull String name
    ) {
        final @Nullable List<Vector> points = points(entry, world, 2);
        // At least three corners are needed before building the outline.
        if (points == null || points.size() < 3) {
            return null;
        }
        final @NotNull List<Vector> outline = Waypoints.outline(points);
        // Re-checked because the outline may have fewer than three corners. The area spans the
        // world's whole height.
        return outline.size() < 3 ? null
                : Marker.polygon(id, world.getKey(), outline, world.getMinHeight(), world.getMaxHeight(), name);
    }

    private static @Nullable Marker line(
            final @NotNull Map<?, ?> entry, final @NotNull World world,
            final @NotNull String id, final @NotNull String name
    ) {
        final @Nullable List<Vector> points = points(entry, world, 3);
        if (points == null || points.size() < 2) {
            return null;
        }
        final LineMarker line = Marker.line(id, world.getKey(), points, name);
        // Smoothing applies only when smooth is a JSON boolean true.
        return Boolean.TRUE.equals(entry.get("smooth")) ? line.smoothed() : line;
    }

    /**
     * The {@code size}-number coordinate tuples of an untrusted points list, each accepted by
     * {@link WorldPositions#nearBorder}.
     */
    private static @Nullable List<Vector> points(
            final @NotNull Map<?, ?> entry, final @NotNull World world, final int size
    ) {
        // The size cap is checked before any item is read.
        if (!(entry.get("points") instanceof final @NotNull List<?> list) || list.size() > MAX_SHAPE_POINTS) {
            return null;
        }
        final @NotNull List<Vector> points = new ArrayList<>();
        for (final @Nullable Object item : list) {
            // Size is 2 for area XZ pairs and 3 for line XYZ triples. One malformed item rejects
            // the whole shape.
            if (!(item instanceof final @NotNull List<?> point) || point.size() != size) {
                return null;
            }
            final double[] values = new double[size];
            for (int i = 0; i < size; i++) {
                if (!(point.get(i) instanceof final @NotNull Number number)
                        || !Double.isFinite(number.doubleValue())) {
                    return null;
                }
                values[i] = number.doubleValue();
            }
            final double x = values[0];
            // z is always the last element: index 1 of [x, z] and index 2 of [x, y, z].
            final double z = values[size - 1];
            // Shape points use nearBorder, while single points use insideBorder.
            if (!WorldPositions.nearBorder(world, x, z)) {
                return null;
            }
            // Area points get y 0 here. Line points keep their y, clamped to the world's height
            // range.
            points.add(new Vector(x, size == 3 ? Math.clamp(values[1], world.getMinHeight(), world.getMaxHeight()) : 0, z));
        }
        return points;
    }

    static @Nullable World resolve(final @Nullable String world) {
        // A null world string returns null without a lookup.
        return world == null ? null : WorldKeys.resolve(world);
    }
}
