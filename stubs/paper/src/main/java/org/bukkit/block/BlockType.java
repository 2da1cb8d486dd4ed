// Stand-in for Bukkit's BlockType: a block registry value; only the members and constants TAERRA uses.
package org.bukkit.block;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Each constant is looked up in the block registry when the interface initialises, which fails if
 * RegistryAccess is unset or the registry lacks a key.
 */
public interface BlockType extends Keyed {
    BlockType ACACIA_LEAVES = get("acacia_leaves");
    BlockType AIR = get("air");
    BlockType BIRCH_LEAVES = get("birch_leaves");
    BlockType BLACK_CONCRETE = get("black_concrete");
    BlockType BUBBLE_COLUMN = get("bubble_column");
    BlockType BUSH = get("bush");
    BlockType DARK_OAK_LEAVES = get("dark_oak_leaves");
    BlockType FERN = get("fern");
    BlockType GRASS_BLOCK = get("grass_block");
    BlockType JUNGLE_LEAVES = get("jungle_leaves");
    BlockType KELP = get("kelp");
    BlockType KELP_PLANT = get("kelp_plant");
    BlockType LARGE_FERN = get("large_fern");
    BlockType LAVA = get("lava");
    BlockType LEAF_LITTER = get("leaf_litter");
    BlockType LILY_PAD = get("lily_pad");
    BlockType MANGROVE_LEAVES = get("mangrove_leaves");
    BlockType OAK_LEAVES = get("oak_leaves");
    BlockType SEAGRASS = get("seagrass");
    BlockType SHORT_GRASS = get("short_grass");
    BlockType SPRUCE_LEAVES = get("spruce_leaves");
    BlockType SUGAR_CANE = get("sugar_cane");
    BlockType TALL_GRASS = get("tall_grass");
    BlockType TALL_SEAGRASS = get("tall_seagrass");
    BlockType VINE = get("vine");
    BlockType WATER = get("water");
    BlockType WATER_CAULDRON = get("water_cauldron");
    BlockType YELLOW_CONCRETE = get("yellow_concrete");

    boolean isAir();

    Material asMaterial();

    private static BlockType get(String key) {
        return RegistryAccess.registryAccess().getRegistry(RegistryKey.BLOCK).getOrThrow(NamespacedKey.minecraft(key));
    }
}
