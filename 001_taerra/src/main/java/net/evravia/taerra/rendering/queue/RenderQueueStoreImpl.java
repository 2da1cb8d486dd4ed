/*
 * Persists the render queue as a JSON array of StoredRenderTask objects through Jackson. load
 * turns each stored object back into a TileCoordinate and priority, drops entries it cannot use,
 * and returns an empty map when the file is missing or unreadable. save streams the map to a
 * temporary sibling file and then moves it over the real one. It returns false on any I/O failure,
 * so the queue keeps its unsaved version and tries again.
 */
package net.evravia.taerra.rendering.queue;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.MapView;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RenderQueueStoreImpl implements RenderQueueStore {

    private final @NotNull Path file;
    private final @NotNull Logger logger;
    private final @NotNull ObjectMapper mapper;

    public RenderQueueStoreImpl(final @NotNull Path file, final @NotNull Logger logger) {
        this.file = file;
        this.logger = logger;
        // Unknown JSON properties are ignored, so files with extra fields still load.
        this.mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static @Nullable RenderPriority priority(final @NotNull StoredRenderTask task) {
        // An entry without a priority gets the full-render priority of its lane by zoom: zoom 0
        // gives FULL_RENDER_ZOOM_0, any other zoom FULL_RENDER_ZOOM_PARENT.
        if (task.priority() == null) {
            return task.zoom() == 0 ? RenderPriority.FULL_RENDER_ZOOM_0 : RenderPriority.FULL_RENDER_ZOOM_PARENT;
        }

        // Priorities are stored by enum name, so renaming a constant makes older entries return
        // null here and be skipped.
        try {
            return RenderPriority.valueOf(task.priority());
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public @NotNull Map<TileCoordinate, RenderPriority> load() {
        if (!Files.exists(this.file)) {
            // A missing file is treated as an empty queue and is not logged.
            return Map.of();
        }

        try {
            final List<StoredRenderTask> stored = this.mapper.readValue(
                    this.file.toFile(),
                    this.mapper.getTypeFactory().constructCollectionType(List.class, StoredRenderTask.class)
            );
            final Map<TileCoordinate, RenderPriority> tasks = new HashMap<>(stored.size());
            int skipped = 0;
            for (final StoredRenderTask task : stored) {
                final RenderPriority priority = priority(task);
                // Skips entries that have no world, an unknown priority, a priority from the wrong
                // lane, or a zoom outside 0 to MAX_ZOOM. The last two checks keep
                // RenderQueueImpl.enqueue from throwing during load.
                if (task.world() == null
                        || priority == null
                        || priority.isZoom0() != (task.zoom() == 0)
                        || task.zoom() < 0
                        || task.zoom() > TileGeometry.MAX_ZOOM) {
                    skipped++;
                    continue;
                }
                // A tile listed more than once keeps the priority of its last entry.
                tasks.put(
                        new TileCoordinate(
                                task.world(),
                                MapView.fromId(task.view(), MapView.TOP_DOWN),
                                MapRotation.fromId(task.rotation(), MapRotation.R0),
                                task.zoom(),
                                task.x(),
                                task.z()
                        ),
                        priority
                );
            }
            if (!tasks.isEmpty()) {
                this.logger.info("Resuming " + tasks.size() + " queued tiles from the last run");
            }
            if (skipped > 0) {
                this.logger.warning("Skipped " + skipped + " unreadable entries in the render queue");
            }
            return tasks;
        } catch (final IOException | RuntimeException exception) {
            this.logger.warning("Failed to load the render queue: " + exception.getMessage());
            return Map.of();
        }
    }

    @Override
    public synchronized boolean save(final @NotNull Map<TileCoordinate, RenderPriority> tasks) {
        try {
            Files.createDirectories(this.file.getParent());
            // The new contents go to the file name plus .tmp next to the target, so the real file
            // is replaced only after writing finishes.
            final Path temp = this.file.resolveSibling(this.file.getFileName() + ".tmp");
            try (final JsonGenerator generator = this.mapper.createGenerator(temp.toFile(), JsonEncoding.UTF8)) {
                generator.writeStartArray();
                for (final Map.Entry<TileCoordinate, RenderPriority> entry : tasks.entrySet()) {
                    final TileCoordinate coordinate = entry.getKey();
                    // Priority is written by enum name, matching valueOf in load.
                    generator.writeObject(new StoredRenderTask(
                            coordinate.world(),
                            coordinate.view().id(),
                            coordinate.rotation().id(),
                            coordinate.zoom(),
                            coordinate.x(),
                            coordinate.z(),
                            entry.getValue().name()
                    ));
                }
                generator.writeEndArray();
            }
            // ATOMIC_MOVE replaces the file in one step; where the file system cannot do that, the
            // move throws an IOException and the save returns false.
            Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (final IOException exception) {
            this.logger.warning("Failed to save the render queue: " + exception.getMessage());
            return false;
        }
    }
}
