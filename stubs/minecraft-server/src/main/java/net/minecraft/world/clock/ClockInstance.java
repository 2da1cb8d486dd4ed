// Stand-in for Minecraft's ClockInstance: the state of one clock in a level, as the server sets it.
package net.minecraft.world.clock;

public final class ClockInstance {
    private volatile long totalTicks;

    /** The ticks the clock has advanced in total. */
    public long totalTicks() {
        return this.totalTicks;
    }

    public void setTotalTicks(final long totalTicks) {
        this.totalTicks = totalTicks;
    }

    public boolean isPaused() {
        return false;
    }

    /** Clock ticks per game tick. */
    public float rate() {
        return 1.0f;
    }
}
