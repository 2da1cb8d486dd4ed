package net.evravia.taerra.rendering.region;

/**
 * Timing for a single region render
 *
 * @param chunkReadNanos Time spent reading chunks
 * @param sampleNanos Time spent sampling
 * @param renderTilesNanos Time spent rendering tiles
 * @param totalNanos Time for the whole region
 * @param chunksRead Chunks read from the region file
 * @param tilesRendered Tiles rendered
 */
public record RegionRenderTiming(
  long chunkReadNanos,
  long sampleNanos,
  long renderTilesNanos,
  long totalNanos,
  int chunksRead,
  int tilesRendered
) {

  /**
   * Divides as double so fractions survive: 1_500_000 ns gives 1.5 ms. The other getters do the
   * same.
   */
  public double chunkReadMillis() {
    return (this.chunkReadNanos / 1_000_000.0);
  }

  public double sampleMillis() {
    return (this.sampleNanos / 1_000_000.0);
  }

  public double renderTilesMillis() {
    return (this.renderTilesNanos / 1_000_000.0);
  }

  public double totalMillis() {
    return (this.totalNanos / 1_000_000.0);
  }

}
