package net.evravia.taerra.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evravia.taerra.api.marker.AreaMarker;
import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.popcraft.chunky.platform.util.Vector2;
import org.popcraft.chunky.shape.AbstractEllipse;
import org.popcraft.chunky.shape.AbstractPolygon;
import org.popcraft.chunky.shape.Shape;
import org.popcraft.chunkyborder.BorderData;
import org.popcraft.chunkyborder.ChunkyBorderProvider;

/**
 * Draws each world's border: the game's own square and, when ChunkyBorder is
 * running, its border shape. Per world only the smaller of the two is kept.
 */
public final class WorldBorders {

    private static final long SYNC_INTERVAL_TICKS = 20L;

    /**
     * How far the drawn line is allowed to stray from the real border, in blocks.
     * The outline is made of straight segments between its points, so a curve is
     * only as smooth as the points it was given.
     */
    private static final double MAX_CURVE_ERROR = 0.5;

    /** The fewest segments an ellipse is drawn with. */
    private static final int MIN_ELLIPSE_SEGMENTS = 8;

    private static final @NotNull Color COLOR = Color.fromRGB(0x3FA9F5);

    private WorldBorders() {
    }

    /**
     * Starts re-reading the borders on a timer and puts them on the
     * {@code worldborder} layer.
     */
    public static @NotNull BukkitTask start(
            final @NotNull Plugin plugin,
            final @NotNull MarkerRegistry registry,
            final @NotNull TaerraConfig config,
            final boolean shownByDefault
    ) {
        final @NotNull MarkerLayer layer = registry.layer(plugin, "worldborder", "World border", shownByDefault);
        // Each run replaces the whole layer, so a world whose border no longer qualifies drops off
        // the map on the next run.
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> layer.setAll(borders(config).values()), SYNC_INTERVAL_TICKS, SYNC_INTERVAL_TICKS);
    }

    private static @NotNull Map<World, AreaMarker> borders(final @NotNull TaerraConfig config) {
        final @NotNull Map<World, AreaMarker> borders = new HashMap<>();

        for (final @NotNull World world : Bukkit.getWorlds()) {
            if (!config.worldEnabled(WorldKeys.id(world))) {
                continue;
            }

            final @NotNull WorldBorder border = world.getWorldBorder();
            // A border at its maximum size is not drawn.
            if (border.getSize() < border.getMaxSize()) {
                // For example, size 1000 centred at (0, 0) spans -500 to 500 on both X and Z.
                final double half = border.getSize() / 2;
                final @NotNull Location center = border.getCenter();
                keepSmaller(borders, world, Marker.cuboid(
                        WorldKeys.id(world) + "/vanilla",
                        world.getKey(),
                        new BoundingBox(center.getX() - half, world.getMinHeight(), center.getZ() - half, center.getX() + half, world.getMaxHeight(), center.getZ() + half),
                        "World border"
                ).hollowed().withColor(COLOR));
            }
        }

        // ChunkyBorder shapes are merged after the game's squares. On equal area the game's square
        // stays.
        if (Bukkit.getPluginManager().isPluginEnabled("ChunkyBorder")) {
            Chunky.borders(config, borders);
        }
        return borders;
    }

    private static void keepSmaller(
            final @NotNull Map<World, AreaMarker> borders,
            final @NotNull World world,
            final @NotNull AreaMarker border
    ) {
        // The strict comparison keeps the marker already stored when both areas are equal.
        borders.merge(world, border, (kept, added) -> area(added) < area(kept) ? added : kept);
    }

    private static double area(final @NotNull AreaMarker marker) {
        final @NotNull List<Vector> outline = marker.outline();
        double sum = 0;
        for (int i = 0; i < outline.size(); i++) {
            final @NotNull Vector current = outline.get(i);
            // The modulo joins the last point back to the first, so the outline need not repeat
            // its first point. This is the shoelace formula. A square from (0, 0) to (2, 2) gives
            // a sum of 8 and an area of 4. An empty outline gives 0.
            final @NotNull Vector next = outline.get((i + 1) % outline.size());
            sum += current.getX() * next.getZ() - next.getX() * current.getZ();
        }
        return Math.abs(sum) / 2;
    }

    /**
     * How many straight segments approximate a circle of the given radius within
     * {@link #MAX_CURVE_ERROR}. The sagitta of each chord is
     * {@code r * (1 - cos(a / 2))}, so this follows directly from it.
     */
    static int ellipseSegments(final double radius) {
        // The clamp keeps the acos argument within its domain. For radii up to 0.25, including 0,
        // the argument would fall to -1 or below; clamped, the half angle is pi and the minimum of
        // 8 applies. At radius 100: acos(0.995) is about 0.1 rad, and pi divided by that is about
        // 31.4, giving 32 segments.
        final double halfAngle = Math.acos(Math.max(-1, 1 - MAX_CURVE_ERROR / radius));
        return Math.max(MIN_ELLIPSE_SEGMENTS, (int) Math.ceil(Math.PI / halfAngle));
    }

    /**
     * Everything in here only runs once ChunkyBorder is known to be enabled, so
     * its classes are only touched when it is on the server.
     */
    private static final class Chunky {

        private static void borders(
                final @NotNull TaerraConfig config,
                final @NotNull Map<World, AreaMarker> borders
        ) {
            for (final @NotNull BorderData data : ChunkyBorderProvider.get().getBorders().values()) {
                // Borders whose world is not loaded are skipped.
                final @Nullable World world = Bukkit.getWorld(data.getWorld());
                final @Nullable AreaMarker marker = world != null && config.worldEnabled(WorldKeys.id(world))
                        ? marker(world, data.getBorder())
                        : null;
                if (marker != null) {
                    keepSmaller(borders, world, marker);
                }
            }
        }

        private static @Nullable AreaMarker marker(
                final @NotNull World world,
                final @NotNull Shape shape
        ) {
            final @NotNull List<Vector> outline = new ArrayList<>();
            switch (shape) {
                case AbstractPolygon polygon -> {
                    for (final Vector2 point : polygon.points()) {
                        outline.add(new Vector(point.getX(), 0, point.getZ()));
                    }
                }

                case AbstractEllipse ellipse -> {
                    final @NotNull Vector2 center = ellipse.center();
                    final @NotNull Vector2 radii = ellipse.radii();
                    // Segments are sized for the larger radius, so the flatter side is drawn at
                    // least as finely as the error bound needs.
                    final int segments = ellipseSegments(Math.max(radii.getX(), radii.getZ()));
                    for (int i = 0; i < segments; i++) {
                        // Points run from angle 0 up to, but not including, a full turn; the
                        // outline closes back to its first point without repeating it.
                        final double angle = 2 * Math.PI * i / segments;
                        outline.add(new Vector(
                                center.getX() + radii.getX() * Math.cos(angle),
                                0,
                                center.getZ() + radii.getZ() * Math.sin(angle)
                        ));
                    }
                }

                default -> {
                    // Other shapes cannot be reduced to a flat outline.
                    return null;
                }
            }

            // The id differs from the game's square, but only one of the two survives per world.
            return Marker.polygon(WorldKeys.id(world) + "/chunky", world.getKey(), outline, world.getMinHeight(), world.getMaxHeight(), "World border")
                    .hollowed()
                    .withColor(COLOR)
                    .withDetails(Map.of("shape", shape.name()));
        }

    }

}
