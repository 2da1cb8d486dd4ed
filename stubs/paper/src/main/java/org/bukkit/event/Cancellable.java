// Stand-in for Bukkit's Cancellable: an event whose action can be stopped by a listener.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
