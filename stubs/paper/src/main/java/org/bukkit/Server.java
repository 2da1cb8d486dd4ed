// Stand-in for Bukkit's Server: only the members TAERRA calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's static methods forward to some of these; the rest are reached through getServer.
 */
public interface Server {
    String getMinecraftVersion();

    String getIp();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(NamespacedKey key);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    ConsoleCommandSender getConsoleSender();
}
