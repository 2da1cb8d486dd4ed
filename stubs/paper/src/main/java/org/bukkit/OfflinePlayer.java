// Stand-in for Bukkit's OfflinePlayer: only the members TAERRA calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isBanned();

    long getLastLogin();
}
