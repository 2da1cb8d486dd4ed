package net.evravia.taerra.web.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asynchronously coalesces rendered tile coordinates and sends them to map viewers in compact batches per world.
 */
public final class TileUpdateBroadcasterImpl implements TileUpdateBroadcaster {

    /**
     * Above this count a flush sends a single bulk flag instead of coordinates. For example, 300
     * tiles become a bulk message, while 256 are sent individually.
     */
    private static final int MAX_TILES_PER_MESSAGE = 256;
    /**
     * Bulk messages for one world are at least this far apart: a bulk at 10 000 ms blocks the next
     * until 15 000 ms.
     */
    private static final long MIN_BULK_INTERVAL_MILLIS = 5_000L;
    /**
     * Used as both the initial delay and the gap between runs; with a fixed delay, a slow flush
     * pushes the next one back.
     */
    private static final long FLUSH_INTERVAL_MILLIS = 500L;

    private final @NotNull Plugin plugin;
    private final @NotNull MapWebSocketHandler wsHandler;
    private final @NotNull ObjectMapper mapper;
    /**
     * The values are plain HashSets. They are only changed inside compute or merge, or read after
     * flush has removed them from the map.
     */
    private final @NotNull Map<String, Set<TileCoordinate>> pendingByWorld;
    private final @NotNull Map<String, Long> lastBulkByWorld;
    private final @NotNull ScheduledExecutorService scheduler;

    /**
     * Creates a new tile update broadcaster.
     *
     * @param plugin plugin instance
     * @param wsHandler websocket handler
     */
    public TileUpdateBroadcasterImpl(final @NotNull Plugin plugin, final @NotNull MapWebSocketHandler wsHandler) {
        this.plugin = plugin;
        this.wsHandler = wsHandler;
        this.mapper = new ObjectMapper();
        this.pendingByWorld = new ConcurrentHashMap<>();
        this.lastBulkByWorld = new ConcurrentHashMap<>();
        // A single daemon thread, so flushes never overlap and the thread does not keep the JVM
        // alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("Taerra-TileUpdates").daemon().factory());
    }

    /**
     * Queues a single tile update for coalesced asynchronous broadcasting.
     *
     * @param coord tile that was rendered
     */
    @Override
    public void tileUpdated(final @NotNull TileCoordinate coord) {
        // Tiles for worlds with no subscribers are not queued at all.
        if (wsHandler.clientCount(coord.world()) == 0) {
            return;
        }
        // compute is atomic per key, so concurrent updates for one world add to the same set.
        pendingByWorld.compute(coord.world(), (world, pending) -> {
            final var tiles = pending == null ? new HashSet<TileCoordinate>() : pending;
            tiles.add(coord);
            return tiles;
        });
    }

    /**
     * Starts the periodic background flush task.
     */
    @Override
    public void start() {
        scheduler.scheduleWithFixedDelay(
                () -> {
                    // Catches Throwable because an exception escaping the task would cancel every
                    // later run of a fixed-delay task.
                    try {
                        flush();
                    } catch (final Throwable t) {
                        plugin.getLogger()
                                .log(Level.WARNING, "Failed to send tile updates: " + t.getMessage(), t);
                    }
                },
                FLUSH_INTERVAL_MILLIS,
                FLUSH_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the scheduler and discards all queued updates.
     */
    @Override
    public void stop() {
        // shutdownNow interrupts a flush that is running; the clears then discard anything it left
        // queued.
        scheduler.shutdownNow();
        pendingByWorld.clear();
        lastBulkByWorld.clear();
    }

    private void flush() {
        // Iterates over a copy of the keys; worlds added during the flush wait for the next run.
        for (final var world : List.copyOf(pendingByWorld.keySet())) {
            // Taken out before sending, so tiles that arrive meanwhile start a new set for the
            // next flush.
            final var tiles = pendingByWorld.remove(world);
            if (tiles == null || tiles.isEmpty()) {
                continue;
            }
            if (wsHandler.clientCount(world) == 0) {
                // Nobody watches this world anymore, so the tiles are dropped.
                continue;
            }

            final Map<String, Object> message = new HashMap<>();
            message.put("type", "tile_updated");
            message.put("world", world);

            if (tiles.size() > MAX_TILES_PER_MESSAGE) {
                if (!allowBulk(world)) {
                    // Too soon for another bulk refresh: hold the tiles back for a later flush.
                    pendingByWorld.merge(world, tiles, (newer, held) -> {
                        newer.addAll(held);
                        return newer;
                    });
                    continue;
                }
                // Too many tiles for one message: clients reload the whole map instead.
                message.put("bulk", true);
            } else {
                final List<Object[]> payload = new ArrayList<>(tiles.size());
                for (final var coord : tiles) {
                    // A positional array of Leaflet zoom, x, z, view id and rotation index; this
                    // order is the wire format.
                    payload.add(new Object[] {
                        TileGeometry.toLeafletZoom(coord.zoom()),
                        coord.x(),
                        coord.z(),
                        coord.view().id(),
                        coord.rotation().index()
                    });
                }
                message.put("tiles", payload);
            }

            try {
                wsHandler.broadcastToWorld(world, mapper.writeValueAsString(message));
            } catch (final Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to serialize tile updates for " + world, e);
            }
        }
    }

    /**
     * Decides whether a bulk refresh may be sent for a world, allowing at most one per
     * {@link #MIN_BULK_INTERVAL_MILLIS}.
     *
     * @param world world the refresh is about
     * @return true if a bulk message may be sent now
     */
    private boolean allowBulk(final @NotNull String world) {
        final var now = System.currentTimeMillis();
        final var lastBulk = lastBulkByWorld.get(world);
        // A world with no earlier bulk always passes. The time is recorded only when a bulk is
        // allowed, so refused attempts do not push the window forward.
        if (lastBulk != null && now - lastBulk < MIN_BULK_INTERVAL_MILLIS) {
            return false;
        }
        lastBulkByWorld.put(world, now);
        return true;
    }
}
