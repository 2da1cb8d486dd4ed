/*
 * Applies changed config keys at runtime. It pushes new values to the render pool, the change
 * buffer and the caches, restarts the affected marker layers, and then either restarts or notifies
 * the web server. Each running marker layer is a BukkitTask kept in the layers map. restart
 * cancels any running task and removes its marker layer before it reads the enabled flag and
 * starts a fresh task. startLayers restarts every layer, while apply restarts only the layers that
 * have a changed key under "markers.<setting>." and then calls refreshMarkers once.
 */
package net.evravia.taerra.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.integration.WorldBorders;
import net.evravia.taerra.integration.WorldGuardRegions;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.rendering.pipeline.TileGeneratorService;
import net.evravia.taerra.rendering.queue.ChangeBuffer;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;
import net.evravia.taerra.storage.TileCache;
import net.evravia.taerra.storage.TileStorage;
import net.evravia.taerra.world.LoadedChunkMarkers;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies configuration changes while the server runs.
 * The marker layers are restarted with their new state,
 * the worker pool and caches are resized,
 * the web server is restarted or notified.
 */
public final class LiveSettings {

    /**
     * setting is the config segment under "markers.", id is the marker layer id passed to
     * removeLayer, and enabled and shown are the defaults used when the config keys are absent, so
     * only WORLDBORDER starts on and shown by default.
     */
    private enum Layer {
        WORLDGUARD("worldguard", "worldguard", false, false),
        WORLDBORDER("worldborder", "worldborder", true, true),
        LOADED_CHUNKS("loaded-chunks", "chunks", false, false);

        private final @NotNull String setting;
        private final @NotNull String id;
        private final boolean enabled;
        private final boolean shown;

        Layer(final @NotNull String setting, final @NotNull String id, final boolean enabled, final boolean shown) {
            this.setting = setting;
            this.id = id;
            this.enabled = enabled;
            this.shown = shown;
        }
    }

    private final @NotNull Plugin plugin;
    private final @NotNull MarkerRegistry markers;
    private final @NotNull TaerraConfig config;
    private final @NotNull WorldLimits limits;
    private final @NotNull TileGeneratorService generator;
    private final @NotNull TileCache tileCache;
    private final @NotNull TileStorage tileStorage;
    private final @NotNull ChunkColumnsCache columnsCache;
    private final @NotNull ChangeBuffer changes;

    private final @NotNull Runnable restartWeb;
    private final @NotNull Runnable refreshMarkers;
    private final @NotNull Runnable webChanged;

    /**
     * Holds the running task per layer; a missing entry means the layer is disabled, WorldGuard is
     * not enabled, or the layer was never started.
     */
    private final @NotNull Map<Layer, BukkitTask> layers = new HashMap<>();

    public LiveSettings(
        final @NotNull Plugin plugin,
        final @NotNull MarkerRegistry markers,
        final @NotNull TaerraConfig config,
        final @NotNull WorldLimits limits,
        final @NotNull TileGeneratorService generator,
        final @NotNull TileCache tileCache,
        final @NotNull TileStorage tileStorage,
        final @NotNull ChunkColumnsCache columnsCache,
        final @NotNull ChangeBuffer changes,
        final @NotNull Runnable restartWeb,
        final @NotNull Runnable refreshMarkers,
        final @NotNull Runnable webChanged
    ) {
        this.plugin = plugin;
        this.markers = markers;
        this.config = config;
        this.limits = limits;
        this.generator = generator;
        this.tileCache = tileCache;
        this.tileStorage = tileStorage;
        this.columnsCache = columnsCache;
        this.changes = changes;
        this.restartWeb = restartWeb;
        this.refreshMarkers = refreshMarkers;
        this.webChanged = webChanged;
    }

    /**
     * Starts all marker layers.
     */
    public void startLayers() {
        // restart cancels any previous task first, so calling this again does not leave duplicate
        // tasks running.
        for (final @NotNull Layer layer : Layer.values()) {
            this.restart(layer);
        }
    }

    /**
     * Applies the changed settings.
     *
     * @param keys The changed settings keys
     */
    public void apply(final @NotNull Set<String> keys) {
        // Values come from plugin.getConfig(), so the config must already be reloaded before apply
        // runs; the TaerraConfig readers clamp them, e.g. a negative update interval becomes 0.
        final @NotNull FileConfiguration file = this.plugin.getConfig();
        if (keys.contains("rendering.render-threads")) {
            this.generator.setThreads(TaerraConfig.renderThreads(file));
        }
        if (keys.contains("rendering.update-interval")) {
            this.changes.setInterval(TaerraConfig.updateInterval(file));
        }
        if (keys.contains("cache.max-tiles")) {
            this.tileCache.resize(TaerraConfig.maxCacheTiles(file));
            // The same limit goes to both tile caches because maxCacheTiles serves the hot and the
            // archive cache alike.
            this.tileStorage.resize(TaerraConfig.maxCacheTiles(file));
        }
        if (keys.contains("cache.max-chunks")) {
            this.columnsCache.resize(TaerraConfig.maxCacheChunks(file));
        }

        boolean layersChanged = false;
        for (final @NotNull Layer layer : Layer.values()) {
            // The trailing dot makes "markers.worldguard.enabled" match WORLDGUARD, while
            // "markers.private-layers" matches no layer; LOADED_CHUNKS matches on "loaded-chunks",
            // not on its id "chunks".
            if (keys.stream().anyMatch(key -> key.startsWith("markers." + layer.setting + "."))) {
                this.restart(layer);
                layersChanged = true;
            }
        }
        // Runs once even when several layers were restarted in this call.
        if (layersChanged) {
            // Pushes the new marker sets
            this.refreshMarkers.run();
        }

        // A key that needs a web restart wins, and the notification is then skipped, since the
        // restart covers the other web keys too.
        if (keys.stream().anyMatch(key -> ConfigEditor.effect(key) == ConfigEditor.Effect.WEB_RESTARTED)) {
            this.restartWeb.run();
        } else if (keys.stream().anyMatch(key -> key.startsWith("web."))) {
            // Other web settings only need a notification, no restart
            this.webChanged.run();
        }
    }

    private void restart(final @NotNull Layer layer) {
        // Removing the entry before cancelling keeps the map free of cancelled tasks, even when
        // the layer then turns out to be disabled.
        final @Nullable BukkitTask running = this.layers.remove(layer);
        if (running != null) {
            running.cancel();
            // The marker layer is only removed when a task was running, so a layer that was never
            // started is not touched in the registry.
            this.markers.removeLayer(layer.id);
        }

        final @NotNull FileConfiguration file = this.plugin.getConfig();
        // A disabled layer stays stopped after its old task was cancelled above.
        if (!file.getBoolean("markers." + layer.setting + ".enabled", layer.enabled)) {
            return;
        }
        final boolean shown = file.getBoolean("markers." + layer.setting + ".shown-by-default", layer.shown);
        final @Nullable BukkitTask task = switch (layer) {
            case WORLDGUARD -> {
                // Without WorldGuard the layer yields null and nothing is stored, so the next
                // restart finds no task to cancel.
                if (!Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
                    yield null;
                }
                this.plugin.getLogger().info("Hooked into WorldGuard, regions show up on the map");
                yield WorldGuardRegions.start(this.plugin, this.markers, this.config, shown);
            }
            case WORLDBORDER -> WorldBorders.start(this.plugin, this.markers, this.config, shown);
            case LOADED_CHUNKS ->
                LoadedChunkMarkers.start(this.plugin, this.markers, this.config, this.limits, shown);
        };
        if (task != null) {
            this.layers.put(layer, task);
        }
    }

}
