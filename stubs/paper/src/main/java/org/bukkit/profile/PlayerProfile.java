// Stand-in for Bukkit's PlayerProfile: only the members TAERRA calls.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();
}
