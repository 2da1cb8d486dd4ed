package net.evravia.taerra.rendering.color;

import net.evravia.taerra.rendering.block.BlockShapeResolver;

import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;

/**
 * Store of baked block map colors and shapes, loaded from the bundled data
 * resource.
 *
 * <p>Blocks without an entry resolve to a fallback color.
 */
public sealed interface BlockDataStore extends BlockShapeResolver permits BlockDataStoreImpl {
    /**
     * Resolves the data for a block.
     *
     * @param blockType the block type
     * @return the baked data, or the fallback data when the block has no entry
     */
    @NotNull
    BlockRenderData dataFor(@NotNull BlockType blockType);
}
