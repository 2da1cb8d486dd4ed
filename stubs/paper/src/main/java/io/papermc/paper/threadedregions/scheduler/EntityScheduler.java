// Stand-in for Paper's EntityScheduler: runs tasks on the thread owning an entity, while it exists.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /**
     * Runs the task after delayTicks; if the entity is removed first, runs retired instead (may be null).
     * Returns null when the entity is already removed.
     */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
