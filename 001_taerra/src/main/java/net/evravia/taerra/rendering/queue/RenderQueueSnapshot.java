/*
 * Holds queue counts read in one call; totalQueued adds the four queued counts and leaves out
 * in-flight and requeue counts.
 */
package net.evravia.taerra.rendering.queue;

/**
 * Counts of queued, in-flight and requeued tiles.
 */
public record RenderQueueSnapshot(int queuedLiveZoom0, int queuedFullZoom0, int queuedLiveZoom, int queuedFullZoom,
                                  int baseInFlight, int zoomInFlight, int requeueCount) {

    public int totalQueued() {
        return this.queuedLiveZoom0 + this.queuedFullZoom0 + this.queuedLiveZoom + this.queuedFullZoom;
    }
}
