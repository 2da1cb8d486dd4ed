/*
 * Immutable copy of a render session's progress, built by ManualRenderSession.snapshot, with
 * percentages derived when asked for.
 */
package net.evravia.taerra.rendering.session;

public record ManualRenderSessionSnapshot(
        String mode,
        boolean active,
        String worldName,
        String phase,
        int totalRegions,
        int scannedRegions,
        int discoveredChunks,
        int totalTiles,
        boolean totalEstimated,
        int queuedTiles,
        int inFlightTiles,
        int completedTiles,
        String lastMessage,
        ManualRenderTimingSnapshot timing,
        long elapsedMillis,
        long remainingMillis)
{
    public boolean hasEstimate()
    {
        // remainingMillis is -1 whenever the session could give no estimate.
        return this.remainingMillis >= 0L;
    }

    public double percent()
    {
        // A total of zero gives 0; otherwise 250 of 1 000 tiles gives 25.0.
        if (this.totalTiles <= 0)
        {
            return 0.0D;
        }

        return this.completedTiles * 100.0D / this.totalTiles;
    }

    public int startedTiles()
    {
        // Counts in-flight tiles as started, so startedPercent is never below percent.
        return this.completedTiles + this.inFlightTiles;
    }

    public double startedPercent()
    {
        if (this.totalTiles <= 0)
        {
            return 0.0D;
        }

        return this.startedTiles() * 100.0D / this.totalTiles;
    }

    public double regionPercent()
    {
        if (this.totalRegions <= 0)
        {
            return 0.0D;
        }

        // scannedRegions grows during scanning, and activate sets it equal to totalRegions, which
        // gives 100.
        return this.scannedRegions * 100.0D / this.totalRegions;
    }
}
