// Stand-in server: the BLOCK and BIOME registries, and loading (or first generating) the three worlds.
package standin.server.world;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.BiomeSpecialEffects.GrassColorModifier;
import net.minecraft.world.level.block.Block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.BlockType;

import standin.server.StandInServer;

public final class StandInWorlds {
    /**
     * Holds only the blocks registered in the static block below, so get gives null for any other
     * vanilla block, whereas Paper's BLOCK registry contains every vanilla block.
     */
    public static final StandInRegistry<StandInBlockType> BLOCKS = new StandInRegistry<>();
    /**
     * Holds only the thirteen biomes registered below, so any other vanilla biome key gives null,
     * whereas Paper's BIOME registry has every vanilla biome.
     */
    public static final StandInRegistry<StandInBiome> BIOMES = new StandInRegistry<>();
    private static final Map<Block, StandInBlockType> BY_HANDLE = new IdentityHashMap<>();

    static {
        // The blocks of TAERRA's block_data.json, then the ones its BlockType constants name.
        air("air");
        air("cave_air");
        air("void_air");
        for (String name : List.of("stone", "deepslate", "bedrock", "dirt", "grass_block", "sand", "sandstone", "gravel",
                "oak_log", "oak_leaves", "snow_block", "ice", "netherrack", "soul_sand", "end_stone", "obsidian",
                "cobblestone", "oak_planks", "glass", "acacia_leaves", "birch_leaves", "black_concrete",
                "dark_oak_leaves", "jungle_leaves", "mangrove_leaves", "spruce_leaves", "water_cauldron",
                "yellow_concrete")) {
            block(name, true, false, false, 0);
        }
        block("glowstone", true, false, false, 15);
        block("water", false, true, true, 0);
        block("lava", false, true, true, 15);
        block("bubble_column", false, true, true, 0);
        for (String name : List.of("kelp", "kelp_plant", "seagrass", "tall_seagrass")) {
            block(name, false, true, false, 0);
        }
        for (String name : List.of("snow", "short_grass", "poppy", "dandelion", "bush", "fern", "large_fern",
                "leaf_litter", "lily_pad", "sugar_cane", "tall_grass", "vine")) {
            block(name, false, false, false, 0);
        }
        block("torch", false, false, false, 14);

        // Vanilla climates and colours (temperature, downfall, water colour).
        biome("plains", 0.8f, 0.4f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("forest", 0.7f, 0.8f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("birch_forest", 0.6f, 0.6f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("dark_forest", 0.7f, 0.8f, 0x3F76E4, null, null, GrassColorModifier.DARK_FOREST);
        biome("swamp", 0.8f, 0.9f, 0x617B64, 0x6A7039, 0x90814D, GrassColorModifier.SWAMP);
        biome("desert", 2.0f, 0.0f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("beach", 0.8f, 0.4f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("ocean", 0.5f, 0.5f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("river", 0.5f, 0.5f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("snowy_plains", 0.0f, 0.5f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("nether_wastes", 2.0f, 0.0f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("the_end", 0.5f, 0.5f, 0x3F76E4, null, null, GrassColorModifier.NONE);
        biome("small_end_islands", 0.5f, 0.5f, 0x3F76E4, null, null, GrassColorModifier.NONE);
    }

    private static boolean registriesSet;

    private StandInWorlds() {
    }

    /**
     * Sets the registries (once per JVM) and loads worlds {@code world}, {@code world_nether} and
     * {@code world_the_end} from their region files, generating them on first start.
     */
    public static synchronized List<StandInWorld> load(StandInServer server, Path folder) {
        if (!registriesSet) {
            RegistryAccess.setRegistryAccess(new RegistryAccess() {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
                    if (key == RegistryKey.BLOCK) {
                        return (Registry<T>) BLOCKS;
                    }
                    if (key == RegistryKey.BIOME) {
                        return (Registry<T>) BIOMES;
                    }
                    // Only BLOCK and BIOME are served here and every other key throws, whereas
                    // Paper's registry access returns a registry for each key it defines.
                    throw new IllegalArgumentException("No registry " + key.key().asString());
                }
            });
            registriesSet = true;
        }
        try {
            return List.of(
                    new StandInWorld(server, folder.resolve("world"), "world", NamespacedKey.minecraft("overworld"),
                            World.Environment.NORMAL),
                    new StandInWorld(server, folder.resolve("world_nether"), "world_nether",
                            NamespacedKey.minecraft("the_nether"), World.Environment.NETHER),
                    new StandInWorld(server, folder.resolve("world_the_end"), "world_the_end",
                            NamespacedKey.minecraft("the_end"), World.Environment.THE_END));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the worlds under " + folder, e);
        }
    }

    /** The block type by name ("stone" or "minecraft:stone"), or null. */
    public static StandInBlockType block(String name) {
        NamespacedKey key = NamespacedKey.fromString(name);
        return key == null ? null : BLOCKS.get(key);
    }

    /** The registered type of a block handle; every handle in a chunk comes from the registry. */
    static StandInBlockType type(Block handle) {
        return BY_HANDLE.get(handle);
    }

    static StandInBiome biome(String name) {
        NamespacedKey key = NamespacedKey.fromString(name);
        StandInBiome biome = key == null ? null : BIOMES.get(key);
        return biome == null ? BIOMES.get(NamespacedKey.minecraft("plains")) : biome;
    }

    static StandInBlockType type(BlockType type) {
        return (StandInBlockType) type;
    }

    private static void air(String name) {
        put(new StandInBlockType(name, true, false, false, true, 0));
    }

    private static void block(String name, boolean solid, boolean fluid, boolean invisible, int light) {
        put(new StandInBlockType(name, false, solid, fluid, invisible, light));
    }

    private static void put(StandInBlockType type) {
        BLOCKS.put(type);
        BY_HANDLE.put(type.handle(), type);
    }

    private static void biome(String name, float temperature, float downfall, int water, Integer foliage,
            Integer dryFoliage, GrassColorModifier modifier) {
        BIOMES.put(new StandInBiome(name, new Biome(temperature, downfall, new BiomeSpecialEffects(water,
                Optional.empty(), Optional.ofNullable(foliage), Optional.ofNullable(dryFoliage), modifier))));
    }

    /** A fixed registry: values by key, iterated in the order they were added. */
    public static final class StandInRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

        private void put(T value) {
            values.put(value.getKey(), value);
        }

        @Override
        public T get(NamespacedKey key) {
            return values.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return values.values().iterator();
        }
    }
}
