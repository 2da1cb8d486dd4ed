package net.evravia.taerra.rendering.color;

import net.evravia.taerra.rendering.block.BlockTypes;

import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves block types to their column colours and biome tints.
 */
@FunctionalInterface
public interface MapColorResolver {

    /**
     * Reports the base column colours a block type renders with.
     *
     * @param blockType the block type to resolve
     * @return the top and side colours for that block type
     */
    @NotNull
    BlockColors colorsOf(@NotNull BlockType blockType);

    /**
     * Reports the base column colours of a block given by its dense internal id.
     *
     * @param blockId the dense internal block id
     * @return the top and side colours for that block type
     */
    @NotNull
    default BlockColors colorsOf(final int blockId) {
        // Maps the dense id back to its block type and resolves that. An implementation with an
        // id-indexed table can override this to skip the lookup.
        return this.colorsOf(BlockTypes.byId(blockId));
    }

    /**
     * Points out whether tinted blocks are tinted differently between positions in this
     * biome.
     *
     * @param biome the biome to check
     * @return {@code true} when the tint can vary between two positions of the biome
     */
    default boolean tintVaries(@NotNull final Biome biome) {
        // By default no biome varies, which matches the default tintAt below that reports no tints
        // at all.
        return false;
    }

    /**
     * Reports the resolved biome tint colours at one column.
     *
     * @param biome  the biome of the column, or {@code null} when it is unknown
     * @param blockX the block x coordinate of the column
     * @param blockZ the block z coordinate of the column
     * @return the resolved tint colours at that column, or {@code null} when there are none
     */
    @Nullable
    default TintColors tintAt(@Nullable final Biome biome, final int blockX, final int blockZ) {
        // By default there are no tints, so callers must cope with null even for a known biome.
        return null;
    }
}
