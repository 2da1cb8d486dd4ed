// Stand-in for Minecraft's Timeline: a repeating period of a clock, only what TAERRA's mod calls.
package net.minecraft.world.timeline;

import net.minecraft.world.clock.ClockManager;

/** A clock timeline repeating every {@code periodTicks} ticks. */
public record Timeline(long periodTicks) {
    /** Ticks into the current period. */
    public long getCurrentTicks(final ClockManager clocks) {
        return Math.floorMod(clocks.dayTime(), periodTicks);
    }

    /** Whole periods elapsed. */
    public long getPeriodCount(final ClockManager clocks) {
        return Math.floorDiv(clocks.dayTime(), periodTicks);
    }
}
