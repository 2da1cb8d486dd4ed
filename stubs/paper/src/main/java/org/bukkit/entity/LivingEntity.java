// Stand-in for Bukkit's LivingEntity: only the members TAERRA calls.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    boolean hasPotionEffect(PotionEffectType type);
}
