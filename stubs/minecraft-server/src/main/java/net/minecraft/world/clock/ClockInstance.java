// Stand-in for Minecraft's ClockInstance: the state of one clock in a level, as the server sets it.
package net.minecraft.world.clock;

public final class ClockInstance {
    private volatile long totalTicks;
    private volatile boolean paused;
    private volatile float rate = 1.0f;

    /** The ticks the clock has advanced in total. */
    public long totalTicks() {
        return this.totalTicks;
    }

    public void setTotalTicks(final long totalTicks) {
        this.totalTicks = totalTicks;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
    }

    /** Clock ticks per game tick. */
    public float rate() {
        return this.rate;
    }

    public void setRate(final float rate) {
        this.rate = rate;
    }
}
