/*
 * Gathers changed tiles and hands them to the render queue at LIVE_ZOOM_0. When the interval is
 * zero or below, each add goes straight through; otherwise tiles build up in a concurrent set that
 * one daemon scheduler thread flushes every interval seconds, so a tile changed many times between
 * flushes is enqueued once. Periodic flushing begins only after start. stop shuts the scheduler
 * down and flushes what is left, and setInterval cancels the current schedule, flushes, then
 * starts again with the new value.
 */
package net.evravia.taerra.rendering.queue;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.evravia.taerra.model.TileCoordinate;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangeBufferImpl implements ChangeBuffer {

    private final @NotNull Plugin plugin;
    private final @NotNull RenderQueue renderQueue;
    private final @NotNull Set<TileCoordinate> pending;
    private final @NotNull ScheduledExecutorService scheduler;

    /**
     * Zero or below means no buffering; volatile because add reads it on calling threads without
     * the lock that setInterval holds.
     */
    private volatile long intervalSeconds;
    private @Nullable ScheduledFuture<?> flushing;

    public ChangeBufferImpl(final @NotNull Plugin plugin, final @NotNull RenderQueue renderQueue, final long intervalSeconds) {
        this.plugin = plugin;
        this.renderQueue = renderQueue;
        this.intervalSeconds = intervalSeconds;
        this.pending = ConcurrentHashMap.newKeySet();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("Taerra-Changes").daemon().factory());
    }

    private boolean isBuffering() {
        return this.intervalSeconds > 0;
    }

    @Override
    public void add(final @NotNull Collection<TileCoordinate> changed) {
        if (changed.isEmpty()) {
            return;
        }
        if (!isBuffering()) {
            this.renderQueue.enqueueAll(changed, RenderPriority.LIVE_ZOOM_0);
            return;
        }
        this.pending.addAll(changed);
    }

    @Override
    public int discard() {
        final int discarded = this.pending.size();
        this.pending.clear();
        return discarded;
    }

    @Override
    public synchronized void start() {
        if (!isBuffering()) {
            this.plugin.getLogger().info("Rendering world changes as they happen");
            return;
        }
        // Fixed delay counts from the end of each flush: with an interval of 30, the first flush
        // runs 30s after start and each later one 30s after the previous finishes. Catching
        // Throwable matters because an exception escaping the task would stop all later runs.
        this.flushing = this.scheduler.scheduleWithFixedDelay(() -> {
            try {
                flush();
            } catch (final Throwable throwable) {
                this.plugin.getLogger().log(Level.WARNING, "Failed to queue world changes: " + throwable.getMessage(), throwable);
            }
        }, this.intervalSeconds, this.intervalSeconds, TimeUnit.SECONDS);
        this.plugin.getLogger().info("Rendering world changes every " + this.intervalSeconds + "s");
    }

    @Override
    public void stop() {
        this.scheduler.shutdownNow();
        // Runs on the calling thread after shutdownNow, so tiles still pending reach the queue.
        flush();
    }

    private void flush() {
        if (this.pending.isEmpty()) {
            return;
        }
        final @NotNull List<TileCoordinate> batch = List.copyOf(this.pending);
        // removeAll of the copy, rather than clear, keeps tiles that other threads added after the
        // copy was taken, so they go in the next flush.
        this.pending.removeAll(batch);
        this.renderQueue.enqueueAll(batch, RenderPriority.LIVE_ZOOM_0);
    }

    @Override
    public synchronized void setInterval(final long seconds) {
        if (this.flushing != null) {
            this.flushing.cancel(false);
            this.flushing = null;
        }
        this.intervalSeconds = seconds;
        flush();
        start();
    }
}
