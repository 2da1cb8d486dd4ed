/*
 * Callback that receives a progress snapshot after each region file is scanned.
 */
package net.evravia.taerra.rendering.region;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface RegionScanListener {

  void onProgress(final @NotNull RegionScanProgress progress);

}
