package net.evravia.taerra.rendering.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.rendering.iso.IsoTileService;
import net.evravia.taerra.rendering.queue.RenderPriority;
import net.evravia.taerra.rendering.queue.RenderQueue;
import net.evravia.taerra.rendering.region.RegionRenderTiming;
import net.evravia.taerra.rendering.region.RegionScanProgress;
import net.evravia.taerra.rendering.region.RegionScanResult;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.session.CompletedRender;
import net.evravia.taerra.rendering.session.ManualRenderSession;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;
import net.evravia.taerra.rendering.session.RenderHistory;
import net.evravia.taerra.rendering.tile.RenderedTile;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the manual-render session and its scan → plan → queue handoff.
 *
 * <p>Top-down base tiles are queued when the plan is submitted. Isometric tiles are queued later, once the
 * ground of a rendered surface batch has been measured.
 *
 * <p>A cancel bumps {@code cancels}, so work started before the cancel does not queue follow-up tiles.
 */
final class ManualRenderCoordinator {

	private final @NotNull RenderQueue renderQueue;
	private final @NotNull IsoTileService isoTileService;
	/**
	 * Handed to every session that tryBegin starts.
	 */
	private final @NotNull ToIntFunction<TileCoordinate> depth;
	private final @NotNull RenderHistory history;
	/// Bumped on every cancel.
	/// Callers snapshot it when a batch starts, so a batch that raced a cancel queues no follow-up work
	private final @NotNull AtomicInteger cancels = new AtomicInteger();
	/**
	 * Replaced under this object's lock in tryBegin but read without it. Readers copy it to a
	 * local once, so every check and use sees the same session.
	 */
	private volatile @NotNull ManualRenderSession session = ManualRenderSession.idle();
	/**
	 * Set only in submit. Cleared there when regions were unreadable, or later by markIncomplete.
	 */
	private volatile boolean complete;

	ManualRenderCoordinator(
		final @NotNull RenderQueue renderQueue,
		final @NotNull IsoTileService isoTileService,
		final @NotNull ToIntFunction<TileCoordinate> depth
	) {
		this.renderQueue = renderQueue;
		this.isoTileService = isoTileService;
		this.depth = depth;
		this.history = new RenderHistory();
	}

	/// {@code true} while {@code worldName} has an active manual-render session.
	///
	/// @param worldName Bukkit world name to consult
	/// @return {@code true} while the world's session is active
	boolean rendering(final @NotNull String worldName) {
		// Read once so isActive and matches test the same session.
		final @NotNull ManualRenderSession current = this.session;
		return current.isActive() && current.matches(worldName);
	}

	@NotNull RenderHistory history() {
		return this.history;
	}

	int cancels() {
		return this.cancels.get();
	}

	boolean complete() {
		return this.complete;
	}

	/**
	 * Takes effect only while this world's session is active. Once cleared, complete stays false
	 * until the next submit.
	 */
	void markIncomplete(final @NotNull String worldName) {
		if (rendering(worldName)) {
			this.complete = false;
		}
	}

	@NotNull ManualRenderSessionSnapshot snapshot() {
		return this.session.snapshot();
	}

	/**
	 * Synchronized so two callers cannot both see an idle session and each start one. Returns null
	 * while a session is active.
	 */
	synchronized @Nullable ManualRenderSession tryBegin(final @NotNull String mode, final @NotNull String worldName) {
		if (this.session.isActive()) {
			return null;
		}
		this.session = ManualRenderSession.scanning(mode, worldName, this.depth);
		return this.session;
	}

	void updateScanProgress(final @NotNull ManualRenderSession activeSession, final @NotNull RegionScanProgress progress) {
		// Progress from a replaced or finished session is dropped.
		if (activeSession != this.session || !activeSession.isActive()) {
			return;
		}
		activeSession.updateScan(
			progress.totalRegions(),
			progress.scannedRegions(),
			progress.discoveredChunks(),
			progress.discoveredTiles()
		);
	}

	/**
	 * Turns a finished scan into the plan and hands it to the queues.
	 *
	 * <p>Returns {@code 0} when the session was replaced or could not be activated; otherwise the number of
	 * queued base tiles, which may itself be zero.
	 */
	int submit(final @NotNull ManualRenderSession activeSession, final @NotNull RegionScanResult result, final @NotNull String plannedMessage) {
		final java.util.List<TileCoordinate> zoom0Tiles = new ArrayList<>(result.zoom0Tiles());
		// The replacement check, activation and enqueue all run under the session's monitor.
		synchronized (activeSession) {
			// The session may have been replaced meanwhile
			if (
				activeSession != this.session
				|| !activeSession.activate(
				result.totalRegions(),
				result.discoveredChunks(),
				zoom0Tiles,
				plannedMessage
			)
			) {
				return 0;
			}
			// Unreadable regions only mark the render incomplete, they don't stop it
			this.complete = result.unreadableRegions() == 0;
			this.renderQueue.enqueueAll(zoom0Tiles, RenderPriority.FULL_RENDER_ZOOM_0);
		}
		// The message is set outside the lock, after the tiles are queued.
		activeSession.setLastMessage(plannedMessage + " | queued=" + zoom0Tiles.size()
			+ " top-down, isometric tiles follow their ground as it is measured");
		return zoom0Tiles.size();
	}

	/// Session-bound command path: only cancels when {@code activeSession} is still the active session.
	///
	/// @param activeSession session binding this command path
	/// @param reason        reason to archive with the manual-render entry
	/// @return number of tiles discarded from the full zoom-0 queue
	synchronized int cancel(final @NotNull ManualRenderSession activeSession, final @NotNull String reason) {
		// A command bound to a replaced session cancels nothing and returns 0.
		return activeSession == this.session
			? cancel(reason)
			: 0;
	}

	/**
	 * Queued FULL_RENDER_ZOOM_0 tiles are discarded even when no session is active. History gets
	 * an entry only when the session's own cancel succeeds.
	 */
	synchronized int cancel(final @NotNull String reason) {
		// Bump before touching the queues so steps racing this cancel observe it and give up
		this.cancels.incrementAndGet();
		final @NotNull ManualRenderSession current = this.session;
		if (current.cancel(reason)) {
			this.history.record(current.toCompletedRender());
		}
		// Discards by priority alone, so it also drops isometric follow-ups queued at
		// FULL_RENDER_ZOOM_0.
		return this.renderQueue.discardQueued(RenderPriority.FULL_RENDER_ZOOM_0);
	}

	/**
	 * Queues the isometric tiles a surface batch covers - they only become known once that batch's ground was measured.
	 *
	 * <p>Tiles owned by the active session are added to its isometric coverage and queued ahead.
	 * For non-live batches that started after the latest cancel, rendered tiles outside the session get their
	 * isometric tiles queued as well, without session accounting.
	 *
	 * @param world          world measured by {@code renderedTiles}
	 * @param batch          surface batch that was just measured
	 * @param renderedTiles  tiles that produced a valid output image
	 * @param source         columns measured while this batch was read
	 * @param priority       priority the batch was rendered with
	 * @param cancelsAtStart cancel count read before the batch began measuring
	 */
	void queueIsometricCoverage(
		final @NotNull World world,
		final @NotNull List<TileCoordinate> batch,
		final @NotNull List<RenderedTile> renderedTiles,
		final @NotNull ChunkColumnsSource source,
		final @NotNull RenderPriority priority,
		final int cancelsAtStart
	) {
		final @NotNull ManualRenderSession current = this.session;
		// Counts every owned tile in the batch, rendered or not, so the session's progress also
		// advances for transparent tiles.
		final int measured = current.isActive() ? (int) batch.stream().filter(current::owns).count() : 0;
		if (measured > 0) {
			// Only tiles that produced an image seed isometric coverage. Only the list
			// addIsometricCoverage returns is queued.
			final var covered = renderedTiles.stream().map(RenderedTile::coordinate).filter(current::owns).toList();
			final var fresh = current.addIsometricCoverage(
				measured,
				this.isoTileService.tilesCovering(world, covered, source)
			);
			// Newly covered tiles go ahead of the remaining zoom-0 work
			if (!fresh.isEmpty()) {
				this.renderQueue.enqueueAllAhead(fresh, RenderPriority.FULL_RENDER_ZOOM_0);
			}
		}
		// Live batches, and batches that began before a cancel, stop here. The session part above
		// has already run for them.
		if (priority.isLive() || cancelsAtStart != this.cancels.get()) {
			return;
		}
		// Rendered tiles outside the active session still get their isometric tiles queued
		final var orphans = renderedTiles.stream().map(RenderedTile::coordinate).filter(tile -> !current.isActive() || !current.owns(tile)).toList();
		if (!orphans.isEmpty()) {
			this.renderQueue.enqueueAll(
				this.isoTileService.tilesCovering(world, orphans, source),
				RenderPriority.FULL_RENDER_ZOOM_0
			);
		}
	}

	/**
	 * Records one finished tile against the active session. Returns the {@link CompletedRender} once the session
	 * just drained, recorded to {@link #history}; {@code null} while work remains or the tile belongs to another world.
	 */
	@Nullable CompletedRender recordTileCompletion(final @NotNull TileCoordinate coord) {
		final @NotNull ManualRenderSession current = this.session;
		if (!current.isActive() || !current.matches(coord.world())) {
			return null;
		}
		current.completeTile(coord);
		if (current.finishIfDrained()) {
			final @NotNull CompletedRender completed = current.toCompletedRender();
			this.history.record(completed);
			return completed;
		}
		return null;
	}

	void recordRegionTiming(final @NotNull RegionRenderTiming timing, final long persistNanos) {
		// Goes to whatever session is current, even an idle or finished one.
		this.session.recordRegionTiming(timing, persistNanos);
	}

	/**
	 * Marks only tiles in the active session's world. Nothing is marked while no session is
	 * active.
	 */
	void markDispatched(final @NotNull List<TileCoordinate> dispatched) {
		final @NotNull ManualRenderSession current = this.session;
		if (!current.isActive()) {
			return;
		}
		for (final @NotNull TileCoordinate coordinate : dispatched) {
			if (current.matches(coordinate.world())) {
				current.markDispatched(coordinate);
			}
		}
	}

	void markReturned(final @NotNull List<TileCoordinate> returned) {
		final @NotNull ManualRenderSession current = this.session;
		if (!current.isActive()) {
			return;
		}
		for (final @NotNull TileCoordinate coordinate : returned) {
			if (current.matches(coordinate.world())) {
				current.markReturned(coordinate);
			}
		}
	}
}
