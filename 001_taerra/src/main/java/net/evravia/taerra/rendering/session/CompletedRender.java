/*
 * Immutable record of one finished or canceled manual render, built by
 * ManualRenderSession.toCompletedRender and kept in RenderHistory.
 */
package net.evravia.taerra.rendering.session;

/** Summary of one finished manual render pass. */
public record CompletedRender(
        String mode,
        String worldName,
        String outcome,
        int tiles,
        int regions,
        int chunks,
        long durationMillis,
        long finishedAt)
{
    /**
     * Gives 0 when the duration is zero or negative, which avoids dividing by zero; 500 tiles in
     * 2000 ms gives 250.0.
     */
    public double tilesPerSecond()
    {
        return this.durationMillis <= 0L ? 0.0D : this.tiles * 1000.0D / this.durationMillis;
    }
}
