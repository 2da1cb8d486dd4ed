// Stand-in for Bukkit's PluginManager: only the members TAERRA calls.
package org.bukkit.plugin;

import java.util.Set;

import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    /** Registers every @EventHandler method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    Permission getPermission(String name);

    Set<Permission> getPermissions();

    void removePermission(Permission permission);

    /** Throws IllegalArgumentException when a permission of that name is already known. */
    void addPermission(Permission permission);
}
