/*
 * Maps block types to a tint kind through a fixed table, caches each biome's tint colors on first
 * use, and combines the two into a map color. tintAt returns the cached snapshot, except in a
 * swamp-grass biome, where it asks for the grass color at the given x and z and keeps the cached
 * water and foliage values. applyBiomeTint then multiplies the base color by the chosen tint, or
 * swaps it for the water color. tintOf and tintedBlocks read the same table, so the two stay
 * consistent.
 */
package net.evravia.taerra.rendering.color;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.bukkit.craftbukkit.block.CraftBiome;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BiomeTintMapperImpl implements BiomeTintMapper {
    /** Opaque black; the alpha bits of a packed map color. */
    private static final int OPAQUE = 0xFF00_0000;
    /** The color bits of a packed map color. */
    private static final int RGB_MASK = 0x00FF_FFFF;
    /** The lily pad's fixed color. */
    private static final int LILY_PAD_TINT = 0x20_8030;
    /** The fixed birch foliage color. */
    private static final int BIRCH_FOLIAGE_TINT = 0xFF80_A755;
    /** The fixed evergreen foliage color. */
    private static final int EVERGREEN_FOLIAGE_TINT = 0xFF61_9961;

    /**
     * Filled once per instance and never changed afterward; a block missing from it maps to null,
     * which callers treat as untinted.
     */
    @NotNull
    private final Map<BlockType, BiomeTint> tints = buildTints();

    /**
     * Filled lazily by computeIfAbsent, which on a ConcurrentHashMap runs BiomeColors.of at most
     * once per biome.
     */
    @NotNull
    private final Map<Biome, BiomeColors> biomeColors = new ConcurrentHashMap<>();

    @NotNull
    private static Map<BlockType, BiomeTint> buildTints() {
        @NotNull Reference2ObjectOpenHashMap<BlockType, BiomeTint> map = new Reference2ObjectOpenHashMap<>();

        for (@NotNull BlockType blockType : List.of(BlockType.WATER, BlockType.BUBBLE_COLUMN, BlockType.WATER_CAULDRON)) {
            map.put(blockType, BiomeTint.WATER);
        }
        // Grass and smaller greenery.
        for (@NotNull BlockType blockType : List.of(
                BlockType.GRASS_BLOCK,
                BlockType.SHORT_GRASS,
                BlockType.TALL_GRASS,
                BlockType.FERN,
                BlockType.LARGE_FERN,
                BlockType.BUSH,
                BlockType.SUGAR_CANE)) {
            map.put(blockType, BiomeTint.GRASS);
        }
        // Leaves and vines that take the biome's foliage color.
        for (@NotNull BlockType blockType : List.of(
                BlockType.OAK_LEAVES,
                BlockType.JUNGLE_LEAVES,
                BlockType.ACACIA_LEAVES,
                BlockType.DARK_OAK_LEAVES,
                BlockType.MANGROVE_LEAVES,
                BlockType.VINE)) {
            map.put(blockType, BiomeTint.FOLIAGE);
        }
        map.put(BlockType.LEAF_LITTER, BiomeTint.DRY_FOLIAGE);
        map.put(BlockType.BIRCH_LEAVES, BiomeTint.BIRCH_FOLIAGE);
        map.put(BlockType.SPRUCE_LEAVES, BiomeTint.EVERGREEN_FOLIAGE);
        map.put(BlockType.LILY_PAD, BiomeTint.LILY_PAD);
        return map;
    }

    /**
     * Scales a base color by a tint, channel by channel.
     *
     * @param baseRgb the base color, packed RGB
     * @param tintRgb the tint color, packed RGB
     * @return the opaque scaled color, packed RGB
     */
    private static int tintBaseColor(final int baseRgb, final int tintRgb) {
        // Example: base channel 200 with tint channel 128 gives 200 * 128 / 255 = 100, since
        // integer division truncates 100.39. A tint channel of 255 keeps the base channel and 0
        // zeroes it. Each channel is masked to 0..255 first, so the FF alpha bits in the fixed
        // tints are ignored.
        int red = (baseRgb >> 16 & 0xff) * (tintRgb >> 16 & 0xff) / 255;
        int green = (baseRgb >> 8 & 0xff) * (tintRgb >> 8 & 0xff) / 255;
        int blue = (baseRgb & 0xff) * (tintRgb & 0xff) / 255;
        return OPAQUE | red << 16 | green << 8 | blue;
    }

    @Override
    @Nullable
    public BiomeTint tintOf(@NotNull final BlockType blockType) {
        return tints.get(blockType);
    }

    @Override
    public boolean tintVaries(@NotNull final Biome biome) {
        return biomeColors.computeIfAbsent(biome, BiomeColors::of).swampGrass();
    }

    @Override
    @NotNull
    public TintColors tintAt(@NotNull final Biome biome, final int x, final int z) {
        @NotNull BiomeColors colors = biomeColors.computeIfAbsent(biome, BiomeColors::of);
        // Non-swamp biomes hand back the shared cached snapshot with no new allocation; only swamp
        // grass needs the position.
        if (!colors.swampGrass()) {
            return colors.tint();
        }
        @NotNull TintColors tint = colors.tint();
        return new TintColors(
                tint.water(),
                ((CraftBiome) biome).getHandle().getGrassColor(x, z),
                tint.foliage(),
                tint.dryFoliage());
    }

    @Override
    public int applyBiomeTint(final int baseRgb, @Nullable final BiomeTint tint, @Nullable final TintColors colors) {
        // When either argument is null the base color comes back as given; opaque alpha is not
        // forced in this case.
        if (tint == null || colors == null) {
            return baseRgb;
        }
        return switch (tint) {
            // Water ignores baseRgb: it drops the alpha bits of the biome water color and then
            // sets them to opaque.
            case WATER -> OPAQUE | colors.water() & RGB_MASK;
            case GRASS -> tintBaseColor(baseRgb, colors.grass());
            case FOLIAGE -> tintBaseColor(baseRgb, colors.foliage());
            case DRY_FOLIAGE -> tintBaseColor(baseRgb, colors.dryFoliage());
            case BIRCH_FOLIAGE -> tintBaseColor(baseRgb, BIRCH_FOLIAGE_TINT);
            case EVERGREEN_FOLIAGE -> tintBaseColor(baseRgb, EVERGREEN_FOLIAGE_TINT);
            case LILY_PAD -> tintBaseColor(baseRgb, LILY_PAD_TINT);
        };
    }

    @Override
    @NotNull
    public Set<BlockType> tintedBlocks() {
        // Returns an unmodifiable copy, so callers cannot change the lookup table.
        return Set.copyOf(tints.keySet());
    }
}
