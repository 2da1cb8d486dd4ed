// Stand-in for Bukkit's ServicePriority: how strongly a registered service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
