// Stand-in for Minecraft's world clock manager: holds the level's day time for timelines.
package net.minecraft.world.clock;

/** The level's clocks; here the one day clock, in ticks since the world began. */
public class ClockManager {
    private volatile long dayTime;

    public long dayTime() {
        return dayTime;
    }

    public void setDayTime(final long dayTime) {
        this.dayTime = dayTime;
    }
}
