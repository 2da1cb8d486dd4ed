// Stand-in for Bukkit's PotionEffectType: a registry value; only the constants TAERRA uses.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType INVISIBILITY = of("invisibility");

    private static PotionEffectType of(String name) {
        final NamespacedKey key = NamespacedKey.minecraft(name);
        return new PotionEffectType() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }
        };
    }
}
