// Stand-in for Bukkit's Plugin: only the members TAERRA calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Lacks isEnabled and getDescription, which the real Bukkit Plugin declares.
 */
public interface Plugin extends LifecycleEventOwner {
    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    PluginMeta getPluginMeta();

    FileConfiguration getConfig();

    void saveConfig();

    void saveDefaultConfig();

    void reloadConfig();

    InputStream getResource(String filename);

    LifecycleEventManager<Plugin> getLifecycleManager();

    void onEnable();

    void onDisable();
}
