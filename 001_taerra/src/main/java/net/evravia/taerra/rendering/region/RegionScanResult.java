/*
 * Region-grouped zoom 0 tiles plus chunk, region and unreadable counts; empty with zero counts
 * when no region folder or files exist.
 */
package net.evravia.taerra.rendering.region;

import java.util.List;

import net.evravia.taerra.model.TileCoordinate;

public record RegionScanResult(
  List<TileCoordinate> zoom0Tiles,
  int discoveredChunks,
  int totalRegions,
  int unreadableRegions) {

}
