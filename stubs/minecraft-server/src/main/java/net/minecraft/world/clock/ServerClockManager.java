// Stand-in for Minecraft's ServerClockManager: a level's clock states, one per clock.
package net.minecraft.world.clock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;

public final class ServerClockManager {
    private final Map<Holder<WorldClock>, ClockInstance> instances = new ConcurrentHashMap<>();

    /** The state of the clock, created (at tick 0, running at rate 1) on first use. */
    public ClockInstance getInstance(final Holder<WorldClock> clock) {
        return this.instances.computeIfAbsent(clock, key -> new ClockInstance());
    }
}
