package net.evravia.taerra.rendering.color;

import java.util.Set;

import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which biome tint a terrain block takes and applies it (water, grass,
 * foliage, dry foliage, birch, evergreen, lily pad) to a baked map color.
 */
public sealed interface BiomeTintMapper permits BiomeTintMapperImpl {
    /**
     * Which biome tint a block takes, or {@code null} for no tint.
     *
     * @param blockType the block type
     * @return the tint, or {@code null}
     */
    @Nullable
    BiomeTint tintOf(@NotNull BlockType blockType);

    /**
     * Whether the biome's grass tint varies with position (swamp), forcing the
     * slow per-block biome query.
     *
     * @param biome the biome
     * @return {@code true} if the grass tint is position-dependent
     */
    boolean tintVaries(@NotNull Biome biome);

    /**
     * The tint snapshot for one block position in the biome.
     *
     * @param biome the biome
     * @param x     the x coordinate
     * @param z     the z coordinate
     * @return the tint colors
     */
    @NotNull
    TintColors tintAt(@NotNull Biome biome, int x, int z);

    /**
     * Applies a tint to a base block color.
     *
     * <p>Grass, foliage and fixed leaf tints multiply the base color channel by
     * channel. Water ignores the base color and takes the biome's water color.
     *
     * @param baseRgb  the block's opaque untinted color, packed RGB
     * @param tint     the tint it takes, or {@code null}
     * @param colors   the tint snapshot, or {@code null} when the block is
     *                 untinted
     * @return the opaque map color, packed RGB; {@code baseRgb} when either
     *     argument is {@code null}
     */
    int applyBiomeTint(int baseRgb, @Nullable BiomeTint tint, @Nullable TintColors colors);

    /**
     * The block types that can take a biome tint, consistent with
     * {@link #tintOf(BlockType)}.
     *
     * @return the tinted block types
     */
    @NotNull
    Set<BlockType> tintedBlocks();
}
