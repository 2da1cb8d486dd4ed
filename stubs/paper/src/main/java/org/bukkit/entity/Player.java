// Stand-in for Bukkit's Player: only the members TAERRA calls.
package org.bukkit.entity;

import java.util.Locale;
import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;

public interface Player extends HumanEntity, OfflinePlayer {
    /** The client's language. */
    Locale locale();

    boolean isAllowingServerListings();

    PlayerProfile getPlayerProfile();

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Set<String> getListeningPluginChannels();
}
