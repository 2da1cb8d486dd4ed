// Stand-in for Paper's RegistryKey: identifies a registry; only the keys TAERRA uses.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;

public interface RegistryKey<T> extends Keyed {
    RegistryKey<BlockType> BLOCK = create("block");
    RegistryKey<Biome> BIOME = create("worldgen/biome");

    private static <T> RegistryKey<T> create(String name) {
        final Key key = Key.key(Key.MINECRAFT_NAMESPACE, name);
        return () -> key;
    }
}
