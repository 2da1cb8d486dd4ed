// Stand-in for Bukkit's HumanEntity: only the members TAERRA calls.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface HumanEntity extends LivingEntity {
    GameMode getGameMode();
}
