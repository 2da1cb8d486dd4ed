/*
 * Keeps running totals for live batches in LongAdders, so several threads can record at once.
 * snapshot copies the totals into a LiveRenderTiming, which derives the averages.
 */
package net.evravia.taerra.rendering.pipeline;

import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;

/**
 * Timing totals for the live loader's chunk batches.
 * Averages are derived from a {@link LiveRenderTiming} snapshot.
 */
final class LiveRenderRecorder {

	private final @NotNull LongAdder batches = new LongAdder();
	private final @NotNull LongAdder tiles = new LongAdder();
	private final @NotNull LongAdder chunkLoadNanos = new LongAdder();
	private final @NotNull LongAdder snapshotNanos = new LongAdder();
	private final @NotNull LongAdder sampleNanos = new LongAdder();
	private final @NotNull LongAdder drawNanos = new LongAdder();
	private final @NotNull LongAdder persistNanos = new LongAdder();
	/// Chunks requested across all batches (average = this / batches).
	private final @NotNull LongAdder chunksRequested = new LongAdder();

	/**
	 * Counts one batch and adds its four phase times and chunk count. Tiles and persist time come
	 * only through recordPersist.
	 */
	void recordBatch(
		final long chunkLoadNanos,
		final long snapshotNanos,
		final long sampleNanos,
		final long drawNanos,
		final int chunksRequested
	) {
		this.batches.increment();
		this.chunkLoadNanos.add(chunkLoadNanos);
		this.snapshotNanos.add(snapshotNanos);
		this.sampleNanos.add(sampleNanos);
		this.drawNanos.add(drawNanos);
		this.chunksRequested.add(chunksRequested);
	}

	/**
	 * Does not count a batch. Averages still divide persist time by the batches recorded through
	 * recordBatch.
	 */
	void recordPersist(final long persistNanos, final int tiles) {
		this.persistNanos.add(persistNanos);
		this.tiles.add(tiles);
	}

	/**
	 * Sums each adder separately, so a snapshot taken during recording can mix totals from
	 * slightly different moments.
	 */
	@NotNull LiveRenderTiming snapshot() {
		return new LiveRenderTiming(
			this.batches.sum(),
			this.tiles.sum(),
			this.chunkLoadNanos.sum(),
			this.snapshotNanos.sum(),
			this.sampleNanos.sum(),
			this.drawNanos.sum(),
			this.persistNanos.sum(),
			this.chunksRequested.sum()
		);
	}
}
