// Stand-in for Minecraft's Timeline: a repeating period laid over one clock, e.g. the overworld's 24000-tick day.
package net.minecraft.world.timeline;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;

public final class Timeline {
    private final Holder<WorldClock> clock;
    private final Optional<Integer> periodTicks;

    public Timeline(final Holder<WorldClock> clock, final Optional<Integer> periodTicks) {
        this.clock = clock;
        this.periodTicks = periodTicks;
    }

    public Holder<WorldClock> clock() {
        return this.clock;
    }

    public Optional<Integer> periodTicks() {
        return this.periodTicks;
    }

    /** The clock's ticks within the current period, or its total ticks without a period. */
    public long getCurrentTicks(final ServerClockManager clocks) {
        final long total = clocks.getInstance(this.clock).totalTicks();
        return this.periodTicks.map(period -> Math.floorMod(total, (long) period)).orElse(total);
    }

    /** The number of whole periods the clock has completed, 0 without a period. */
    public long getPeriodCount(final ServerClockManager clocks) {
        final long total = clocks.getInstance(this.clock).totalTicks();
        return this.periodTicks.map(period -> Math.floorDiv(total, (long) period)).orElse(0L);
    }
}
