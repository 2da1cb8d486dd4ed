package net.evravia.taerra.rendering.iso;

/**
 * Point in time rendering metrics.
 *
 * @param renderedBaseTiles base zoom tiles rendered
 * @param renderNanos       summed wall clock time of those renders
 * @param sampleNanos       part of the render time spent sampling chunks
 * @param sampledChunks     chunks sampled
 * @param reusedChunks      chunk samplings saved by reuse
 * @param invalidatedTiles  base tiles invalidated
 * @param cachedChunks      chunks currently held in the chunk cache
 */
public record IsoRenderStats(
        long renderedBaseTiles,
        long renderNanos,
        long sampleNanos,
        long sampledChunks,
        long reusedChunks,
        long invalidatedTiles,
        long cachedChunks
) {

    /**
     * Reports the mean wall clock render time of one base tile.
     *
     * @return milliseconds, zero before the first render
     */
    public double averageRenderMillis() {
        // Guards against dividing by zero. For example, 30,000,000 ns over 2 tiles gives 15.0 ms.
        return this.renderedBaseTiles <= 0
                ? 0.0
                : this.renderNanos / 1_000_000.0 / this.renderedBaseTiles;
    }

    /**
     * Reports how much of the render time sampling consumed.
     *
     * @return the sample share, zero before any render time was recorded
     */
    public double sampleShare() {
        // Guards against dividing by zero. For example, 3 ms of sampling within 12 ms of rendering
        // gives 0.25.
        return this.renderNanos <= 0
                ? 0.0
                : (double) this.sampleNanos / this.renderNanos;
    }

    /**
     * Reports how much of the chunk work was saved by reuse.
     *
     * @return the reuse rate in {@code [0, 1]}, zero before any chunk work
     */
    public double chunkReuseRate() {
        final long total = this.sampledChunks + this.reusedChunks;
        // For example, 30 sampled and 10 reused chunks give 10 / 40 = 0.25.
        return total <= 0 ? 0.0 : (double) this.reusedChunks / total;
    }
}
