/*
 * Runs the map tile render pipeline: one scheduler thread drains the render queue every 20 ms and
 * hands zoom 0 batches and zoom-parent tasks to two fixed worker pools, and each pool takes the
 * other's kind of work when its own kind is empty. A base batch renders zoom 0 tiles, either
 * top-down from cached chunk columns or isometric through the iso service, then persists them and
 * deletes requested tiles that came back empty. Non-live top-down batches also build the upper
 * zoom levels in memory. A zoom task rebuilds one parent from four cached children. Every finished
 * tile is marked clean, reported to the manual render coordinator and has its parent queued, so
 * changes climb the pyramid up to the depth kept in PyramidDepths. In-flight counters gate
 * dispatch, a shared failure map limits retries, and the stopping flag turns errors during
 * shutdown into queue returns.
 */
package net.evravia.taerra.rendering.pipeline;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.MapView;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.iso.IsoTileService;
import net.evravia.taerra.rendering.queue.RenderPriority;
import net.evravia.taerra.rendering.queue.RenderQueue;
import net.evravia.taerra.rendering.queue.RenderQueueTask;
import net.evravia.taerra.rendering.region.RegionRenderTiming;
import net.evravia.taerra.rendering.region.RegionScanProgress;
import net.evravia.taerra.rendering.region.RegionScanResult;
import net.evravia.taerra.rendering.sample.CachedChunkColumnsSource;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;
import net.evravia.taerra.rendering.session.CompletedRender;
import net.evravia.taerra.rendering.session.ManualRenderSession;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;
import net.evravia.taerra.rendering.session.RenderHistory;
import net.evravia.taerra.rendering.source.RegionFileChunkSourceProvider;
import net.evravia.taerra.rendering.tile.PickBuffer;
import net.evravia.taerra.rendering.tile.PyramidDepths;
import net.evravia.taerra.rendering.tile.RenderedTile;
import net.evravia.taerra.rendering.tile.TileHierarchy;
import net.evravia.taerra.rendering.topdown.TopDownTileRenderer;
import net.evravia.taerra.storage.TileCache;
import net.evravia.taerra.storage.TileStorage;
import net.evravia.taerra.util.ImageUtils;
import net.evravia.taerra.util.Throwables;
import net.evravia.taerra.web.socket.TileUpdateBroadcaster;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State is touched by the scheduler thread and by every worker thread at once, so it is held in
 * atomics, LongAdders, a concurrent map and volatile fields, and setThreads is synchronized.
 */
public final class TileGeneratorServiceImpl implements TileGeneratorService {
    /**
     * The dispatch pass repeats with a fixed delay, so a slow pass pushes the next one back
     * instead of overlapping it; finished work also asks for an extra pass through dispatchSoon.
     */
    private static final long DISPATCH_INTERVAL_MS = 20L;
    /**
     * batchSizeFor picks the limit from the priority at the head of the base queue: at most 16
     * tiles for live priorities and at most 64 for region priorities.
     */
    private static final int LIVE_BATCH_SIZE = 16;
    private static final int REGION_BATCH_SIZE = 64;
    /**
     * Subtracted from the render's start time to form the stale cutoff, so a tile must be at least
     * 2 s older than the start of the render before a sweep removes it.
     */
    private static final long STALE_TILE_MARGIN_MILLIS = 2_000L;
    /**
     * failures.merge yields 1 and then 2 on the first two failures, both below 3, so the tile is
     * requeued; the third failure yields 3 and the tile is given up.
     */
    private static final int RENDER_ATTEMPTS = 3;

    private final @NotNull Plugin plugin;
    private final @NotNull TopDownTileRenderer topDownRenderer;
    private final @NotNull ChunkColumnsCache columnsCache;
    private final @NotNull IsoTileService isoTileService;
    private final @NotNull TileCache cache;
    private final @NotNull TileStorage storage;
    private final @NotNull RenderQueue renderQueue;
    private final @NotNull TileUpdateBroadcaster tileUpdateBroadcaster;

    /**
     * The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor, and resize
     * needs the concrete type to change the pool sizes in place.
     */
    private final @NotNull ThreadPoolExecutor baseExecutorService;
    private final @NotNull ThreadPoolExecutor zoomExecutorService;
    private final @NotNull ScheduledExecutorService scheduler;
    /**
     * running gates every dispatch pass; stopping tells workers that an exception came from the
     * shutdown interrupt, so their tiles are handed back to the queue and pyramid building stops
     * early.
     */
    private final @NotNull AtomicBoolean running = new AtomicBoolean(false);
    private final @NotNull AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Incremented on the scheduler thread before a task is submitted and decremented by the worker
     * in a finally block; dispatch compares them with the thread counts so each pool gets at most
     * one task per worker.
     */
    private final @NotNull AtomicInteger baseInFlight = new AtomicInteger();
    private final @NotNull AtomicInteger zoomInFlight = new AtomicInteger();

    /**
     * Tile counts and summed durations that feed the averages and throughput in statusSnapshot.
     */
    private final @NotNull LongAdder completedZoom0Tiles = new LongAdder();
    private final @NotNull LongAdder completedZoomTiles = new LongAdder();
    private final @NotNull LongAdder totalZoom0Nanos = new LongAdder();
    private final @NotNull LongAdder totalZoomNanos = new LongAdder();
    private final @NotNull LiveRenderRecorder liveRecorder = new LiveRenderRecorder();
    /**
     * Consecutive failed attempts per tile. Entries are removed when a batch containing the tile
     * succeeds or when the tile is given up.
     */
    private final @NotNull Map<TileCoordinate, Integer> failures = new ConcurrentHashMap<>();
    private final @NotNull ManualRenderCoordinator manualRenders;
    /**
     * Pyramid depth per layer, measured on demand from the tiles that storage lists at each zoom
     * level.
     */
    private final @NotNull PyramidDepths depths;

    /**
     * Volatile because setThreads writes them while the scheduler thread reads them in
     * dispatchWork.
     */
    private volatile int baseThreads;
    private volatile int zoomThreads;
    /**
     * Set by start and used as the base of the tiles-per-second figure.
     */
    private volatile long startTimeMillis;

    public TileGeneratorServiceImpl(final @NotNull Plugin plugin,
                                    final @NotNull TopDownTileRenderer topDownRenderer,
                                    final @NotNull ChunkColumnsCache columnsCache,
                                    final @NotNull IsoTileService isoTileService,
                                    final @NotNull TileCache cache,
                                    final @NotNull TileStorage storage,
                                    final @NotNull RenderQueue renderQueue,
                                    final @NotNull TileUpdateBroadcaster tileUpdateBroadcaster,
                                    final int threadCount) {
        this.plugin = plugin;
        this.topDownRenderer = topDownRenderer;
        this.columnsCache = columnsCache;
        this.isoTileService = isoTileService;
        this.cache = cache;
        this.storage = storage;
        this.renderQueue = renderQueue;
        this.tileUpdateBroadcaster = tileUpdateBroadcaster;
        // PyramidDepths lists stored tiles through storage::tilesAt, and the coordinator reads
        // depths through this::depth, so both share the same depth cache.
        this.depths = new PyramidDepths(storage::tilesAt);
        this.manualRenders = new ManualRenderCoordinator(renderQueue, isoTileService, this::depth);

        // Splits the configured thread count between the base pool and the zoom pool.
        final @NotNull RenderWorkerAllocation workerAllocation = RenderWorkerAllocation.fromConfiguredThreads(threadCount);
        this.baseThreads = workerAllocation.baseThreads();
        this.zoomThreads = workerAllocation.zoomThreads();
        // Daemon threads do not keep the JVM alive if shutdown is never called.
        this.baseExecutorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.baseThreads,
                Thread.ofPlatform().name("Taerra-Base-Renderer").daemon().factory()
        );
        this.zoomExecutorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.zoomThreads,
                Thread.ofPlatform().name("Taerra-Zoom-Renderer").daemon().factory()
        );
        // Single-threaded, so every dispatch pass, periodic or from dispatchSoon, runs on this one
        // thread and the dispatch loops never run concurrently with each other.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("Taerra-Scheduler").daemon().factory()
        );
    }

    private static int batchSizeFor(final @NotNull RenderPriority priority) {
        return priority.isLive() ? LIVE_BATCH_SIZE : REGION_BATCH_SIZE;
    }

    /**
     * children are ordered by TileHierarchy.childIndex. Callers pass at least one non-null entry,
     * but the other entries may be null.
     */
    private static @NotNull BufferedImage combine(final @NotNull BufferedImage[] children, final @NotNull MapView view) {
        return ImageUtils.combineTiles(children[0], children[1], children[2], children[3], view.zoomedTilePixels());
    }

    @Override
    public void start() {
        // A second call while running returns early, so the periodic dispatch is scheduled only
        // once.
        if (this.running.get()) return;

        this.running.set(true);
        // Cleared here so failures after a restart count as real failures again.
        this.stopping.set(false);
        this.startTimeMillis = System.currentTimeMillis();

        // An initial delay of 0 makes the first dispatch pass run at once.
        scheduler.scheduleWithFixedDelay(this::dispatchSafely,
                0,
                DISPATCH_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
        plugin.getLogger().info("Rendering with " + this.baseThreads + " base and " + this.zoomThreads + " zoom workers");
    }

    @Override
    public void shutdown() {
        // stopping is set before the workers are interrupted, so an exception caused by the
        // interrupt is seen with stopping already true and the tiles go back to the queue instead
        // of counting as failures.
        this.stopping.set(true);
        this.running.set(false);
        // The scheduler is stopped first so that no new work is handed out while the worker pools
        // are shutting down.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) scheduler.shutdownNow();
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
        // shutdownNow interrupts the running workers and drops tasks that were still waiting in
        // the pool queues.
        baseExecutorService.shutdownNow();
        zoomExecutorService.shutdownNow();
        try {
            // The || short-circuits, so the zoom pool is awaited only after the base pool has
            // terminated; the warning covers either pool timing out.
            if (!baseExecutorService.awaitTermination(5, TimeUnit.SECONDS)
                    || !zoomExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Render workers did not stop in time");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public @Nullable ManualRenderSession tryBeginManualRender(final @NotNull String mode, final @NotNull String worldName) {
        return this.manualRenders.tryBegin(mode, worldName);
    }

    @Override
    public void updateManualRenderScanProgress(final @NotNull ManualRenderSession session, final @NotNull RegionScanProgress progress) {
        this.manualRenders.updateScanProgress(session, progress);
    }

    @Override
    public int submitManualRender(final @NotNull ManualRenderSession session,
                                  final @NotNull RegionScanResult result,
                                  final @NotNull String plannedMessage) {
        return this.manualRenders.submit(session, result, plannedMessage);
    }

    @Override
    public int cancelManualRender(final @NotNull ManualRenderSession session, final @NotNull String reason) {
        return this.manualRenders.cancel(session, reason);
    }

    @Override
    public int cancelManualRender(final @NotNull String reason) {
        return this.manualRenders.cancel(reason);
    }

    @Override
    public @NotNull LiveRenderTiming liveTiming() {
        return this.liveRecorder.snapshot();
    }

    @Override
    public @NotNull RenderHistory renderHistory() {
        return this.manualRenders.history();
    }

    @Override
    public @NotNull RenderStatusSnapshot statusSnapshot() {
        // Clamped to at least 1 ms so the throughput division never divides by zero. For example,
        // 500 tiles over 2000 ms gives 250 tiles per second.
        final long elapsedMillis = Math.max(1L, System.currentTimeMillis() - this.startTimeMillis);
        final long zoom0Tiles = this.completedZoom0Tiles.sum();
        final long zoomTiles = this.completedZoomTiles.sum();
        // totalZoom0Nanos gets one wall-clock duration per batch, so this is batch time spread
        // over its tiles. For example, 3,000,000,000 ns over 1000 tiles gives 3.0 ms.
        final double averageZoom0Millis = zoom0Tiles == 0L ? 0.0D : this.totalZoom0Nanos.sum() / 1_000_000.0 / zoom0Tiles;
        final double averageZoomMillis = zoomTiles == 0L ? 0.0D : this.totalZoomNanos.sum() / 1_000_000.0 / zoomTiles;
        final double totalTilesPerSecond = (zoom0Tiles + zoomTiles) * 1_000.0 / elapsedMillis;
        // Taken once so that the session fields and its timing come from the same snapshot.
        final @NotNull ManualRenderSessionSnapshot sessionSnapshot = this.manualRenders.snapshot();
        return new RenderStatusSnapshot(
                this.running.get(),
                this.baseThreads,
                this.zoomThreads,
                this.baseInFlight.get(),
                this.zoomInFlight.get(),
                this.renderQueue.snapshot(),
                zoom0Tiles,
                zoomTiles,
                averageZoom0Millis,
                averageZoomMillis,
                totalTilesPerSecond,
                sessionSnapshot,
                sessionSnapshot.timing()
        );
    }

    @Override
    public int pyramidDepth(final @NotNull TileCoordinate layer) {
        return this.depth(layer);
    }

    @Override
    public int @Nullable [] renderedArea(final @NotNull String worldName) {
        // Asking for the top-down layer's depth first makes sure that layer has been measured, so
        // depths.area has data for the world.
        this.depth(TileCoordinate.topDown(worldName, 0, 0, 0));
        return this.depths.area(worldName);
    }

    /**
     * Throwable is caught because a periodic task that throws is cancelled by the
     * ScheduledExecutorService, which would stop all later dispatching.
     */
    private void dispatchSafely() {
        if (!this.running.get()) return;
        try {
            dispatchWork();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.WARNING, "Failed to dispatch render work: " + Throwables.describe(e), e);
        }
    }

    /**
     * Runs one extra pass right away on the scheduler thread. It is rejected once the scheduler
     * has been shut down.
     */
    private void dispatchSoon() {
        try {
            this.scheduler.execute(this::dispatchSafely);
        } catch (RejectedExecutionException ignored) {
            // shutting down
        }
    }

    /**
     * The base pool prefers zoom 0 batches and falls back to zoom tasks, while the zoom pool does
     * the reverse. Each loop ends when its pool is full or both sources are empty. For example,
     * with 3 base threads and 1 in flight, at most two more tasks go to the base pool.
     */
    private void dispatchWork() {
        while (this.running.get() && this.baseInFlight.get() < this.baseThreads) {
            if (!dispatchBaseBatch(this.baseExecutorService, this.baseInFlight) && !dispatchZoomTask(this.baseExecutorService, this.baseInFlight)) {
                break;
            }
        }
        while (this.running.get() && this.zoomInFlight.get() < this.zoomThreads) {
            if (!dispatchZoomTask(this.zoomExecutorService, this.zoomInFlight) && !dispatchBaseBatch(this.zoomExecutorService, this.zoomInFlight)) {
                break;
            }
        }
    }

    /**
     * The slot is taken before execute so the next loop check already counts this task. The worker
     * gives the slot back when it finishes.
     */
    private boolean dispatchZoomTask(final @NotNull ExecutorService executor, final @NotNull AtomicInteger slotCounter) {
        final @Nullable RenderQueueTask task = this.renderQueue.pollNextZoomTask();
        if (task == null) return false;
        slotCounter.incrementAndGet();
        executor.execute(() -> processZoomTask(task, slotCounter));
        return true;
    }

    /**
     * The head priority is peeked only to choose the batch size. The poll can still return an
     * empty list, and then no slot is taken.
     */
    private boolean dispatchBaseBatch(final @NotNull ExecutorService executor, final @NotNull AtomicInteger slotCounter) {
        final @Nullable RenderPriority next = this.renderQueue.nextBasePriority();
        if (next == null) return false;
        final @NotNull List<RenderQueueTask> batch = this.renderQueue.pollNextBaseBatch(batchSizeFor(next));
        if (batch.isEmpty()) return false;
        slotCounter.incrementAndGet();
        executor.execute(() -> processBaseBatch(batch, slotCounter));
        return true;
    }

    /**
     * Only non-empty batches are dispatched, so getFirst is safe. The whole batch is treated as
     * sharing the first task's world, view and priority.
     */
    private void processBaseBatch(final @NotNull List<RenderQueueTask> tasks, final @NotNull AtomicInteger slotCounter) {
        final long startedAt = System.nanoTime();
        // The coordinator's cancel count is read before rendering and handed to
        // queueIsometricCoverage together with this batch's results.
        final int cancels = this.manualRenders.cancels();
        final @NotNull RenderPriority priority = tasks.getFirst().priority();
        final @NotNull List<TileCoordinate> tileCoordinates = tasks.stream().map(RenderQueueTask::coordinate).toList();
        try {
            final @Nullable World world = WorldKeys.resolve(tasks.getFirst().coordinate().world());
            // For a world that cannot be resolved, the world is marked incomplete and the tiles
            // are finished without rendering, so they leave the queue and their parents are still
            // queued.
            if (world == null) {
                plugin.getLogger().warning("Skipping tiles of unloaded world " + tasks.getFirst().coordinate().world());
                this.manualRenders.markIncomplete(tasks.getFirst().coordinate().world());
                finishTiles(tileCoordinates, priority);
                return;
            }
            this.manualRenders.markDispatched(tileCoordinates);

            long chunkReadNanos = 0L;
            long sampleNanos = 0L;
            long renderTilesNanos = 0L;
            int chunksRead = 0;
            final long refreshStartedAt = System.nanoTime();
            // Changed chunk columns are refreshed before any source is built. The number of
            // refreshed chunks is added to the chunk count of live batches.
            final int refreshedChunks = this.columnsCache.refreshChanged(world);
            final long refreshNanos = System.nanoTime() - refreshStartedAt;
            final @NotNull List<RenderedTile> renderedTiles;
            // Isometric batches record only their total render time. They get no chunk-read or
            // sampling figures and no live timing entry.
            if (tileCoordinates.getFirst().view() == MapView.ISOMETRIC) {
                final long renderStartedAt = System.nanoTime();
                renderedTiles = isoTileService.renderBatch(world, tileCoordinates);
                renderTilesNanos = System.nanoTime() - renderStartedAt;
            } else {
                // The provider is closed when this block ends, after its read statistics have been
                // taken and before the tiles are persisted.
                try (final @NotNull RegionFileChunkSourceProvider provider = new RegionFileChunkSourceProvider(world)) {
                    final @NotNull CachedChunkColumnsSource source = this.columnsCache.sourceFor(world, provider);
                    final long renderStartedAt = System.nanoTime();
                    renderedTiles = this.topDownRenderer.renderBatch(source, tileCoordinates);
                    final long batchNanos = System.nanoTime() - renderStartedAt;
                    sampleNanos = source.sampleNanos();
                    // Sampling time is taken out of the render time and the result is clamped at
                    // zero. For example, a 50 ms batch with 30 ms of sampling records 20 ms.
                    renderTilesNanos = Math.max(0L, batchNanos - sampleNanos);
                    chunkReadNanos = provider.chunkReadNanos();
                    chunksRead = provider.chunksRead();
                    this.manualRenders.queueIsometricCoverage(world,
                            tileCoordinates,
                            renderedTiles,
                            source,
                            priority,
                            cancels
                    );
                }
                // Live timing is recorded only for top-down batches.
                if (priority.isLive()) {
                    this.liveRecorder.recordBatch(chunkReadNanos,
                            refreshNanos,
                            sampleNanos,
                            renderTilesNanos,
                            chunksRead + refreshedChunks
                    );
                }
            }

            final long persistStartedAt = System.nanoTime();
            // A pick buffer is stored next to each tile. Its failures are only logged, so they
            // never fail the batch.
            for (final @NotNull RenderedTile renderedTile : renderedTiles) {
                persistTile(renderedTile.coordinate(), renderedTile.image());
                persistPick(renderedTile);
                this.completedZoom0Tiles.increment();
            }
            // an empty rendering is a valid result and removes the old tile
            final @NotNull Set<TileCoordinate> produced = renderedTiles.stream()
                    .map(RenderedTile::coordinate)
                    .collect(Collectors.toSet());
            // A requested tile with no rendering loses its stored file. When a file was actually
            // deleted, the top of the pyramid may have changed, so its depth is checked.
            for (final @NotNull TileCoordinate coordinate : tileCoordinates) {
                if (!produced.contains(coordinate) && deleteStoredTile(coordinate)) pyramidChanged(coordinate);
            }
            // Live and isometric batches queue each parent on its own at the priority's parent
            // priority. Non-live top-down batches build the pyramid themselves below.
            if (priority.isLive() || tileCoordinates.getFirst().view() == MapView.ISOMETRIC) finishTiles(tileCoordinates, priority);
            else {
                // All tiles are marked clean and recorded before any parent is queued.
                for (final @NotNull TileCoordinate coordinate : tileCoordinates) {
                    this.renderQueue.markClean(coordinate);
                    recordTileCompletion(coordinate);
                }
                // Tiles that rendered empty are not in the built pyramid, so their parents are
                // queued to be rebuilt without them.
                for (final @NotNull TileCoordinate coordinate : tileCoordinates) {
                    if (!produced.contains(coordinate)) {
                        enqueueParentTile(coordinate, RenderPriority.FULL_RENDER_ZOOM_PARENT);
                    }
                }
                // Only the highest level built in memory still needs parents; zoom tasks carry the
                // update further up.
                for (final @NotNull TileCoordinate highestTile : persistZoomPyramid(renderedTiles)) {
                    enqueueParentTile(highestTile, RenderPriority.FULL_RENDER_ZOOM_PARENT);
                }
            }
            final long persistNanos = System.nanoTime() - persistStartedAt;
            if (priority.isLive()) this.liveRecorder.recordPersist(persistNanos, renderedTiles.size());
            else this.manualRenders.recordRegionTiming(
                    new RegionRenderTiming(
                            chunkReadNanos,
                            sampleNanos,
                            renderTilesNanos,
                            System.nanoTime() - startedAt,
                            chunksRead,
                            renderedTiles.size()
                    ),
                    persistNanos
            );
            // One wall-clock duration is added per batch, covering render, persist and pyramid
            // building.
            this.totalZoom0Nanos.add(System.nanoTime() - startedAt);
            // A successful batch resets the failure count of its tiles. The isEmpty check skips
            // the loop when nothing has failed.
            if (!this.failures.isEmpty()) tileCoordinates.forEach(this.failures::remove);
        } catch (Throwable e) {
            // During shutdown the tiles are handed back to the queue through markFailed and
            // markReturned, and no attempt is counted.
            if (this.stopping.get()) {
                this.manualRenders.markReturned(tileCoordinates);
                tileCoordinates.forEach(this.renderQueue::markFailed);
                return;
            }
            final @NotNull List<TileCoordinate> retried = new ArrayList<>();
            final @NotNull List<TileCoordinate> failed = new ArrayList<>();
            // Each tile's count is raised by one. Tiles still below 3 are retried, and the others
            // are given up.
            for (final @NotNull TileCoordinate tile : tileCoordinates) {
                (this.failures.merge(tile, 1, Integer::sum) < RENDER_ATTEMPTS ? retried : failed).add(tile);
            }
            this.manualRenders.markReturned(retried);
            retried.forEach(this.renderQueue::markFailed);
            // When every tile is retried, nothing more happens here, though the finally block
            // still releases the slot.
            if (failed.isEmpty()) return;
            failed.forEach(this.failures::remove);
            plugin.getLogger().log(Level.WARNING, "Failed to render tile batch starting at " + failed.getFirst() + " after "
                    + RENDER_ATTEMPTS + " attempts: " + Throwables.describe(e), e);
            // Only the first failed tile's world is marked, which is enough because a batch shares
            // one world.
            this.manualRenders.markIncomplete(failed.getFirst().world());
            // Given-up tiles are finished like rendered ones, so they leave the queue and their
            // parents are queued.
            finishTiles(failed, priority);
        } finally {
            // The slot is released on every path and a dispatch pass is requested, so the freed
            // worker is refilled without waiting for the next interval.
            slotCounter.decrementAndGet();
            dispatchSoon();
        }
    }

    /**
     * Builds zoom levels from the fresh zoom 0 images and fills missing quadrants from the tile
     * cache. It returns the coordinates of the highest level it built, whose parents the caller
     * queues. Exceptions from persistTile reach the catch in processBaseBatch.
     */
    private @NotNull List<TileCoordinate> persistZoomPyramid(final @NotNull List<RenderedTile> zoom0Tiles) throws Exception {
        final long zoomStartedAt = System.nanoTime();
        @NotNull Map<TileCoordinate, BufferedImage> currentLevel = new HashMap<>();
        for (final @NotNull RenderedTile renderedTile : zoom0Tiles) currentLevel.put(renderedTile.coordinate(), renderedTile.image());
        // Until a level is built here, the zoom 0 tiles are the highest, so their parents are queued.
        @NotNull List<TileCoordinate> highestLevel = zoom0Tiles.stream().map(RenderedTile::coordinate).toList();
        // An empty batch gives depth 0, so the loop is skipped and an empty list is returned.
        int depth = zoom0Tiles.isEmpty() ? 0 : depth(zoom0Tiles.getFirst().coordinate());
        int built = 0;
        // For example, with depth 4 the loop builds zooms 1, 2 and 3. It stops early when a level
        // produced nothing or shutdown began.
        for (int targetZoom = 1; targetZoom < depth && !currentLevel.isEmpty() && !this.stopping.get(); targetZoom++) {
            final @NotNull Map<TileCoordinate, BufferedImage[]> groupedChildren = new HashMap<>();
            for (final Map.@NotNull Entry<TileCoordinate, BufferedImage> entry : currentLevel.entrySet()) {
                final @NotNull TileCoordinate child = entry.getKey();
                final @NotNull TileCoordinate parent = TileHierarchy.parentOf(child);
                // Children are grouped by parent into four slots, one per child index.
                final BufferedImage[] children = groupedChildren.computeIfAbsent(parent, key -> new BufferedImage[4]);
                children[TileHierarchy.childIndex(child)] = entry.getValue();
            }
            final Map<TileCoordinate, BufferedImage> nextLevel = new HashMap<>(groupedChildren.size());
            final @NotNull List<TileCoordinate> nextLevelCoordinates = new ArrayList<>(groupedChildren.size());
            for (final Map.@NotNull Entry<TileCoordinate, BufferedImage[]> entry : groupedChildren.entrySet()) {
                final @NotNull TileCoordinate parent = entry.getKey();
                // Only parents that this call manages to claim in the render queue are built. An
                // unclaimed parent is skipped, and its branch goes no higher in this pass.
                if (!this.renderQueue.claim(parent, RenderPriority.FULL_RENDER_ZOOM_PARENT)) continue;
                try {
                    final BufferedImage[] children = entry.getValue();
                    final TileCoordinate[] childCoordinates = TileHierarchy.childrenOf(parent);
                    boolean anyPresent = false;
                    for (int childIndex = 0; childIndex < children.length; childIndex++) {
                        if (children[childIndex] == null) {
                            // Quadrants that are not in this batch come from the cache. They stay
                            // null if the cache has nothing for them.
                            children[childIndex] = this.cache.get(childCoordinates[childIndex]).orElse(null);
                        }
                        if (children[childIndex] != null) anyPresent = true;
                    }
                    // The continue still runs the finally block, so the claim is released.
                    if (!anyPresent) continue;
                    final @NotNull BufferedImage image = combine(children, parent.view());
                    persistTile(parent, image);
                    recordTileCompletion(parent);
                    nextLevel.put(parent, image);
                    nextLevelCoordinates.add(parent);
                    this.completedZoomTiles.increment();
                    built++;
                } finally {
                    // Releases the claim on every path, including exceptions and skipped parents.
                    this.renderQueue.markClean(parent);
                }
            }
            currentLevel = nextLevel;
            // If a level builds nothing, this list becomes empty and the caller queues no parents.
            highestLevel = nextLevelCoordinates;
        }
        // Zoom time is recorded only when at least one parent was built, matching the count used
        // for the average.
        if (built > 0) this.totalZoomNanos.add(System.nanoTime() - zoomStartedAt);
        return highestLevel;
    }

    /**
     * Rebuilds one zoomed-out tile from its four children in the cache. There is no retry: an
     * error is logged and the tile is finished anyway.
     */
    private void processZoomTask(final @NotNull RenderQueueTask task, final @NotNull AtomicInteger slotCounter) {
        final long startedAt = System.nanoTime();
        final @NotNull TileCoordinate coord = task.coordinate();
        final TileCoordinate[] childCoordinates = TileHierarchy.childrenOf(coord);
        try {
            final BufferedImage[] childTiles = new BufferedImage[4];
            boolean anyPresent = false;
            for (int i = 0; i < 4; i++) {
                childTiles[i] = this.cache.get(childCoordinates[i]).orElse(null);
                anyPresent |= childTiles[i] != null;
            }
            // A parent with no children, or one above the current depth, loses its stored file. A
            // real deletion may shrink the pyramid.
            if (!anyPresent || coord.zoom() > depth(coord)) {
                if (deleteStoredTile(coord)) pyramidChanged(coord);
            } else {
                persistTile(coord, combine(childTiles, coord.view()));
                this.completedZoomTiles.increment();
                this.totalZoomNanos.add(System.nanoTime() - startedAt);
            }
        } catch (Throwable e) {
            // During shutdown the tile is handed back to the queue. The return skips finishTiles
            // and dispatchSoon, while the finally block still frees the slot.
            if (this.stopping.get()) {
                this.renderQueue.markFailed(coord);
                return;
            }
            plugin.getLogger().log(Level.WARNING, "Failed to render zoomed-out tile " + coord + ": " + Throwables.describe(e), e);
            this.manualRenders.markIncomplete(coord.world());
        } finally {
            slotCounter.decrementAndGet();
        }
        // This runs after the slot is freed. It marks the tile clean and queues its parent at the
        // parent priority, so an update moves up one level per task.
        finishTiles(List.of(coord), task.priority());
        dispatchSoon();
    }

    /**
     * Every tile is marked clean and recorded before any parent is queued.
     */
    private void finishTiles(final @NotNull List<TileCoordinate> tiles, final @NotNull RenderPriority priority) {
        for (final @NotNull TileCoordinate tile : tiles) {
            this.renderQueue.markClean(tile);
            recordTileCompletion(tile);
        }
        for (final @NotNull TileCoordinate tile : tiles) {
            enqueueParentTile(tile, priority.parentPriority());
        }
    }

    private void recordTileCompletion(final @NotNull TileCoordinate coord) {
        // A non-null result means this tile finished a manual render.
        final @Nullable CompletedRender completed = this.manualRenders.recordTileCompletion(coord);
        if (completed == null) return;

        // Only full_render and limit_render runs sweep old tiles, and only when the coordinator
        // reports the run as complete. Otherwise the old tiles are kept and a warning is logged.
        final boolean sweeps = "full_render".equals(completed.mode()) || "limit_render".equals(completed.mode());
        if (sweeps && this.manualRenders.complete()) sweepStaleTiles(completed);
        else if (sweeps) plugin.getLogger()
                .warning("Kept the old tiles of " + completed.worldName() + " because some of its regions could not be read or rendered");
        // re-measure the pyramid of every view and rotation of the world
        for (final @NotNull MapView view : MapView.values()) {
            // Rotated views are measured for every rotation, other views only for R0.
            for (final @NotNull MapRotation rotation : view.rotated() ? MapRotation.values() : new MapRotation[] {MapRotation.R0}) {
                resizePyramid(new TileCoordinate(completed.worldName(), view, rotation, 0, 0, 0));
            }
        }
    }

    private void sweepStaleTiles(final @NotNull CompletedRender render) {
        // The cutoff is the render's start time minus the margin. For example, finishedAt 100000
        // and duration 40000 give a cutoff of 58000.
        final long cutoff = render.finishedAt() - render.durationMillis() - STALE_TILE_MARGIN_MILLIS;
        try {
            final @NotNull List<TileCoordinate> stale = this.storage.tilesOlderThan(render.worldName(), cutoff);
            int removed = 0;
            for (final @NotNull TileCoordinate tile : stale) {
                // a parallel updater may have rewritten it in the meantime
                if (this.storage.tileFile(tile).lastModified() < cutoff && deleteStoredTile(tile)) {
                    // The parent is queued so the zoom levels above drop the removed tile.
                    enqueueParentTile(tile, RenderPriority.FULL_RENDER_ZOOM_PARENT);
                    ++removed;
                }
            }
            if (removed > 0) plugin.getLogger().info("Removed " + removed + " stale tiles from " + render.worldName());
        } catch (IOException e) {
            // Only an IOException from listing the stale tiles is caught here; the sweep is then
            // skipped for this render.
            plugin.getLogger().log(Level.WARNING, "Failed to remove stale tiles from " + render.worldName(), e);
        }
    }

    private void persistTile(final @NotNull TileCoordinate coord, final @NotNull BufferedImage image) throws Exception {
        // Existence is checked before saving, so a newly created file can be told apart from an
        // overwrite.
        final boolean created = !storage.tileFile(coord).exists();
        final boolean changed = storage.saveTile(coord, image);
        // The cache is updated even when saveTile reports no change, while clients are notified
        // only on a change.
        this.cache.put(coord, image);
        if (changed) this.tileUpdateBroadcaster.tileUpdated(coord);
        // A new file can raise the pyramid, so the depths are extended and the top is checked.
        if (created) {
            this.depths.extend(coord);
            pyramidChanged(coord);
        }
    }

    private void persistPick(final @NotNull RenderedTile tile) {
        final @Nullable PickBuffer pick = tile.pick();
        if (pick == null) return;
        try {
            // A null encoding stores nothing.
            final byte @Nullable [] encoded = pick.encode();
            if (encoded != null) this.storage.savePick(tile.coordinate(), encoded);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to store pick buffer for " + tile.coordinate(), e);
        }
    }

    private boolean deleteStoredTile(final @NotNull TileCoordinate coord) {
        // The cache entry is removed whether or not a file existed. Clients are notified only when
        // a file was deleted.
        final boolean deleted = this.storage.deleteTile(coord);
        this.cache.invalidate(coord);
        if (deleted) this.tileUpdateBroadcaster.tileUpdated(coord);
        return deleted;
    }

    /**
     * Uses the cached depth when there is one, and otherwise measures the layer through
     * resizePyramid.
     */
    private int depth(final @NotNull TileCoordinate tile) {
        final @Nullable Integer known = this.depths.known(tile);
        return known != null ? known : resizePyramid(tile);
    }

    // only tiles at the top levels can change the pyramid depth
    private void pyramidChanged(final @NotNull TileCoordinate tile) {
        // For example, with depth 5 a zoom-4 tile gives 5 >= 5 and triggers a re-measure, while a
        // zoom-3 tile gives 4 < 5 and is skipped.
        if (tile.zoom() + 1 >= depth(tile)) resizePyramid(tile);
    }

    private int resizePyramid(final @NotNull TileCoordinate tile) {
        // The second argument is true only while no manual render is in progress for the tile's
        // world.
        final @NotNull PyramidDepths.Measure measure =
                this.depths.measure(tile, !this.manualRenders.rendering(tile.world()));
        if (measure.depth() > measure.top()) { // grew past the old top
            // The old top tiles have no parents yet, so queuing their parents builds the new
            // levels.
            measure.topTiles().forEach(top -> enqueueParentTile(top, RenderPriority.FULL_RENDER_ZOOM_PARENT));
        }
        // Levels above the new depth, up to the old top, are deleted. For example, top 6 and depth
        // 4 remove zooms 5 and 6.
        for (int zoom = measure.depth() + 1; zoom <= measure.top(); zoom++) {
            this.storage.tilesAt(tile.at(zoom, 0, 0)).forEach(this::deleteStoredTile);
        }
        return measure.depth();
    }

    private void enqueueParentTile(final @NotNull TileCoordinate coord, final @NotNull RenderPriority priority) {
        // A tile whose zoom is at or beyond the layer's depth queues nothing.
        if (coord.zoom() >= depth(coord)) return;
        this.renderQueue.enqueue(TileHierarchy.parentOf(coord), priority);
    }

    /**
     * Applies a new configured thread count while rendering is running.
     *
     * <p>The executors are resized in place.</p>
     */
    @Override
    public synchronized void setThreads(final int configuredThreads) {
        // Synchronized so that two calls cannot interleave their resizes of the two pools.
        final @NotNull RenderWorkerAllocation allocation = RenderWorkerAllocation.fromConfiguredThreads(configuredThreads);
        resize(this.baseExecutorService, allocation.baseThreads());
        resize(this.zoomExecutorService, allocation.zoomThreads());
        // The fields are updated after the pools. When shrinking, in-flight counts may exceed the
        // new limits, and dispatch waits until they fall below.
        this.baseThreads = allocation.baseThreads();
        this.zoomThreads = allocation.zoomThreads();
        plugin.getLogger().info("Rendering with " + this.baseThreads + " base and " + this.zoomThreads + " zoom workers");
        // A pass runs at once so that added workers get work right away.
        dispatchSoon();
    }

    private static void resize(final @NotNull ThreadPoolExecutor executor, final int threads) {
        // core and maximum must never cross, in any direction
        if (threads > executor.getMaximumPoolSize()) {
            // ThreadPoolExecutor rejects a core size above the maximum, so the bound moving
            // outward changes first. For example, 2 to 4 sets the maximum to 4 before the core; 4
            // to 2 sets the core to 2 before the maximum.
            executor.setMaximumPoolSize(threads);
            executor.setCorePoolSize(threads);
        } else {
            executor.setCorePoolSize(threads);
            executor.setMaximumPoolSize(threads);
        }
    }
}
