package net.evravia.taerra.rendering.pipeline;

/**
 * Token-bucket limiter for tile dispatches. The bucket refills at {@code maxTilesPerSecond}
 * tokens per second, holds at most twice that, and is filled by {@link #reset()}. A non-positive
 * rate means no limit.
 *
 * <p>Not thread-safe on its own.</p>
 */
final class DispatchThrottle {

    private final int maxTilesPerSecond;
    private double permits;
    private long lastRefillNanos;

    DispatchThrottle(final int maxTilesPerSecond) {
        this.maxTilesPerSecond = maxTilesPerSecond;
    }

    /** Fills the bucket and resets the refill clock. */
    void reset() {
        // Reset grants one second's worth of permits, not the doubled cap.
        this.permits = maxTilesPerSecond > 0 ? maxTilesPerSecond : Double.POSITIVE_INFINITY;
        this.lastRefillNanos = System.nanoTime();
    }

    /** Adds the permits earned since the last refill, capped at twice the per-second rate. */
    void refill() {
        if (maxTilesPerSecond <= 0) {
            permits = Double.POSITIVE_INFINITY;
            return;
        }
        long now = System.nanoTime();
        // Before any reset the clock is 0, so the first refill jumps straight to the cap.
        double seconds = (now - lastRefillNanos) / 1_000_000_000.0;
        lastRefillNanos = now;
        // Example: a rate of 10 after 0.25 s adds 2.5 permits, never exceeding 20.
        permits = Math.min(maxTilesPerSecond * 2.0, permits + seconds * maxTilesPerSecond);
    }

    boolean hasPermit() {
        // Permits accrue fractionally, and a dispatch needs a whole one.
        return maxTilesPerSecond <= 0 || permits >= 1.0;
    }

    /** Spends one permit. */
    void consume() {
        // This does not check hasPermit, so callers check first.
        if (maxTilesPerSecond > 0) {
            permits -= 1.0;
        }
    }

}
