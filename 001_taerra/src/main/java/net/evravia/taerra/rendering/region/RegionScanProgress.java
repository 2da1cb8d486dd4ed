/*
 * Running scan counts: region files total and done, chunks found, and distinct tiles.
 */
package net.evravia.taerra.rendering.region;

public record RegionScanProgress(
  int totalRegions,
  int scannedRegions,
  int discoveredChunks,
  int discoveredTiles
) { }
