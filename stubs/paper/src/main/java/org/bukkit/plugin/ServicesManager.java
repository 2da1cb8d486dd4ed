// Stand-in for Bukkit's ServicesManager: plugins publish and look up service providers.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority provider of the service, or null. */
    <T> T load(Class<T> service);
}
