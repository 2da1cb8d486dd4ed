package net.evravia.taerra.waypoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.logging.Level;

import net.evravia.taerra.api.marker.AreaMarker;
import net.evravia.taerra.api.marker.LineMarker;
import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.api.marker.PointMarker;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.util.AtomicFiles;
import net.evravia.taerra.util.HexColors;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.SpawnChangeEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default {@link Waypoints} storing everything as markers. Waypoints are split across layers by
 * <b>group</b>: the base {@code waypoints} layer for ungrouped waypoints, and a child layer per
 * group labelled after the group, created on demand and removed once empty. Waypoints and the
 * group layers hidden by default are persisted in {@code waypoints.yml}.
 * <p>
 * The spawn point of every loaded world is placed as a generated marker on the base layer.
 * Stored waypoints may be points, bounded-volume areas, or lines (optionally {@code smooth}).
 */
public final class WaypointsImpl implements Waypoints, Listener {

    private static final @NotNull Color DEFAULT_COLOR = Color.fromRGB(0x4FA3E0);

    private static final @NotNull Color SPAWN_COLOR = Color.fromRGB(0xFFCF3F);

    /** Id prefix for the generated spawn markers; the remainder is the world's {@link WorldKeys id}. */
    private static final @NotNull String SPAWN = "spawn:";

    private final @NotNull Plugin plugin;
    private final @NotNull MarkerRegistry registry;
    private final @NotNull TaerraConfig config;
    private final @NotNull MarkerLayer layer;
    private final @NotNull File file;
    /** Group (child-layer) ids hidden by default when created — see {@link #hideByDefault(String)}. */
    private final @NotNull Set<String> hiddenGroups = new HashSet<>();

    public WaypointsImpl(final @NotNull Plugin plugin, final @NotNull MarkerRegistry registry, final @NotNull TaerraConfig config) {
        this.plugin = plugin;
        this.registry = registry;
        this.config = config;
        // The base layer holds the ungrouped waypoints and the spawn markers.
        this.layer = registry.layer(plugin, "waypoints", "Waypoints");
        this.file = new File(plugin.getDataFolder(), "waypoints.yml");
    }

    private static @NotNull String id(final @NotNull String name) {
        return Waypoints.markerId(name);
    }

    /** The placed waypoints on a layer — its {@code waypoint:} markers, excluding the spawn markers. */
    private static @NotNull List<Marker> placed(final @NotNull MarkerLayer waypointLayer) {
        // Only ids with the "waypoint:" prefix count as placed, so the generated "spawn:" markers
        // are never saved and never listed as names.
        return waypointLayer.markers().stream().filter(marker -> marker.id().startsWith("waypoint:")).toList();
    }

    /** The points of a stored outline, or {@code null} if any point is malformed. */
    private static @Nullable List<Vector> points(final @Nullable Object value) {
        if (value instanceof final @NotNull List<?> list) {
            final @NotNull List<Vector> points = new ArrayList<>();
            for (final @Nullable Object item : list) {
                if (item instanceof final @NotNull List<?> point && point.size() == 3
                        && point.get(0) instanceof final @NotNull Number x
                        && point.get(1) instanceof final @NotNull Number y
                        && point.get(2) instanceof final @NotNull Number z) {
                    points.add(new Vector(x.doubleValue(), y.doubleValue(), z.doubleValue()));
                } else {
                    // A single malformed point rejects the whole outline, not just that point.
                    return null;
                }
            }
            return points;
        }
        return null;
    }

    /**
     * Decodes a stored shape (point waypoint, bounded-volume area, or line — optionally
     * {@code smooth}) into a marker, without its styling.
     *
     * @param entry    the stored entry
     * @param idPrefix the id prefix, e.g. {@code "waypoint:"}
     * @return the shape, or {@code null} if the entry is malformed
     */
    private static @Nullable Marker shape(final @NotNull Map<?, ?> entry, final @NotNull String idPrefix) {
        final @Nullable NamespacedKey world = NamespacedKey.fromString(String.valueOf(entry.get("world")));
        if (world == null || !(entry.get("name") instanceof final @NotNull String name)) {
            return null;
        }
        final @Nullable List<Vector> points = points(entry.get("points"));
        // An entry with no type becomes the text "null" here and falls to the point case, which
        // matches entry() writing no type for points.
        return switch (String.valueOf(entry.get("type"))) {
            // An area needs at least three outline points plus numeric min-y and max-y; anything
            // less rejects the entry.
            case "area" -> points == null || points.size() < 3
                    || !(entry.get("min-y") instanceof final @NotNull Number minY)
                    || !(entry.get("max-y") instanceof final @NotNull Number maxY)
                    ? null
                    : Marker.polygon(idPrefix + name.toLowerCase(Locale.ROOT), world, points,
                    minY.doubleValue(), maxY.doubleValue(), name);
            case "line" -> {
                // A line needs at least two points.
                if (points == null || points.size() < 2) {
                    yield null;
                }
                final @NotNull LineMarker line = Marker.line(idPrefix + name.toLowerCase(Locale.ROOT), world, points, name);
                // Only a stored boolean true smooths the line; any other value, including the text
                // "true", leaves it unsmoothed.
                yield Boolean.TRUE.equals(entry.get("smooth")) ? line.smoothed() : line;
            }
            default -> !(entry.get("x") instanceof final @NotNull Number x)
                    || !(entry.get("y") instanceof final @NotNull Number y)
                    || !(entry.get("z") instanceof final @NotNull Number z)
                    ? null
                    : Marker.point(idPrefix + name.toLowerCase(Locale.ROOT), world,
                    new Vector(x.doubleValue(), y.doubleValue(), z.doubleValue()), name);
        };
    }

    /** Decodes one stored waypoint, or {@code null} if the entry is malformed. */
    static @Nullable Marker read(final @NotNull Map<?, ?> entry, final @NotNull String idPrefix) {
        final @Nullable Marker marker = shape(entry, idPrefix);
        if (marker == null) {
            return null;
        }
        // An unparseable or missing color falls back to DEFAULT_COLOR, and a description that is
        // not a string is dropped.
        final @NotNull OptionalInt rgb = HexColors.parseRgb(String.valueOf(entry.get("color")));
        return marker.withColor(rgb.isPresent() ? Color.fromRGB(rgb.getAsInt()) : DEFAULT_COLOR)
                .withDescription(entry.get("description") instanceof final @NotNull String description ? description : null);
    }

    /** Encodes a marker for {@code waypoints.yml}. Point markers carry no type. */
    static @NotNull Map<String, Object> entry(final @NotNull Marker marker) {
        final @NotNull Map<String, Object> entry = new HashMap<>();
        entry.put("name", marker.label());
        entry.put("world", marker.world().asString());
        switch (marker) {
            // Point entries get no "type" key; shape() treats a missing type as a point.
            case final @NotNull PointMarker point -> {
                entry.put("x", point.position().getX());
                entry.put("y", point.position().getY());
                entry.put("z", point.position().getZ());
            }
            case final @NotNull AreaMarker area -> {
                entry.put("type", "area");
                entry.put("points", write(area.outline()));
                entry.put("min-y", area.minY());
                entry.put("max-y", area.maxY());
            }
            case final @NotNull LineMarker line -> {
                entry.put("type", "line");
                entry.put("points", write(line.points()));
                entry.put("smooth", line.smooth());
            }
        }
        // Written with HexColors.format so that read() can parse it back with HexColors.parseRgb.
        entry.put("color", HexColors.format(marker.color().asRGB()));
        if (marker.description() != null) {
            entry.put("description", marker.description());
        }
        return entry;
    }

    private static @NotNull List<List<Double>> write(final @NotNull List<Vector> points) {
        return points.stream()
                .map(point -> List.of(point.getX(), point.getY(), point.getZ()))
                .toList();
    }

    @Override
    public void load() {
        final @NotNull YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Read before the waypoints, because layer() consults hiddenGroups when it creates each
        // group layer on demand.
        this.hiddenGroups.addAll(yaml.getStringList("hidden-groups"));
        for (final @NotNull Map<?, ?> entry : yaml.getMapList("waypoints")) {
            final @Nullable Marker marker = read(entry, "waypoint:");
            if (marker == null) {
                this.plugin.getLogger().warning("Skipping a malformed waypoint in waypoints.yml: " + entry);
                continue;
            }
            // `group` names the child layer this waypoint belongs to — ungrouped waypoints sit on
            // the base layer.
            layer(entry.get("group") instanceof final @NotNull String group ? group : null).set(marker);
        }
        // The spawn point of every loaded world, kept as a generated marker.
        Bukkit.getWorlds().forEach(this::placeSpawn);

        // Clear the private flag of group layers that no longer exist.
        List.copyOf(this.config.privateLayers()).stream()
                .filter(layerId -> layerId.startsWith("waypoints.") && this.registry.existingLayer(layerId) == null)
                .forEach(layerId -> this.config.setLayerPrivate(this.plugin, layerId, false));
    }

    @Override
    public void add(final @NotNull String name, final @NotNull Location location, final @NotNull Color color) {
        // With no group given, the waypoint keeps the group it is on now, or stays ungrouped.
        add(name, location, color, group(name));
    }

    @Override
    public synchronized void add(final @NotNull String name, final @NotNull Location location, final @NotNull Color color, final @Nullable String group) {
        place(name, location, color, group);
        save();
    }

    @Override
    public synchronized void add(final @NotNull Marker marker, final @Nullable String group) {
        place(marker, group);
        save();
    }

    @Override
    public synchronized void hideByDefault(final @NotNull String group) {
        final @Nullable String id = Waypoints.groupLayerId(group);
        // Only affects group layers that have not been created yet.
        if (id != null && this.registry.existingLayer(id) == null) {
            this.hiddenGroups.add(id);
        }
    }

    @Override
    public synchronized void addAll(final @NotNull Collection<Waypoint> waypoints) {
        for (final @NotNull Waypoint waypoint : waypoints) {
            // All waypoints are placed first, then the file is written once.
            place(waypoint.name(), waypoint.location(), waypoint.color(), waypoint.group());
        }
        save();
    }

    @Override
    public synchronized boolean remove(final @NotNull String name) {
        boolean removed = false;
        for (final @NotNull MarkerLayer waypointLayer : layers()) {
            // Every waypoint layer is checked, so copies on several layers are all removed, and
            // each layer left empty is dropped.
            if (waypointLayer.remove(id(name)) != null) {
                removed = true;
                dropIfEmpty(waypointLayer);
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized @Nullable String layerOf(final @NotNull String name) {
        // The first matching layer in registry order wins.
        return layers().stream()
                .filter(waypointLayer -> waypointLayer.get(id(name)) != null)
                .map(MarkerLayer::id)
                .findFirst()
                .orElse(null);
    }

    @Override
    public @NotNull List<String> names() {
        return layers().stream()
                .flatMap(waypointLayer -> placed(waypointLayer).stream())
                .map(Marker::label)
                .toList();
    }

    @Override
    public @NotNull List<Group> groups() {
        return layers().stream()
                // The base layer is the ungrouped pseudo-group, not a group itself.
                .filter(waypointLayer -> waypointLayer != this.layer)
                .map(waypointLayer -> new Group(waypointLayer.id(), waypointLayer.label()))
                .toList();
    }

    /** Moves (or creates) a point waypoint at the center of the given block. */
    private void place(final @NotNull String name, final @NotNull Location location, final @NotNull Color color, final @Nullable String group) {
        // Centers on the block horizontally but keeps the block's Y; for example, block (10, 64,
        // -3) becomes (10.5, 64, -2.5).
        place(Marker.point(id(name), location.getWorld().getKey(),
                new Vector(location.getBlockX() + 0.5, location.getBlockY(), location.getBlockZ() + 0.5), name)
                .withColor(color), group);
    }

    /** Moves (or creates) a waypoint of any shape onto the layer for its group, removing it from every other layer. */
    private void place(final @NotNull Marker marker, final @Nullable String group) {
        // The target is resolved first, creating it if needed, so the loop can skip it and never
        // drops it as empty.
        final @NotNull MarkerLayer target = layer(group);
        for (final @NotNull MarkerLayer waypointLayer : layers()) {
            if (waypointLayer != target) {
                waypointLayer.remove(marker.id());
                // Drops any layer that the move left empty.
                dropIfEmpty(waypointLayer);
            }
        }
        target.set(marker);
    }

    /** The group (child-layer label) the given waypoint currently sits on, or {@code null} for none. */
    private @Nullable String group(final @NotNull String name) {
        return layers().stream()
                .filter(waypointLayer -> waypointLayer != this.layer)
                .filter(waypointLayer -> waypointLayer.get(id(name)) != null)
                .map(MarkerLayer::label)
                .findFirst()
                .orElse(null);
    }

    /**
     * The layer waypoints in {@code group} belong on — the base layer when ungrouped, otherwise the
     * child layer per {@link Waypoints#groupLayerId(String)}, created on demand.
     */
    private @NotNull MarkerLayer layer(final @Nullable String group) {
        final @Nullable String id = Waypoints.groupLayerId(group);
        return id == null
                ? this.layer
                : this.registry.layer(this.plugin, id, group.strip(), !this.hiddenGroups.contains(id));
    }

    private @NotNull List<MarkerLayer> layers() {
        return this.registry.layers().stream()
                .filter(waypointLayer -> waypointLayer.id().equals("waypoints")
                        || waypointLayer.id().startsWith("waypoints."))
                .toList();
    }

    /** Removes a child layer once nothing rests on it; the base layer always stays. */
    private void dropIfEmpty(final @NotNull MarkerLayer waypointLayer) {
        // The base layer is never removed, even when empty.
        if (waypointLayer != this.layer && waypointLayer.markers().isEmpty()) {
            this.registry.removeLayer(waypointLayer.id());
            // Also drops a matching "private" config entry.
            if (this.config.layerPrivate(waypointLayer.id())) {
                this.config.setLayerPrivate(this.plugin, waypointLayer.id(), false);
            }
        }
    }

    /** Persists the current placed waypoints — grouped ones keep a {@code group} label. */
    private void save() {
        final @NotNull List<Map<String, Object>> entries = new ArrayList<>();
        for (final @NotNull MarkerLayer waypointLayer : layers()) {
            for (final @NotNull Marker marker : placed(waypointLayer)) {
                final @NotNull Map<String, Object> entry = entry(marker);
                if (waypointLayer != this.layer) {
                    // Stores the layer label as the group, which load() passes back to layer() to
                    // rebuild the same child layer.
                    entry.put("group", waypointLayer.label());
                }
                entries.add(entry);
            }
        }
        final @NotNull YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("waypoints", entries);
        // Writes only the hidden ids of waypoint layers that exist at save time; pending ids stay in memory.
        final @NotNull List<String> existing = layers().stream().map(MarkerLayer::id).toList();
        // Sorted so the file content does not depend on HashSet order.
        yaml.set("hidden-groups", this.hiddenGroups.stream().filter(existing::contains).sorted().toList());
        try {
            // A failed write is only logged; the in-memory markers stay as they are and no
            // exception reaches the caller.
            AtomicFiles.write(this.file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            this.plugin.getLogger().log(Level.SEVERE, "Failed to save waypoints.yml", e);
        }
    }

    // --- Spawns --------------------------------------------------------------------------------

    /** (Re)places a world's spawn point as a generated marker on the base layer. */
    private void placeSpawn(final @NotNull World world) {
        final @NotNull Location spawn = world.getSpawnLocation();
        // The "spawn:" prefix keeps this marker out of placed(), so spawns are rebuilt from the
        // worlds rather than saved.
        this.layer.set(Marker.point(SPAWN + WorldKeys.id(world), world.getKey(),
                new Vector(spawn.getBlockX() + 0.5, spawn.getBlockY(), spawn.getBlockZ() + 0.5), "Spawn")
                .withColor(SPAWN_COLOR));
    }

    @EventHandler
    public void onSpawnChange(final @NotNull SpawnChangeEvent event) {
        placeSpawn(event.getWorld());
    }

    @EventHandler
    public void onWorldLoad(final @NotNull WorldLoadEvent event) {
        placeSpawn(event.getWorld());
    }

    @EventHandler
    public void onWorldUnload(final @NotNull WorldUnloadEvent event) {
        // Only the spawn marker is removed; stored waypoints in the unloaded world stay on their
        // layers.
        this.layer.remove(SPAWN + WorldKeys.id(event.getWorld()));
    }
}
