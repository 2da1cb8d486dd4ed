// Stand-in for Bukkit's Biome (a registry value in modern Paper); only the constants TAERRA uses.
package org.bukkit.block;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Biome extends Keyed {
    Biome PLAINS = get("plains");

    private static Biome get(String key) {
        return RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).getOrThrow(NamespacedKey.minecraft(key));
    }
}
