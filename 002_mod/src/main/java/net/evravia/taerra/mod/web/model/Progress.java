package net.evravia.taerra.mod.web.model;

import org.jetbrains.annotations.Nullable;

/**
 * What the host reports about its own work.
 *
 * @param render
 *            the current render pass, absent when nothing runs
 * @param queued
 *            requests still waiting
 * @param inFlight
 *            requests being processed right now
 */
public record Progress(@Nullable Render render, int queued, int inFlight) {

    /**
     * @return the current render pass, absent when nothing runs
     */
    public @Nullable Render render() {
        // Null while no pass runs; queued and inFlight are still reported.
        return this.render;
    }

    /**
     * A render pass.
     *
     * @param world
     *            the world the pass is running for
     * @param kind
     *            what the pass renders
     * @param phase
     *            where the pass stands
     * @param scannedRegions
     *            regions scanned so far
     * @param totalRegions
     *            regions to scan
     * @param completedTiles
     *            tiles the pass has written so far
     * @param totalTiles
     *            tiles the pass has to write
     * @param percent
     *            the pass's progress in percent
     * @param remainingMillis
     *            the remaining time estimate in milliseconds, when known
     */
    public record Render(String world, String kind, String phase, long scannedRegions, long totalRegions,
            long completedTiles, long totalTiles, double percent, @Nullable Long remainingMillis) {

        /**
         * @return the remaining time estimate in milliseconds, when known
         */
        public @Nullable Long remainingMillis() {
            // Boxed so that "no estimate" stays distinct from zero milliseconds remaining.
            return this.remainingMillis;
        }
    }
}
