// Stand-in for Bukkit's RegisteredListener: one @EventHandler method bound to its plugin and priority.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final EventExecutor executor;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin,
                              boolean ignoreCancelled) {
        this.listener = listener;
        this.priority = priority;
        this.plugin = plugin;
        this.executor = executor;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Runs the handler, skipping it for a cancelled event when it ignores cancelled ones. */
    public void callEvent(Event event) throws Exception {
        if (ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            return;
        }
        executor.execute(listener, event);
    }
}
