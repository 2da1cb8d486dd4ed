package net.evravia.taerra.rendering.block;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.block.BlockType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Which blocks render as water in a heightmap, by {@link BlockTypes dense id}.
 *
 * <p>{@link #isFluid(int)} covers water, lava and bubble columns;
 * {@link #isClearWater(int)} is the narrower set drawn with the biome's water
 * color; {@link #substituteSubmerged(int)} replaces marine plants with water.
 */
public final class Fluids {
    /**
     * Resolving ids here runs BlockTypes' static initializer first, so the registry must be
     * available before Fluids is touched.
     */
    private static final int WATER = BlockTypes.id(BlockType.WATER);

    /** Ids of fluid blocks: water, lava and bubble columns. */
    private static final boolean @NotNull [] FLUID = new boolean[BlockTypes.count()];

    /** Ids of marine plants, rendered as water. */
    private static final boolean @NotNull [] SUBMERGED = new boolean[BlockTypes.count()];

    /** Ids drawn as clear water: water and bubble columns, but not lava. */
    private static final boolean @NotNull [] CLEAR_WATER = new boolean[BlockTypes.count()];

    static {
        // Submerged plants render as water.
        for (@NotNull BlockType blockType : List.of(
                BlockType.KELP, BlockType.KELP_PLANT, BlockType.SEAGRASS, BlockType.TALL_SEAGRASS)) {
            // All three tables are sized by BlockTypes.count(), so any id outside that range
            // throws instead of reading as false.
            SUBMERGED[BlockTypes.id(blockType)] = true;
        }
        for (@NotNull BlockType blockType :
                List.of(BlockType.WATER, BlockType.LAVA, BlockType.BUBBLE_COLUMN)) {
            FLUID[BlockTypes.id(blockType)] = true;
        }
        // Lava is a fluid but deliberately not clear water, so it keeps its own color rather than
        // the biome's water color.
        CLEAR_WATER[WATER] = true;
        CLEAR_WATER[BlockTypes.id(BlockType.BUBBLE_COLUMN)] = true;
    }

    private Fluids() {}

    /**
     * Maps a marine plant ({@link #SUBMERGED}) onto water; every other id
     * passes through unchanged.
     *
     * @param blockId a block's id
     * @return the id the renderer answers with in its place
     */
    public static int substituteSubmerged(final int blockId) {
        return SUBMERGED[blockId] ? WATER : blockId;
    }

    /**
     * Logs, at fine level, the blocks whose default state holds a fluid but
     * that neither table covers.
     *
     * @param plugin the plugin whose log receives the report
     */
    public static void reportUnhandled(@NotNull final Plugin plugin) {
        @NotNull List<String> candidates = new ArrayList<>();
        for (int id = 0; id < BlockTypes.count(); id++) {
            @NotNull BlockType blockType = BlockTypes.byId(id);
            // Only the default state is checked. Blocks that can be waterlogged but are dry by
            // default are not reported; blocks that hold a fluid by default are.
            if (!FLUID[id] && !SUBMERGED[id] && !BlockTypes.handle(blockType).defaultBlockState().getFluidState().isEmpty()) {
                candidates.add(blockType.key().asString());
            }
        }
        // Nothing is logged when both tables already cover every fluid-holding block.
        if (candidates.isEmpty()) {
            return;
        }
        // Sorted so the report reads the same regardless of registry order.
        candidates.sort(Comparator.naturalOrder());
        plugin.getLogger().fine("Waterlogged blocks not rendered as water: " + String.join(", ", candidates)
                + " (add any that can reach the surface to Fluids)");
    }

    /** Whether {@code blockId} is drawn as clear water (water or a bubble column). */
    public static boolean isClearWater(final int blockId) {
        return CLEAR_WATER[blockId];
    }

    /** Whether {@code blockId} is a fluid block (water, lava or a bubble column). */
    public static boolean isFluid(final int blockId) {
        return FLUID[blockId];
    }
}
