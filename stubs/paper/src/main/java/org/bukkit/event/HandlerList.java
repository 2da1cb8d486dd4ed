// Stand-in for Bukkit's HandlerList: the registered handlers of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public void register(RegisteredListener listener) {
        handlers.add(listener);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(listener -> listener.getPlugin() == plugin);
    }

    /** The handlers sorted from NORMAL to MONITOR; call each one's callEvent in this order. */
    public RegisteredListener[] getRegisteredListeners() {
        final List<RegisteredListener> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        return sorted.toArray(RegisteredListener[]::new);
    }
}
