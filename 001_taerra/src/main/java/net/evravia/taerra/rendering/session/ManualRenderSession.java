/*
 * Tracks one manual render from scan to end. updateScan reports discovery progress. activate
 * queues the planned tiles plus their ancestors up to the depth limit. Workers then move tiles
 * between the queued and in-flight sets through markDispatched, markReturned and completeTile.
 * Timings for each region are summed in adders, and the latest region's figures are kept in
 * separate fields. The four synchronized methods (activate, addIsometricCoverage, finishIfDrained,
 * cancel) each check the active flag first, so after cancel or finishIfDrained clears it no
 * further tiles are planned. snapshot and toCompletedRender turn the live state into immutable
 * records.
 */
package net.evravia.taerra.rendering.session;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.ToIntFunction;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.rendering.region.RegionRenderTiming;
import net.evravia.taerra.rendering.tile.TileHierarchy;

import org.jetbrains.annotations.NotNull;

public final class ManualRenderSession
{
    private final String mode;
    private final String worldName;
    /**
     * Gives, for each tile, the highest zoom at which it is still queued; addWithAncestors stops
     * climbing at the first tile whose zoom exceeds this.
     */
    @NotNull
    private final ToIntFunction<TileCoordinate> depth;
    /**
     * Tiles waiting for a worker; concurrent key sets let workers move tiles without taking the
     * session lock.
     */
    @NotNull
    private final Set<TileCoordinate> queuedTiles;
    /**
     * Tiles handed to a worker; each move between the two sets removes first and adds only if the
     * removal succeeded.
     */
    @NotNull
    private final Set<TileCoordinate> inFlightTiles;
    /**
     * Every tile planned in this run, completed ones included, so a tile is never queued twice; it
     * is a plain HashSet and is read or changed only inside synchronized methods.
     */
    @NotNull
    private final Set<TileCoordinate> knownTiles = new HashSet<>();
    /**
     * Raised only by completeTile, once per tile actually removed from a set.
     */
    @NotNull
    private final AtomicInteger completedTiles;
    @NotNull
    private final AtomicInteger renderedRegions;
    /**
     * These sums cover every region since activate and are divided by renderedRegions in
     * timingSnapshot.
     */
    @NotNull
    private final LongAdder totalRegionNanos;
    @NotNull
    private final LongAdder totalChunkReadNanos;
    @NotNull
    private final LongAdder totalSampleNanos;
    @NotNull
    private final LongAdder totalRenderTilesNanos;
    @NotNull
    private final LongAdder totalPersistNanos;
    /**
     * Set at construction and never reset, so elapsed time includes the scanning phase.
     */
    private final long startedAtNanos;
    private volatile boolean active;
    private volatile String phase;
    private volatile int totalRegions;
    private volatile int scannedRegions;
    private volatile int discoveredChunks;
    /**
     * Holds the discovered zoom-0 count while scanning; after activate it is the number of tiles
     * actually queued, ancestors included, and it grows with isometric coverage.
     */
    private volatile int totalTiles;
    /**
     * The value of totalTiles right after activate, used as the base of the estimate.
     */
    private volatile int topDownTiles;
    private volatile int topDownZoom0Tiles;
    /**
     * Running sum passed to addIsometricCoverage; the estimate applies only while it is above 0
     * and below topDownZoom0Tiles.
     */
    private volatile int measuredTopDownTiles;
    private volatile String lastMessage;
    private volatile long lastRegionNanos;
    private volatile long lastChunkReadNanos;
    private volatile long lastSampleNanos;
    private volatile long lastRenderTilesNanos;
    private volatile long lastPersistNanos;
    private volatile int lastChunksRead;
    private volatile int lastTilesRendered;
    /**
     * Zero means still running; elapsedMillis, finishedAtEpochMillis and toCompletedRender depend
     * on this.
     */
    private volatile long finishedAtNanos;

    public ManualRenderSession(final String mode, final String worldName, @NotNull final ToIntFunction<TileCoordinate> depth, final boolean active, final String phase)
    {
        this.mode = mode;
        this.worldName = worldName;
        this.depth = depth;
        this.active = active;
        this.phase = phase;
        this.queuedTiles = ConcurrentHashMap.newKeySet();
        this.inFlightTiles = ConcurrentHashMap.newKeySet();
        this.completedTiles = new AtomicInteger();
        this.renderedRegions = new AtomicInteger();
        this.totalRegionNanos = new LongAdder();
        this.totalChunkReadNanos = new LongAdder();
        this.totalSampleNanos = new LongAdder();
        this.totalRenderTilesNanos = new LongAdder();
        this.totalPersistNanos = new LongAdder();
        this.lastMessage = "";
        this.startedAtNanos = System.nanoTime();
        // An inactive session counts as finished at its start, so elapsedMillis reports 0 instead
        // of a growing time.
        this.finishedAtNanos = active ? 0L : this.startedAtNanos;
    }

    @NotNull
    public static ManualRenderSession idle()
    {
        // Since active is false, activate and addIsometricCoverage do nothing on this session.
        return new ManualRenderSession("none", "-", tile -> 0, false, "idle");
    }

    @NotNull
    public static ManualRenderSession scanning(final String mode, final String worldName, @NotNull final ToIntFunction<TileCoordinate> depth)
    {
        return new ManualRenderSession(mode, worldName, depth, true, "scanning");
    }

    /**
     * Gives 0 when there are no regions; 3_000_000_000 ns over 4 regions gives 750.0 ms.
     */
    private static double averageMillis(final long total, final int count)
    {
        if (count <= 0)
        {
            return 0.0D;
        }

        return nanosToMillis(total) / count;
    }

    private static double nanosToMillis(final long nanos)
    {
        return nanos / 1_000_000.0D;
    }

    private static void resetAdder(@NotNull final LongAdder adder)
    {
        adder.reset();
    }

    public long elapsedMillis()
    {
        // Measures up to now while running and up to the finish afterwards; integer division
        // truncates, so 1_999_999 ns counts as 1 ms.
        final long until = this.finishedAtNanos == 0L ? System.nanoTime() : this.finishedAtNanos;
        return Math.max(0L, (until - this.startedAtNanos) / 1_000_000L);
    }

    /**
     * Extrapolates linearly as elapsed × remaining ÷ completed: 60 000 ms for 300 of 1 200 tiles
     * gives 180 000 ms. -1 means no estimate is available (inactive, nothing completed, or the
     * total already reached).
     */
    public long estimatedRemainingMillis()
    {
        final int completed = this.completedTiles.get();
        final int total = this.estimatedTotalTiles();
        if (!this.active || completed <= 0 || total <= completed)
        {
            return -1L;
        }

        return this.elapsedMillis() * (total - completed) / completed;
    }

    /**
     * Scales the tiles added since activate by how much of the zoom-0 set has been measured. With
     * topDown 1000, zoom-0 800, measured 200 and total 1300, the 300 extra tiles become 1200,
     * giving 2200. It never returns less than the queued total.
     */
    private int estimatedTotalTiles()
    {
        final int total = this.totalTiles;
        final int topDown = this.topDownTiles;
        final int measured = this.measuredTopDownTiles;
        if (measured <= 0 || measured >= this.topDownZoom0Tiles)
        {
            return total;
        }

        // The long cast keeps the product from overflowing int before the division.
        return Math.max(total, topDown + (int) ((long) (total - topDown) * this.topDownZoom0Tiles / measured));
    }

    /**
     * True exactly when estimatedTotalTiles takes the extrapolation branch.
     */
    private boolean totalIsEstimated()
    {
        return this.measuredTopDownTiles > 0 && this.measuredTopDownTiles < this.topDownZoom0Tiles;
    }

    public long finishedAtEpochMillis()
    {
        if (this.finishedAtNanos == 0L)
        {
            return 0L;
        }

        // Turns the monotonic finish instant into wall-clock time by subtracting the time elapsed
        // since finishing from the current time.
        return System.currentTimeMillis() - (System.nanoTime() - this.finishedAtNanos) / 1_000_000L;
    }

    @NotNull
    public CompletedRender toCompletedRender()
    {
        // The current phase becomes the outcome and scannedRegions becomes the region count; the
        // elapsed and finish times are fixed only after finishIfDrained or cancel has run.
        return new CompletedRender(this.mode, this.worldName, this.phase, this.completedTiles.get(), this.scannedRegions, this.discoveredChunks, this.elapsedMillis(), this.finishedAtEpochMillis());
    }

    public boolean isActive()
    {
        return this.active;
    }

    public boolean matches(final String worldName)
    {
        return this.worldName.equals(worldName);
    }

    /**
     * Runs without the lock and writes each volatile field separately; the totalTiles set here is
     * replaced when activate plans the render.
     */
    public void updateScan(final int totalRegions, final int scannedRegions, final int discoveredChunks, final int discoveredTiles)
    {
        this.phase = "scanning";
        this.totalRegions = totalRegions;
        this.scannedRegions = scannedRegions;
        this.discoveredChunks = discoveredChunks;
        this.totalTiles = discoveredTiles;
        this.lastMessage = "Discovered " + discoveredTiles + " zoom-0 tiles from " + discoveredChunks + " chunks";
    }

    public synchronized boolean activate(final int totalRegions, final int discoveredChunks, @NotNull final List<TileCoordinate> tiles, final String plannedMessage)
    {
        // A session canceled during scanning stays canceled instead of starting to render.
        if (!this.active)
        {
            return false;
        }

        this.phase = "rendering";
        this.totalRegions = totalRegions;
        this.scannedRegions = totalRegions;
        this.discoveredChunks = discoveredChunks;
        this.completedTiles.set(0);
        this.renderedRegions.set(0);
        this.lastRegionNanos = 0L;
        this.lastChunkReadNanos = 0L;
        this.lastSampleNanos = 0L;
        this.lastRenderTilesNanos = 0L;
        this.lastPersistNanos = 0L;
        this.lastChunksRead = 0;
        this.lastTilesRendered = 0;
        resetAdder(this.totalRegionNanos);
        resetAdder(this.totalChunkReadNanos);
        resetAdder(this.totalSampleNanos);
        resetAdder(this.totalRenderTilesNanos);
        resetAdder(this.totalPersistNanos);
        this.queuedTiles.clear();
        this.inFlightTiles.clear();
        this.knownTiles.clear();
        // Rebuilt by addWithAncestors, which counts each queued tile once. Two planned tiles that
        // share a parent, whose own parent is beyond the depth limit, queue 3 tiles.
        this.totalTiles = 0;
        tiles.forEach(this::addWithAncestors);
        this.topDownTiles = this.totalTiles;
        this.topDownZoom0Tiles = tiles.size();
        this.lastMessage = plannedMessage;
        return true;
    }

    public void recordRegionTiming(@NotNull final RegionRenderTiming timing, final long persistNanos)
    {
        this.renderedRegions.incrementAndGet();
        // The region total includes persist time, so the average region time covers saving too.
        this.totalRegionNanos.add(timing.totalNanos() + persistNanos);
        this.totalChunkReadNanos.add(timing.chunkReadNanos());
        this.totalSampleNanos.add(timing.sampleNanos());
        this.totalRenderTilesNanos.add(timing.renderTilesNanos());
        this.totalPersistNanos.add(persistNanos);
        this.lastRegionNanos = timing.totalNanos() + persistNanos;
        this.lastChunkReadNanos = timing.chunkReadNanos();
        this.lastSampleNanos = timing.sampleNanos();
        this.lastRenderTilesNanos = timing.renderTilesNanos();
        this.lastPersistNanos = persistNanos;
        this.lastChunksRead = timing.chunksRead();
        this.lastTilesRendered = timing.tilesRendered();
    }

    public void markDispatched(final TileCoordinate coord)
    {
        // Only a queued tile becomes in flight, so a tile cleared by cancel or already completed
        // is not brought back.
        if (this.queuedTiles.remove(coord))
        {
            this.inFlightTiles.add(coord);
        }
    }

    public void markReturned(final TileCoordinate coord)
    {
        // Requeues only a tile that is still in flight; any other coordinate is ignored.
        if (this.inFlightTiles.remove(coord))
        {
            this.queuedTiles.add(coord);
        }
    }

    public void completeTile(@NotNull final TileCoordinate coord)
    {
        // A completion that arrives while a child is still owned is dropped, and the tile stays in
        // its set until completeTile is called again for it.
        if (coord.zoom() > 0 && Arrays.stream(TileHierarchy.childrenOf(coord)).anyMatch(this::owns))
        {
            // some child tile is still pending, so this tile is not done yet
            return;
        }

        // The counter rises only when a removal succeeds, so repeated completions of one tile
        // count once.
        if (this.inFlightTiles.remove(coord) || this.queuedTiles.remove(coord))
        {
            this.completedTiles.incrementAndGet();
        }
    }

    public boolean isDrained()
    {
        // A check without the lock; finishIfDrained repeats it under the lock together with the
        // active check.
        return this.completedTiles.get() >= this.totalTiles && this.queuedTiles.isEmpty() && this.inFlightTiles.isEmpty();
    }

    public synchronized boolean finishIfDrained()
    {
        // Sharing the lock with cancel means a run ends either completed or canceled, and only the
        // call that makes the change returns true.
        if (this.active && this.isDrained())
        {
            this.phase = "completed";
            this.finishedAtNanos = System.nanoTime();
            this.active = false;
            this.lastMessage = this.mode + " completed";
            this.knownTiles.clear();
            return true;
        }

        return false;
    }

    public boolean owns(final TileCoordinate coord)
    {
        return this.inFlightTiles.contains(coord) || this.queuedTiles.contains(coord);
    }

    @NotNull
    public synchronized List<TileCoordinate> addIsometricCoverage(final int measuredTopDown, @NotNull final Collection<TileCoordinate> isometric)
    {
        if (!this.active)
        {
            return List.of();
        }

        // The filter has side effects: toList plans every element with its ancestors, and only the
        // tiles unknown beforehand are kept.
        @NotNull final List<TileCoordinate> fresh = isometric.stream().filter(this::addWithAncestors).toList();
        // Adds to the zoom-0 count the estimate extrapolates from.
        this.measuredTopDownTiles += measuredTopDown;
        return fresh;
    }

    private boolean addWithAncestors(@NotNull final TileCoordinate tile)
    {
        final boolean fresh = !this.knownTiles.contains(tile);
        // The loop stops at the first tile beyond its depth limit or already known, because a
        // known tile's ancestors were planned along with it.
        for (@NotNull TileCoordinate current = tile; current.zoom() <= this.depth.applyAsInt(current) && this.knownTiles.add(current); current = TileHierarchy.parentOf(current))
        {
            this.queuedTiles.add(current);
            this.totalTiles++;
        }

        // Reports only whether the starting tile was unknown before the call.
        return fresh;
    }

    public synchronized boolean cancel(final String reason)
    {
        if (!this.active)
        {
            return false;
        }

        this.active = false;
        this.phase = "canceled";
        this.finishedAtNanos = System.nanoTime();
        this.lastMessage = reason;
        // Once the sets are empty, markDispatched finds nothing to move; counters and timings
        // stay, so snapshot still shows the progress made before canceling.
        this.queuedTiles.clear();
        this.inFlightTiles.clear();
        this.knownTiles.clear();
        return true;
    }

    public void setLastMessage(final String lastMessage)
    {
        this.lastMessage = lastMessage;
    }

    @NotNull
    public ManualRenderSessionSnapshot snapshot()
    {
        // Reads each field separately without the lock; totalTiles here is the estimated total,
        // not the queued count.
        return new ManualRenderSessionSnapshot(
                this.mode,
                this.active,
                this.worldName,
                this.phase,
                this.totalRegions,
                this.scannedRegions,
                this.discoveredChunks,
                this.estimatedTotalTiles(),
                this.totalIsEstimated(),
                this.queuedTiles.size(),
                this.inFlightTiles.size(),
                this.completedTiles.get(),
                this.lastMessage,
                this.timingSnapshot(),
                this.elapsedMillis(),
                this.estimatedRemainingMillis()
        );
    }

    @NotNull
    private ManualRenderTimingSnapshot timingSnapshot()
    {
        // Averages divide by renderedRegions and are 0 before any region is recorded.
        final int regionCount = this.renderedRegions.get();
        return new ManualRenderTimingSnapshot(
                regionCount,
                averageMillis(this.totalRegionNanos.sum(), regionCount),
                averageMillis(this.totalChunkReadNanos.sum(), regionCount),
                averageMillis(this.totalSampleNanos.sum(), regionCount),
                averageMillis(this.totalRenderTilesNanos.sum(), regionCount),
                averageMillis(this.totalPersistNanos.sum(), regionCount),
                nanosToMillis(this.lastRegionNanos),
                nanosToMillis(this.lastChunkReadNanos),
                nanosToMillis(this.lastSampleNanos),
                nanosToMillis(this.lastRenderTilesNanos),
                nanosToMillis(this.lastPersistNanos),
                this.lastChunksRead,
                this.lastTilesRendered
        );
    }
}
