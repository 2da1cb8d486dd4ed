/*
 * Holds render worker counts, queue state, throughput figures and the manual session in one
 * record. The totals are derived from the queue snapshot.
 */
package net.evravia.taerra.rendering.pipeline;

import net.evravia.taerra.rendering.queue.RenderQueueSnapshot;
import net.evravia.taerra.rendering.session.ManualRenderSessionSnapshot;
import net.evravia.taerra.rendering.session.ManualRenderTimingSnapshot;

public record RenderStatusSnapshot(
	boolean running,
	int baseThreads,
	int zoomThreads,
	int busyBaseWorkers,
	int busyZoomWorkers,
	RenderQueueSnapshot queueSnapshot,
	long completedZoom0Tiles,
	long completedZoomTiles,
	double averageZoom0Millis,
	double averageZoomMillis,
	double totalTilesPerSecond,
	ManualRenderSessionSnapshot manualRenderSession,
	ManualRenderTimingSnapshot manualTiming
) {

	public int totalQueuedTiles() {
		return this.queueSnapshot.totalQueued();
	}

	public int totalInFlightTiles() {
		// Adds tiles in flight on base workers and on zoom workers. Queued tiles are not included.
		return this.queueSnapshot.baseInFlight() + this.queueSnapshot.zoomInFlight();
	}
}
