/*
 * Exports a world's images as PNG files, one per layer: a top-down layer plus one isometric layer
 * per MapRotation, all at one zoom. start claims the shared exporting flag, then runs exportAll as
 * a Bukkit async task and clears the flag when that task's future completes, whether it succeeded
 * or failed. exportAll writes every layer into the plugin's exports folder under a sanitized world
 * name and timestamp. After each layer it reports the result and elapsed milliseconds to the
 * Listener, in layer order.
 */
package net.evravia.taerra.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.util.Throwables;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one world-image export at a time.
 */
public final class MapImageExports {

    /**
     * One top-down layer plus one isometric layer per rotation; also used as the list capacity in
     * layers.
     */
    public static final int LAYERS = 1 + MapRotation.values().length;

    /**
     * Stamps have second resolution and sort lexically in time order, so file names of later
     * exports sort after earlier ones.
     */
    @NotNull
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    @NotNull
    private final Plugin plugin;
    @NotNull
    private final TileStorage storage;
    /**
     * True while an export runs; start sets it with compareAndSet, and the whenComplete stage
     * clears it.
     */
    @NotNull
    private final AtomicBoolean exporting = new AtomicBoolean();

    public MapImageExports(@NotNull final Plugin plugin, @NotNull final TileStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * The coordinates only select a view and rotation, so their tile position is fixed at 0, 0;
     * top-down comes first, then rotations in enum order.
     */
    @NotNull
    private static List<TileCoordinate> layers(@NotNull final String worldName, final int zoom) {
        final @NotNull List<TileCoordinate> layers = new ArrayList<>(LAYERS);
        layers.add(TileCoordinate.topDown(worldName, zoom, 0, 0));
        for (final @NotNull MapRotation rotation : MapRotation.values()) {
            layers.add(TileCoordinate.isometric(worldName, rotation, zoom, 0, 0));
        }
        return layers;
    }

    /**
     * For a rotated view with id v and rotation id r, zoom 2 gives "v-r-z2" and zoom 0 gives
     * "v-r"; unrotated views give just "v" or "v-z2".
     */
    @NotNull
    private static String layerName(@NotNull final TileCoordinate layer, final int zoom) {
        return (layer.view().rotated() ? layer.view().id() + "-" + layer.rotation().id() : layer.view().id())
                + (zoom > 0 ? "-z" + zoom : "");
    }

    /**
     * Starts an async export of {@code world} and returns its completion, or
     * {@code null} when another export is already running.
     */
    @Nullable
    public CompletableFuture<Void> start(@NotNull final World world, final int zoom,
                                         @NotNull final Listener listener) {
        // The atomic check-and-claim means two concurrent callers cannot both start; the one that
        // loses gets null.
        if (!this.exporting.compareAndSet(false, true)) {
            return null;
        }
        // The world is reduced to its id string on the calling thread, so the async task does not
        // hold the World object.
        final @NotNull String worldName = WorldKeys.id(world);
        // The executor hands the task to the Bukkit async scheduler instead of the common
        // fork-join pool, and whenComplete runs on both success and failure so the flag is always
        // released.
        return CompletableFuture
                .runAsync(() -> {
                    try {
                        this.exportAll(worldName, zoom, listener);
                    } catch (final Exception e) {
                        this.plugin.getLogger().log(Level.SEVERE,
                                "Failed to export images of " + worldName + ": " + Throwables.describe(e), e);
                        // Wrapping in CompletionException lets the checked exception escape the
                        // Runnable and completes the returned future exceptionally.
                        throw new CompletionException(e);
                    }
                }, task -> this.plugin.getServer().getScheduler().runTaskAsynchronously(this.plugin, task))
                .whenComplete((done, error) -> this.exporting.set(false));
    }

    private void exportAll(@NotNull final String worldName, final int zoom, @NotNull final Listener listener)
            throws Exception {
        final @NotNull Path directory = this.plugin.getDataFolder().toPath().resolve("exports");
        Files.createDirectories(directory);
        // Characters outside letters, digits, underscore and hyphen become underscores, so
        // "minecraft:overworld" becomes "minecraft_overworld" in the file name.
        final @NotNull String prefix = worldName.replaceAll("[^a-zA-Z0-9_-]", "_")
                + "-" + LocalDateTime.now().format(STAMP);
        for (final @NotNull TileCoordinate layer : layers(worldName, zoom)) {
            final @NotNull String name = layerName(layer, zoom);
            // Elapsed nanoseconds are divided by 1,000,000 to get milliseconds. An exception from
            // one layer skips the remaining layers and fails the whole export.
            final long startedAt = System.nanoTime();
            final @Nullable WorldImageExport export = WorldImageExporter.export(this.storage, layer,
                    directory.resolve(prefix + "-" + name + ".png"));
            listener.exported(name, export, (System.nanoTime() - startedAt) / 1_000_000L);
        }
    }

    /**
     * Called once per layer on the export's async thread; export may be null.
     */
    @FunctionalInterface
    public interface Listener {
        /**
         * export is passed through exactly as WorldImageExporter returned it, null included.
         */
        void exported(@NotNull String name, @Nullable WorldImageExport export, long millis);
    }
}
