// Stand-in for Bukkit's EventExecutor: invokes one listener method for an event.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
