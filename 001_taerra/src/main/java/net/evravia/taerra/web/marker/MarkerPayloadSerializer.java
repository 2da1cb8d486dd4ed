package net.evravia.taerra.web.marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.evravia.taerra.api.marker.AreaMarker;
import net.evravia.taerra.api.marker.LineMarker;
import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.api.marker.PointMarker;
import net.evravia.taerra.marker.PlayerMarkerLayerImpl;
import net.evravia.taerra.util.HexColors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializes the {@link Marker}s of one world into layer payloads.
 */
public final class MarkerPayloadSerializer {

    private MarkerPayloadSerializer() {
    }

    /**
     * Builds the shared layer payloads of one world: every visible {@link MarkerLayer} with at least
     * one {@link Marker} of that world. The map shape is exactly what {@link #player} produces.
     *
     * @param registry     the marker registry
     * @param worldId      the normalized world id
     * @param visible      whether a layer id is visible to the viewer
     * @param layerPrivate whether a layer id is flagged private
     */
    public static @NotNull List<Map<String, Object>> world(final @NotNull MarkerRegistry registry, final @NotNull String worldId,
                                                           final @NotNull Predicate<String> visible, final @NotNull Predicate<String> layerPrivate) {
        final List<Map<String, Object>> out = new ArrayList<>();
        for (final MarkerLayer layer : registry.layers()) {
            if (!visible.test(layer.id())) continue;
            // Keeps only markers whose world string equals worldId exactly, so worldId must be in
            // the same normalized form as Marker.world().asString().
            final List<Map<String, Object>> markers = layer.markers().stream()
                    .filter(m -> m.world().asString().equals(worldId))
                    .map(MarkerPayloadSerializer::marker)
                    .toList();
            // A layer with no marker in this world is left out entirely rather than sent as an
            // empty layer.
            if (!markers.isEmpty())
                out.add(layer(layer.id(), layer.label(), layer.shownByDefault(), false, layerPrivate, markers));
        }
        return out;
    }

    /**
     * The counterpart of {@link #world}: builds the personal layer payloads of one world from the
     * given player marker layers.
     *
     * @param layers       the player marker layers
     * @param owner        the player whose markers are serialized
     * @param worldId      the normalized world id
     * @param visible      whether a layer id is visible to the viewer
     * @param layerPrivate whether a layer id is flagged private
     */
    public static @NotNull List<Map<String, Object>> player(final @NotNull Collection<PlayerMarkerLayerImpl> layers, final @NotNull UUID owner,
                                                            final @NotNull String worldId, final @NotNull Predicate<String> visible,
                                                            final @NotNull Predicate<String> layerPrivate) {
        final List<Map<String, Object>> out = new ArrayList<>();
        for (final PlayerMarkerLayerImpl layer : layers) {
            if (!visible.test(layer.id())) continue;
            final List<Map<String, Object>> markers = layer.markers(owner).stream()
                    .filter(m -> m.world().asString().equals(worldId))
                    .map(MarkerPayloadSerializer::marker)
                    .toList();
            if (!markers.isEmpty())
                out.add(layer(layer.id(), layer.label(), layer.shownByDefault(), true, layerPrivate, markers));
        }
        return out;
    }

    private static @NotNull Map<String, Object> layer(final @NotNull String id, final @NotNull String label, final boolean shown,
                                                      final boolean player, final @NotNull Predicate<String> layerPrivate,
                                                      final @NotNull List<Map<String, Object>> markers) {
        // Map.of throws on any null key or value, so a null id, label or marker list fails here.
        // "personal" is false for shared layers and true for player layers.
        return Map.of("id", id, "label", label, "shown", shown,
                "personal", player, "private", layerPrivate.test(id), "markers", markers);
    }

    static @NotNull Map<String, Object> marker(final @NotNull Marker marker) {
        // HashMap keeps null values, such as a null description, which Map.of would reject.
        final Map<String, Object> json = new HashMap<>();
        json.put("id", marker.id());
        json.put("label", marker.label());
        // Each detail becomes a [key, value] pair in the map's iteration order, e.g. {"Owner":
        // "Bob"} gives [["Owner", "Bob"]].
        json.put("details", marker.details().entrySet().stream().map(e -> List.of(e.getKey(), e.getValue())).toList());
        json.put("color", HexColors.format(marker.color().asRGB()));
        json.put("description", marker.description());

        // This pattern switch has no default, so it must stay exhaustive: a new Marker subtype
        // needs its own case here or this will not compile.
        switch (marker) {
            case PointMarker point -> {
                json.put("type", "point");
                json.put("position", xyz(point.position()));
            }
            case LineMarker line -> {
                json.put("type", "line");
                json.put("points", line.points().stream().map(MarkerPayloadSerializer::xyz).toList());
                json.put("smooth", line.smooth());
            }
            case AreaMarker area -> {
                json.put("type", "area");
                // An outline is sent as flat [x, z] pairs, with its height carried only by minY
                // and maxY.
                json.put("points", area.outline().stream().map(p -> List.of(p.getX(), p.getZ())).toList());
                json.put("minY", area.minY());
                json.put("maxY", area.maxY());
                json.put("hollow", area.hollow());
                // Whether the area spans the full build height of its (loaded) world.
                final World world = Bukkit.getWorld(area.world());
                // False whenever the world is not loaded. Example: for world heights -64 to 320,
                // minY -64 and maxY 320 give true, but minY -63 gives false.
                json.put("fullHeight", world != null && area.minY() <= world.getMinHeight()
                        && area.maxY() >= world.getMaxHeight());
            }
        }
        return json;
    }

    /**
     * Always three values in x, y, z order, e.g. (1.5, 64, -3) gives [1.5, 64.0, -3.0].
     */
    private static @NotNull List<Double> xyz(final @NotNull Vector vector) {
        return List.of(vector.getX(), vector.getY(), vector.getZ());
    }
}
