package net.evravia.taerra.rendering.pipeline;

/// Totals of the live loader's render timing, as recorded by {@link LiveRenderRecorder},
/// with per-batch averages.
public record LiveRenderTiming(
	long batches,
	long tiles,
	long chunkLoadNanos,
	long snapshotNanos,
	long sampleNanos,
	long drawNanos,
	long persistNanos,
	long chunksRequested
) {

	/**
	 * Average milliseconds of a measured total over a count.
	 *
	 * @param nanos total measured nanos for one slice
	 * @param count number of measured batches
	 * @return average milliseconds, or zero without samples
	 */
	private static double averageMillis(final long nanos, final long count) {
		// Example: 45,000,000 nanos over 3 batches gives 15.0 ms. The total is converted to double
		// before dividing, so fractions are kept.
		return count <= 0 ? 0.0 : (nanos / 1_000_000.0) / count;
	}

	/// Whether no batch has been recorded yet.
	///
	/// @return {@code true} when no batch has been recorded
	public boolean isEmpty() {
		// A negative count also counts as empty.
		return this.batches <= 0;
	}

	/// Average chunk load time per live batch.
	///
	/// @return average milliseconds per batch, or zero without samples
	public double averageChunkLoadMillis() {
		return averageMillis(this.chunkLoadNanos, this.batches);
	}

	/// Average snapshot time per live batch.
	///
	/// @return average milliseconds per batch, or zero without samples
	public double averageSnapshotMillis() {
		return averageMillis(this.snapshotNanos, this.batches);
	}

	/// Average sampling time per live batch.
	///
	/// @return average milliseconds per batch, or zero without samples
	public double averageSampleMillis() {
		return averageMillis(this.sampleNanos, this.batches);
	}

	/// Average drawing time per live batch.
	///
	/// @return average milliseconds per batch, or zero without samples
	public double averageDrawMillis() {
		return averageMillis(this.drawNanos, this.batches);
	}

	/// Average persist time per live batch.
	///
	/// @return average milliseconds per batch, or zero without samples
	public double averagePersistMillis() {
		return averageMillis(this.persistNanos, this.batches);
	}

	/// Average total measured time per live batch.
	///
	/// @return average milliseconds per batch, or zero without samples
	public double averageBatchMillis() {
		// Persist time is recorded apart from batches but is still divided by the batch count.
		return averageMillis(
			this.chunkLoadNanos + this.snapshotNanos + this.sampleNanos + this.drawNanos + this.persistNanos,
			this.batches
		);
	}

	/// Average chunks per live batch: the requested chunksRequested over batches.
	///
	/// @return average chunk count per batch, or zero without samples
	public double averageChunksPerBatch() {
		// Example: 96 chunks over 4 batches averages 24.0.
		return this.batches <= 0 ? 0.0 : (double) this.chunksRequested / this.batches;
	}
}
