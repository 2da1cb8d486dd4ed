/*
 * Keeps the tile render queue in memory and persists it through RenderQueueStore. Each priority
 * has its own deque, while queuedPriorities holds each tile's current queued priority. Deques may
 * keep stale entries after a promotion or a claim, and every reader skips an entry whose map value
 * differs from that deque's priority. A tile taken for rendering moves to inFlightPriorities, and
 * any request for it until markClean or markFailed goes to requeuePriorities, so a tile is never
 * queued and in flight at once. Mutations run under the instance lock and bump version, which lets
 * save skip unchanged state.
 */
package net.evravia.taerra.rendering.queue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import net.evravia.taerra.model.RegionCoordinate;
import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RenderQueueImpl implements RenderQueue {

    /**
     * The order of this list is the polling order, live before full render.
     */
    private static final @NotNull List<RenderPriority> BASE_PRIORITY_ORDER = List.of(
            RenderPriority.LIVE_ZOOM_0,
            RenderPriority.FULL_RENDER_ZOOM_0
    );
    private static final @NotNull List<RenderPriority> ZOOM_PRIORITY_ORDER = List.of(
            RenderPriority.LIVE_ZOOM_PARENT,
            RenderPriority.FULL_RENDER_ZOOM_PARENT
    );
    /**
     * Caps how many deque entries one batch scan walks, stale ones included.
     */
    private static final int BATCH_SCAN_WINDOW = 4096;

    private final @NotNull RenderQueueStore store;
    private final @NotNull EnumMap<RenderPriority, ArrayDeque<TileCoordinate>> queues;
    /**
     * Decides which tiles are queued and at which priority; a deque entry counts only while this
     * map agrees with it.
     */
    private final @NotNull Map<TileCoordinate, RenderPriority> queuedPriorities;
    private final @NotNull Map<TileCoordinate, RenderPriority> inFlightPriorities;
    /**
     * A ConcurrentHashMap, so snapshot can read its size without the lock.
     */
    private final @NotNull Map<TileCoordinate, RenderPriority> requeuePriorities;
    /**
     * Indexed by RenderPriority ordinal and kept equal to the map entries per priority, so
     * nextBasePriority and snapshot need not walk deques that may hold stale entries.
     */
    private final @NotNull AtomicIntegerArray queuedCounts;
    /**
     * Written only under the lock through adjustInFlight; volatile so snapshot can read them
     * without it.
     */
    private volatile int baseInFlightCount;
    private volatile int zoomInFlightCount;
    private long version;
    /**
     * Starts at -1 so the first save writes even while version is still 0.
     */
    private long savedVersion = -1L;

    public RenderQueueImpl(final @NotNull RenderQueueStore store) {
        this.store = store;
        this.queues = new EnumMap<>(RenderPriority.class);
        this.queuedPriorities = new HashMap<>();
        this.inFlightPriorities = new HashMap<>();
        this.requeuePriorities = new ConcurrentHashMap<>();
        this.queuedCounts = new AtomicIntegerArray(RenderPriority.values().length);

        for (final RenderPriority priority : RenderPriority.values()) {
            this.queues.put(priority, new ArrayDeque<>());
        }

        // Runs after the deques exist because each stored tile goes through enqueue.
        load();
    }

    @Override
    public synchronized boolean enqueue(final @NotNull TileCoordinate coordinate, final @NotNull RenderPriority priority) {
        return enqueue(coordinate, priority, false);
    }

    @Override
    public void enqueueAll(final @NotNull Collection<TileCoordinate> coordinates, final @NotNull RenderPriority priority) {
        // Each enqueue takes the lock separately, so other threads can act between tiles.
        for (final TileCoordinate coordinate : coordinates) {
            enqueue(coordinate, priority);
        }
    }

    @Override
    public synchronized void enqueueAllAhead(final @NotNull List<TileCoordinate> coordinates, final @NotNull RenderPriority priority) {
        // Reversing before each addFirst keeps the list's order at the head: a, b, c is added as
        // c, b, a and leaves a, b, c in front.
        for (final TileCoordinate coordinate : coordinates.reversed()) {
            enqueue(coordinate, priority, true);
        }
    }

    @Override
    public synchronized @NotNull List<RenderQueueTask> pollNextBaseBatch(final int maxBatchSize) {
        final RenderQueueTask seedTask = pollNext(BASE_PRIORITY_ORDER);
        if (seedTask == null) {
            return List.of();
        }

        // A maxBatchSize of zero or less still yields the single seed task.
        final List<RenderQueueTask> batch = new ArrayList<>(Math.max(1, maxBatchSize));
        batch.add(seedTask);
        if (maxBatchSize <= 1) {
            return batch;
        }

        final RegionCoordinate seedRegion = RegionCoordinate.fromZoom0Tile(seedTask.coordinate());
        final RenderPriority seedPriority = seedTask.priority();
        final Deque<TileCoordinate> queue = this.queues.get(seedPriority);
        final Iterator<TileCoordinate> iterator = queue.iterator();

        // Stops at maxBatchSize tasks or after BATCH_SCAN_WINDOW entries; with maxBatchSize 8, the
        // batch holds the seed plus at most 7 tiles of the same priority, world, view, rotation
        // and region.
        for (int scanned = 0; iterator.hasNext() && batch.size() < maxBatchSize && scanned < BATCH_SCAN_WINDOW; scanned++) {
            final TileCoordinate candidate = iterator.next();
            if (this.queuedPriorities.get(candidate) != seedPriority) {
                continue;
            }
            if (candidate.view() != seedTask.coordinate().view()
                    || candidate.rotation() != seedTask.coordinate().rotation()
                    || !candidate.world().equals(seedTask.coordinate().world())) {
                continue;
            }
            if (!RegionCoordinate.fromZoom0Tile(candidate).equals(seedRegion)) {
                continue;
            }

            // Removing from the iterator, then clearing and setting in flight, matches what
            // pollNext does for the seed.
            iterator.remove();
            clearQueued(candidate);
            setInFlight(candidate, seedPriority);
            batch.add(new RenderQueueTask(candidate, seedPriority));
        }

        return batch;
    }

    @Override
    public synchronized @Nullable RenderQueueTask pollNextZoomTask() {
        return pollNext(ZOOM_PRIORITY_ORDER);
    }

    @Override
    public synchronized boolean claim(final @NotNull TileCoordinate coordinate, final @NotNull RenderPriority priority) {
        // A tile already in flight is not taken twice; the request is recorded for requeue, and
        // false tells the caller not to render it.
        if (this.inFlightPriorities.containsKey(coordinate)) {
            enqueue(coordinate, priority, false);
            return false;
        }

        // Any deque entry for the tile stays behind as a stale entry.
        clearQueued(coordinate);
        setInFlight(coordinate, priority);
        return true;
    }

    @Override
    public synchronized void markClean(final @NotNull TileCoordinate coordinate) {
        clearInFlight(coordinate);
        // A request made while the tile rendered goes to the front of its priority's deque; with
        // none, the tile simply leaves the queue.
        final RenderPriority requeuePriority = this.requeuePriorities.remove(coordinate);
        if (requeuePriority != null) {
            setQueued(coordinate, requeuePriority);
            this.queues.get(requeuePriority).addFirst(coordinate);
        }
    }

    @Override
    public synchronized void markFailed(final @NotNull TileCoordinate coordinate) {
        final RenderPriority inFlightPriority = clearInFlight(coordinate);
        // Retries at the higher of the failed render's priority and any request made meanwhile, at
        // the front; a tile that was not in flight and has no requeue entry gets two nulls and is
        // left alone.
        final RenderPriority retryPriority = RenderPriority.higherPriority(
                this.requeuePriorities.remove(coordinate),
                inFlightPriority
        );
        if (retryPriority != null) {
            setQueued(coordinate, retryPriority);
            this.queues.get(retryPriority).addFirst(coordinate);
        }
    }

    @Override
    public synchronized @Nullable RenderPriority nextBasePriority() {
        return nextPriority(BASE_PRIORITY_ORDER);
    }

    @Override
    public synchronized int discardQueued(final @NotNull RenderPriority priority) {
        final ArrayDeque<TileCoordinate> queue = this.queues.get(priority);
        int removed = 0;
        // Counts only tiles the map still assigns to this priority, so stale and duplicate entries
        // are not counted and a tile promoted elsewhere stays queued there; in-flight and requeued
        // tiles are untouched.
        for (final TileCoordinate coordinate : queue) {
            if (this.queuedPriorities.get(coordinate) == priority) {
                clearQueued(coordinate);
                removed++;
            }
        }
        queue.clear();
        return removed;
    }

    @Override
    public @NotNull RenderQueueSnapshot snapshot() {
        // Not synchronized: each count is read on its own, so the values may come from slightly
        // different moments.
        return new RenderQueueSnapshot(
                this.queuedCounts.get(RenderPriority.LIVE_ZOOM_0.ordinal()),
                this.queuedCounts.get(RenderPriority.FULL_RENDER_ZOOM_0.ordinal()),
                this.queuedCounts.get(RenderPriority.LIVE_ZOOM_PARENT.ordinal()),
                this.queuedCounts.get(RenderPriority.FULL_RENDER_ZOOM_PARENT.ordinal()),
                this.baseInFlightCount,
                this.zoomInFlightCount,
                this.requeuePriorities.size()
        );
    }

    @Override
    public synchronized int size() {
        // Queued and in-flight tiles never overlap, so each tile counts once; requeue entries
        // belong to in-flight tiles and are not added.
        return this.queuedPriorities.size() + this.inFlightPriorities.size();
    }

    @Override
    public void save() {
        // Lock order is store then queue, and the queue lock is held only to copy the state, so
        // writing the file does not block enqueue or polling.
        synchronized (this.store) {
            final long version;
            final Map<TileCoordinate, RenderPriority> allTasks;
            synchronized (this) {
                version = this.version;
                if (version == this.savedVersion) {
                    return;
                }
                allTasks = new HashMap<>(this.queuedPriorities);
                // In-flight and requeued tiles are saved too, merged with higherPriority, so
                // unfinished renders come back after a restart; a tile's zoom fixes its lane, so
                // the merge never compares across lanes.
                this.inFlightPriorities.forEach((coord, priority) -> allTasks.merge(coord, priority, RenderPriority::higherPriority));
                this.requeuePriorities.forEach((coord, priority) -> allTasks.merge(coord, priority, RenderPriority::higherPriority));
            }
            if (this.store.save(allTasks)) {
                // Only a successful write records the version, so a failed save is tried again on
                // the next call.
                this.savedVersion = version;
            }
        }
    }

    private boolean enqueue(final @NotNull TileCoordinate coordinate, final @NotNull RenderPriority priority, final boolean ahead) {
        // Zoom 0 tiles need a zoom 0 priority and other zooms a parent priority; for example zoom
        // 2 with LIVE_ZOOM_0 throws.
        if (coordinate.zoom() == 0 != priority.isZoom0()) {
            throw new IllegalArgumentException("Priority " + priority + " does not match tile zoom " + coordinate.zoom());
        }

        final RenderPriority inFlightPriority = this.inFlightPriorities.get(coordinate);
        if (inFlightPriority != null) {
            this.version++;
            this.requeuePriorities.put(coordinate, RenderPriority.higherPriority(this.requeuePriorities.get(coordinate), priority));
            return false;
        }

        final RenderPriority existingPriority = this.queuedPriorities.get(coordinate);
        if (existingPriority == null) {
            setQueued(coordinate, priority);
            if (ahead) {
                this.queues.get(priority).addFirst(coordinate);
            } else {
                this.queues.get(priority).addLast(coordinate);
            }
            // Only a newly queued tile returns true; an in-flight or already queued tile returns
            // false even when promoted.
            return true;
        }

        // An already queued tile only moves when the new priority is higher; a lower one must not demote it.
        if (priority != existingPriority && RenderPriority.higherPriority(existingPriority, priority) == priority) {
            setQueued(coordinate, priority);
            // The old deque's entry becomes stale; for example FULL_RENDER_ZOOM_0 promoted to
            // LIVE_ZOOM_0 goes to the front of the live deque.
            this.queues.get(priority).addFirst(coordinate);
        }
        return false;
    }

    private void setQueued(final @NotNull TileCoordinate coordinate, final @NotNull RenderPriority priority) {
        this.version++;
        final RenderPriority previous = this.queuedPriorities.put(coordinate, priority);
        if (previous != null) {
            this.queuedCounts.decrementAndGet(previous.ordinal());
        }
        this.queuedCounts.incrementAndGet(priority.ordinal());
    }

    private void clearQueued(final @NotNull TileCoordinate coordinate) {
        this.version++;
        final RenderPriority previous = this.queuedPriorities.remove(coordinate);
        if (previous != null) {
            this.queuedCounts.decrementAndGet(previous.ordinal());
        }
    }

    private void setInFlight(final @NotNull TileCoordinate coordinate, final @NotNull RenderPriority priority) {
        this.version++;
        final RenderPriority previous = this.inFlightPriorities.put(coordinate, priority);
        if (previous != null) {
            adjustInFlight(previous, -1);
        }
        adjustInFlight(priority, 1);
    }

    /**
     * Returns null when the tile was not in flight, which markFailed treats as no retry priority.
     */
    private @Nullable RenderPriority clearInFlight(final @NotNull TileCoordinate coordinate) {
        this.version++;
        final RenderPriority previous = this.inFlightPriorities.remove(coordinate);
        if (previous != null) {
            adjustInFlight(previous, -1);
        }
        return previous;
    }

    private void adjustInFlight(final @NotNull RenderPriority priority, final int delta) {
        if (priority.isZoom0()) {
            this.baseInFlightCount += delta;
        } else {
            this.zoomInFlightCount += delta;
        }
    }

    private @Nullable RenderQueueTask pollNext(final @NotNull List<RenderPriority> priorities) {
        for (final RenderPriority priority : priorities) {
            final ArrayDeque<TileCoordinate> queue = this.queues.get(priority);
            // Stale entries are consumed while polling, so each poll also trims the deque.
            while (!queue.isEmpty()) {
                final TileCoordinate coordinate = queue.pollFirst();
                final RenderPriority currentPriority = this.queuedPriorities.get(coordinate);
                if (currentPriority == priority) {
                    clearQueued(coordinate);
                    setInFlight(coordinate, priority);
                    return new RenderQueueTask(coordinate, priority);
                }
            }
        }
        return null;
    }

    private @Nullable RenderPriority nextPriority(final @NotNull List<RenderPriority> priorities) {
        for (final RenderPriority priority : priorities) {
            // Uses counts because a non-empty deque may hold only stale entries.
            if (this.queuedCounts.get(priority.ordinal()) > 0) {
                return priority;
            }
        }
        return null;
    }

    private synchronized void load() {
        // Stored entries pass through the public enqueue in the map's iteration order; the store's
        // checks keep out entries that would throw.
        this.store.load().forEach(this::enqueue);
    }
}
