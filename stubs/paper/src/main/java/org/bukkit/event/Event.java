// Stand-in for Bukkit's Event: base of every event; each concrete event has a static getHandlerList().
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();

    /** The stand-in keeps the answer of every Cancellable event here; nothing in it cancels one. */
    public boolean isCancelled() {
        return false;
    }
}
