package net.evravia.taerra.rendering;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.rendering.iso.IsoTileGeometry;
import net.evravia.taerra.rendering.pipeline.TileGeneratorService;
import net.evravia.taerra.rendering.queue.ChangeBuffer;
import net.evravia.taerra.rendering.queue.RenderPriority;
import net.evravia.taerra.rendering.queue.RenderQueue;
import net.evravia.taerra.rendering.region.RegionFileScanner;
import net.evravia.taerra.rendering.region.RegionScanListener;
import net.evravia.taerra.rendering.region.RegionScanResult;
import net.evravia.taerra.rendering.sample.ChunkColumnsCache;
import net.evravia.taerra.rendering.session.ManualRenderSession;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;
import net.evravia.taerra.util.Throwables;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts manual renders of whole worlds, radii, limit changes and selected areas: admission,
 * the region scan on its own thread, and the hand-off to the generator.
 * <p>
 * One manual render runs at a time: while the generator holds a session, further starts are
 * refused with {@link Refusal#BUSY}.
 */
public final class RenderService {

    /**
     * A region file holds 32 × 32 chunks of 16 blocks, which is 512 blocks per side.
     */
    private static final int REGION_SIZE_BLOCKS = 512;

    private final @NotNull Plugin plugin;
    private final @NotNull TileGeneratorService generator;
    private final @NotNull RenderQueue renderQueue;
    private final @NotNull ChangeBuffer changes;
    private final @NotNull ChunkColumnsCache columns;
    private final @NotNull WorldLimits limits;
    private final @NotNull TaerraConfig config;

    public RenderService(
            final @NotNull Plugin plugin,
            final @NotNull TileGeneratorService generator,
            final @NotNull RenderQueue renderQueue,
            final @NotNull ChangeBuffer changes,
            final @NotNull ChunkColumnsCache columns,
            final @NotNull WorldLimits limits,
            final @NotNull TaerraConfig config
    ) {
        this.plugin = plugin;
        this.generator = generator;
        this.renderQueue = renderQueue;
        this.changes = changes;
        this.columns = columns;
        this.limits = limits;
        this.config = config;
    }

    /**
     * Whether the region or tile square at the given cell position overlaps the limit at all.
     * Without a limit everything counts.
     */
    private static boolean intersects(final @Nullable WorldLimit limit, final int x, final int z, final int size) {
        // Turns a cell index into an inclusive block square; x = -1 with size 512 covers blocks
        // -512 to -1. A null limit admits every cell.
        return limit == null || limit.intersects(x * size, z * size, x * size + size - 1, z * size + size - 1);
    }

    // region public entry points
    /**
     * Renders the whole world fresh: per-world cache forgotten, everything under the world's
     * rendering limit re-scanned.
     *
     * @param world the world to render
     * @return what came of it
     */
    @NotNull
    public Start full(final @NotNull World world) {
        return this.start("full_render", world, listener -> this.scanFull(world, listener));
    }

    /**
     * Applies a new rendering limit to the world and renders it: the full-render shape with the
     * given limit applying from the first tile. The limit is stored only once the render was admitted.
     *
     * @param world the world whose limit changes
     * @param limit the new limit, may be {@code null}
     * @return what came of it
     */
    @NotNull
    public Start limit(final @NotNull World world, final @Nullable WorldLimit limit) {
        return this.start("limit_render", world, () -> this.limits.set(WorldKeys.id(world), limit), listener -> this.scanFull(world, listener));
    }

    /**
     * Renders the regions within the square of {@code centerX, centerZ} plus/minus
     * {@code radiusBlocks}, keeping only tiles that intersect the circle of that radius and the
     * world's limit.
     *
     * @param world        the world to render
     * @param centerX      the centre's x in blocks
     * @param centerZ      the centre's z in blocks
     * @param radiusBlocks the radius in blocks
     * @return what came of it
     */
    @NotNull
    public Start radius(final @NotNull World world, final int centerX, final int centerZ, final int radiusBlocks) {
        // floorDiv keeps negative coordinates in the right region. For centre 100 and radius 600,
        // -500 maps to region -1 and 700 to region 1; plain division would give 0 for -500.
        final int minRegionX = Math.floorDiv(centerX - radiusBlocks, REGION_SIZE_BLOCKS);
        final int maxRegionX = Math.floorDiv(centerX + radiusBlocks, REGION_SIZE_BLOCKS);
        final int minRegionZ = Math.floorDiv(centerZ - radiusBlocks, REGION_SIZE_BLOCKS);
        final int maxRegionZ = Math.floorDiv(centerZ + radiusBlocks, REGION_SIZE_BLOCKS);
        // regions are picked by the bounding square, tiles are clipped to the actual circle
        final WorldLimit circle = WorldLimit.circle(centerX, centerZ, radiusBlocks);
        // The limit is read once, when the command is issued, and captured by the filters below.
        final WorldLimit limit = this.limits.get(WorldKeys.id(world));
        return this.start("radius_render", world, listener -> RegionFileScanner.scanWorld(
                world,
                region -> region.x() >= minRegionX && region.x() <= maxRegionX && region.z() >= minRegionZ && region.z() <= maxRegionZ
                        && intersects(limit, region.x(), region.z(), REGION_SIZE_BLOCKS),
                tile -> intersects(circle, tile.x(), tile.z(), TileGeometry.TILE_SIZE)
                        && intersects(limit, tile.x(), tile.z(), TileGeometry.TILE_SIZE),
                listener
        ));
    }

    /**
     * Re-renders and optionally hides the chunks a web user selected. The affected isometric tiles
     * are queued before the region scan.
     *
     * @param world  the world being changed
     * @param chunks selected packed chunk keys
     * @param hide   {@code null} renders only; otherwise the hidden state to set for the chunks
     * @return what came of it
     */
    @NotNull
    public Start area(
            final @NotNull World world,
            final @NotNull Set<Long> chunks,
            final @Nullable Boolean hide
    ) {
        final var worldName = WorldKeys.id(world);
        final var limit = this.limits.get(worldName);
        final Set<Long> regions = new HashSet<>();
        final Set<Long> tiles = new HashSet<>();
        // Adjacent chunks and rotations share tiles. The set drops these duplicates and keeps the
        // first-seen order for queueing.
        final Set<TileCoordinate> isometric = new LinkedHashSet<>();

        for (final long chunk : chunks) {
            // Shifting by 4 multiplies by 16 to give the chunk's first block, so chunk -3 starts
            // at block -48.
            final var x = ChunkCoordinate.keyX(chunk) << 4;
            final var z = ChunkCoordinate.keyZ(chunk) << 4;
            regions.add(ChunkCoordinate.key(Math.floorDiv(x, REGION_SIZE_BLOCKS), Math.floorDiv(z, REGION_SIZE_BLOCKS)));
            tiles.add(ChunkCoordinate.key(
                    Math.floorDiv(x, TileGeometry.TILE_SIZE),
                    Math.floorDiv(z, TileGeometry.TILE_SIZE)
            ));

            // Every isometric zoom-0 tile covering the chunk over the world's full height, for each rotation.
            for (final var rotation : MapRotation.values()) {
                // Every rotation is covered, so each orientation of the map is refreshed.
                IsoTileGeometry.forEachTileCovering(x, z, IsoTileGeometry.CHUNK_SIZE, world.getMinHeight(), world.getMaxHeight(), rotation, (tileX, tileY) -> isometric.add(
                        TileCoordinate.isometric(worldName, rotation, 0, tileX, tileY)
                ));
            }
        }

        return this.start(hide == null ? "area_render" : "hide_render", world, listener -> {
            // This runs on the scan thread, only after admission, so a refused command changes no
            // hidden state. The hidden state is stored before the columns are forgotten and the
            // tiles are queued.
            if (hide != null) {
                this.limits.setHidden(worldName, chunks, hide);
            }
            this.columns.forget(worldName, chunks);
            // Isometric tiles are queued directly, ahead of the region scan, instead of coming out
            // of the scan result.
            this.renderQueue.enqueueAll(isometric, RenderPriority.FULL_RENDER_ZOOM_0);
            return RegionFileScanner.scanWorld(
                    world,
                    region -> regions.contains(ChunkCoordinate.key(region.x(), region.z())),
                    tile -> tiles.contains(ChunkCoordinate.key(tile.x(), tile.z()))
                            && intersects(limit, tile.x(), tile.z(), TileGeometry.TILE_SIZE),
                    listener
            );
        });
    }

    /**
     * The world a render is running for, if one is.
     *
     * @return its name, or {@code null} when no manual render is active
     */
    @Nullable
    public String rendering() {
        final var session = this.generator.statusSnapshot().manualRenderSession();
        // The snapshot's world name is reported only while the session is active.
        return session.active() ? session.worldName() : null;
    }

    /**
     * Cancels the running manual render. The queue is saved unless nothing was running and
     * nothing was discarded.
     *
     * @param reason why the render is cancelled
     * @return what was cleared
     */
    @NotNull
    public Stop cancel(final @NotNull String reason) {
        // The snapshot is taken before cancelling, so Stop describes the session as it was.
        final var session = this.generator.statusSnapshot().manualRenderSession();
        final var discardedZoomZero = this.generator.cancelManualRender(reason);
        final var stop = new Stop(session, discardedZoomZero);
        // The save is skipped only when no session was active and nothing was discarded.
        if (!stop.idle()) {
            this.renderQueue.save();
        }
        return stop;
    }

    /**
     * The stop beyond {@link #cancel}: queued work is discarded via
     * {@link RenderQueue#discardQueued} and the buffered changes go too; the queue is saved afterwards.
     *
     * @param reason why the render is cancelled
     * @return what was cleared
     */
    @NotNull
    public Stop flush(final @NotNull String reason) {
        final var session = this.generator.statusSnapshot().manualRenderSession();
        // The discarded counts from the session, the queue and the change buffer are summed into
        // one number.
        final var discarded = this.generator.cancelManualRender(reason)
                + this.renderQueue.discardQueued(RenderPriority.LIVE_ZOOM_0)
                + this.changes.discard();
        // Unlike cancel, flush always saves, even when nothing was cleared.
        this.renderQueue.save();
        return new Stop(session, discarded);
    }
    // endregion

    // region internals
    /**
     * Scans a whole world for rendering: the per-world column cache is forgotten and only regions
     * and tiles overlapping the world's rendering limit are read.
     */
    private @NotNull RegionScanResult scanFull(final @NotNull World world, final @NotNull RegionScanListener listener) {
        final var worldName = WorldKeys.id(world);
        // The cached columns are dropped before scanning, so the whole world is read afresh.
        this.columns.forgetWorld(worldName);
        final var limit = this.limits.get(worldName);
        return RegionFileScanner.scanWorld(world,
                region -> intersects(limit, region.x(), region.z(), REGION_SIZE_BLOCKS),
                tile -> intersects(limit, tile.x(), tile.z(), TileGeometry.TILE_SIZE),
                listener
        );
    }

    /**
     * The shared admission check and scan driver for every manual render command.
     */
    @NotNull
    private Start start(
            final @NotNull String mode,
            final @NotNull World world,
            final @NotNull Function<RegionScanListener, RegionScanResult> scan
    ) {
        // Renders without a side effect pass a no-op.
        return this.start(mode, world, () -> {}, scan);
    }

    @NotNull
    private Start start(
            final @NotNull String mode,
            final @NotNull World world,
            final @NotNull Runnable began,
            final @NotNull Function<RegionScanListener, RegionScanResult> scan
    ) {
        final var worldName = WorldKeys.id(world);
        // A disabled world is refused before the generator is asked, so it never takes a session.
        if (!this.config.worldEnabled(worldName)) {
            return new Refused(Refusal.WORLD_DISABLED);
        }

        // Null means another manual render holds the generator. Only one session runs at a time.
        final var session = this.generator.tryBeginManualRender(mode, worldName);
        if (session == null) {
            return new Refused(Refusal.BUSY);
        }
        // Runs only once the render was admitted.
        began.run();

        final var scanned = new CompletableFuture<Scan>();
        // Scanning region files happens off the calling thread. The thread is a daemon, so it
        // cannot keep the JVM alive at shutdown.
        Thread.ofPlatform().name("Taerra-Scan").daemon().start(() -> {
            try {
                scanned.complete(this.submit(mode, session, scan));
            } catch (final Throwable e) {
                final var failure = Throwables.describe(e);
                this.generator.cancelManualRender(session, "Render failed: " + failure);
                this.plugin.getLogger().log(Level.SEVERE, "Failed to render " + worldName + ": " + failure, e);
                scanned.completeExceptionally(e);
            }
        });
        // This returns at once; callers learn the outcome from the future.
        return new Started(scanned);
    }

    private @NotNull Scan submit(
            final @NotNull String mode,
            final @NotNull ManualRenderSession session,
            final @NotNull Function<RegionScanListener, RegionScanResult> scan
    ) {
        // Scan progress is reported against this session only.
        final var result = scan.apply(progress -> this.generator.updateManualRenderScanProgress(session, progress));
        // An empty scan cancels the session and reports NOTHING with zero tiles queued.
        if (result.zoom0Tiles().isEmpty()) {
            this.generator.cancelManualRender(session, "Nothing to render");
            return new Scan(Outcome.NOTHING, 0, result);
        }

        final var queued = this.generator.submitManualRender(session, result, "Queued " + mode);
        // Zero tiles queued is reported as CANCELED, and the queue is not saved.
        if (queued == 0) {
            return new Scan(Outcome.CANCELED, 0, result);
        }
        // The queue is saved only once tiles were actually queued.
        this.renderQueue.save();
        return new Scan(Outcome.QUEUED, queued, result);
    }
    // endregion

    // region result types
    /**
     * Why a render could not even start.
     */
    public enum Refusal { WORLD_DISABLED, BUSY }

    /**
     * What came of a scan.
     */
    public enum Outcome { QUEUED, NOTHING, CANCELED }

    /**
     * The result of trying to start a render.
     */
    public sealed interface Start permits Refused, Started {}

    /**
     * Admission was declined before anything was read.
     *
     * @param reason why
     */
    public record Refused(@NotNull Refusal reason) implements Start {}

    /**
     * Admission was granted; the scan runs off-thread and completes with what it queued.
     *
     * @param scan the pending scan
     */
    public record Started(@NotNull CompletableFuture<Scan> scan) implements Start {}

    /**
     * What came of a scan.
     *
     * @param outcome    how the render ended
     * @param queuedTiles tiles newly queued (0 unless {@link Outcome#QUEUED})
     * @param result     the scan result
     */
    public record Scan(@NotNull Outcome outcome, int queuedTiles, @NotNull RegionScanResult result) {}

    /**
     * What a cancel/flush cleared.
     *
     * @param session the manual render session as it was before stopping
     * @param discarded the number of items discarded
     */
    public record Stop(@NotNull ManualRenderSessionSnapshot session, int discarded) {
        /**
         * Idle means no session was active and nothing was discarded; cancel skips its save in
         * that case.
         */
        public boolean idle() { return !this.session.active() && this.discarded == 0; }
    }
    // endregion
}
