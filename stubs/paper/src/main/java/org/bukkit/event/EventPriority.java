// Stand-in for Bukkit's EventPriority: handlers run from NORMAL to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
