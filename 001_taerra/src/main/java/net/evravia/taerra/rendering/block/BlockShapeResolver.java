package net.evravia.taerra.rendering.block;

import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;

/**
 * Classifies the {@link BlockShape} of a block type.
 *
 * @see BlockShape
 */
@FunctionalInterface
public interface BlockShapeResolver {
    /**
     * Resolves the shape of {@code blockType}.
     *
     * @param blockType the block
     * @return the shape, never {@code null}
     */
    @NotNull
    BlockShape shapeOf(@NotNull BlockType blockType);

    /**
     * Resolves the shape of a {@link BlockTypes dense block id}.
     *
     * <p>The default implementation resolves the id through
     * {@link BlockTypes#byId} and delegates to {@link #shapeOf(BlockType)};
     * implementors may answer directly from the id.
     *
     * @param blockId the block's id
     * @return the shape, never {@code null}
     */
    @NotNull
    default BlockShape shapeOf(final int blockId) {
        // An id outside 0 to BlockTypes.count() - 1 makes byId throw
        // ArrayIndexOutOfBoundsException, so callers must pass an id from BlockTypes.
        return shapeOf(BlockTypes.byId(blockId));
    }
}
