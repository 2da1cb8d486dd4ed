package net.evravia.taerra.rendering.sample;

import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.rendering.block.BlockShape;
import net.evravia.taerra.rendering.block.BlockShapeResolver;
import net.evravia.taerra.rendering.block.Fluids;
import net.evravia.taerra.rendering.source.ColumnSource;

import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compresses world columns, top down, into runs of identical blocks, skipping all-air sections
 * with a single probe each.
 *
 * <p>On dimensions with a ceiling, the scan starts at the topmost solid block below
 * {@code ceilingY} that has open space above it.
 */
public final class ColumnRunSampler {

    /** Ceiling value of dimensions without a ceiling. */
    public static final int NO_CEILING = Integer.MAX_VALUE;

    /**
     * Non-full blocks needed above a full block for it to count as a column top under a ceiling.
     */
    private static final int NETHER_REQUIRED_OPEN_SPACE = 2;

    /** Blocks below the logical height that are treated as roof. */
    private static final int ROOF_THICKNESS = 5;

    /** Thin runs at most this far above a full block become the column's cap. */
    private static final int MAX_GROUND_COVER_HEIGHT = 2;

    /** Sentinel: no thin run pending. */
    private static final int NO_THIN = Integer.MIN_VALUE;

    /** Y of the flat plane of hidden chunks, clamped to the world's height range. */
    private static final int BLOCKED_Y = 63;

    /** Width of the stripes in the hidden-chunk pattern. */
    private static final int STRIPE_WIDTH = 4;

    private ColumnRunSampler() {}

    /**
     * Derives the per-dimension sampling ceiling.
     *
     * @param world the sampled world
     * @return the highest y a column scan starts at, or {@link #NO_CEILING} without a ceiling
     */
    public static int ceilingY(final @NotNull World world) {
        // E.g. minimum height 0 and logical height 128 give 0 + 128 - 5 - 1 = 122.
        return world.hasCeiling()
                ? world.getMinHeight() + world.getLogicalHeight() - ROOF_THICKNESS - 1
                : NO_CEILING;
    }

    /**
     * Samples one chunk's 16x16 columns from a snapshot.
     *
     * @param source the chunk snapshot to sample
     * @param ceilingY the ceiling from {@link #ceilingY(World)}
     * @param shapes decides block shapes during sampling
     * @param chunkX the chunk x coordinate
     * @param chunkZ the chunk z coordinate
     * @param limit the world's sampling area, or null for unlimited
     * @return the compressed columns
     */
    public static @NotNull ChunkColumns sampleChunk(
            final @NotNull ColumnSource source,
            final int ceilingY,
            final @NotNull BlockShapeResolver shapes,
            final int chunkX,
            final int chunkZ,
            final @Nullable WorldLimit limit
    ) {
        final @NotNull ChunkColumnsBuilder builder = ChunkColumns.builder(chunkX, chunkZ);
        // in a chunk only partly inside the limit, the columns outside it stay empty
        final int blockX = chunkX << 4;
        final int blockZ = chunkZ << 4;
        // Clipped when the limit doesn't cover the whole 16x16 chunk; only then are columns
        // checked one by one.
        final boolean clipped = limit != null
                && !limit.covers(blockX, blockZ, blockX + 15, blockZ + 15);
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                if (clipped && !limit.contains(blockX + localX, blockZ + localZ)) {
                    // A null biome and cap -1 mark an empty column.
                    builder.completeColumn(null, -1);
                    continue;
                }
                // only columns off the chunk edge of unclipped chunks may skip full sections
                final boolean interior = !clipped
                        && localX > 0 && localX < 15
                        && localZ > 0 && localZ < 15;
                sampleColumn(source, shapes, builder, localX, localZ, interior,
                        findColumnTop(source, ceilingY, shapes, localX, localZ));
            }
        }
        return builder.build();
    }

    /**
     * The sample of a hidden chunk: a flat plane at {@link #BLOCKED_Y} in diagonal yellow and
     * black stripes of {@link #STRIPE_WIDTH} blocks.
     *
     * @param source the snapshot (used for the world's height bounds only)
     * @param chunkX the chunk x coordinate
     * @param chunkZ the chunk z coordinate
     * @return the striped columns
     */
    public static @NotNull ChunkColumns blockedChunk(
            final @NotNull ColumnSource source,
            final int chunkX,
            final int chunkZ
    ) {
        @NotNull final ChunkColumnsBuilder builder = ChunkColumns.builder(chunkX, chunkZ);
        // Keeps the plane inside the world, e.g. a world starting at y 100 gets its plane at 100.
        final int y = Math.clamp(BLOCKED_Y, source.minHeight(), source.maxHeight() - 1);
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                // stripes follow world coordinates, so they continue across chunk borders
                final int diagonal = (chunkX << 4) + localX + (chunkZ << 4) + localZ;
                // floorMod keeps negative diagonals in 0..7. Values 0 to 3 are yellow and 4 to 7
                // black, so -1 maps to 7 and is black.
                builder.addRun(y, y, Math.floorMod(diagonal, STRIPE_WIDTH * 2) < STRIPE_WIDTH
                        ? BlockType.YELLOW_CONCRETE : BlockType.BLACK_CONCRETE)
                        .completeColumn(null, -1);
            }
        }
        return builder.build();
    }

    private static void sampleColumn(
            final @NotNull ColumnSource source,
            final @NotNull BlockShapeResolver shapes,
            final @NotNull ChunkColumnsBuilder builder,
            final int localX,
            final int localZ,
            final boolean interior,
            final int startY
    ) {
        // No start y, so the column is stored empty.
        if (startY == Integer.MIN_VALUE) {
            builder.completeColumn(null, -1);
            return;
        }
        int capBlockId = -1;
        int runBlockId = -1;
        int runTopY = 0;
        int runBottomY = 0;
        // whether the column's surface has been reached yet
        boolean sawSolid = false;
        @Nullable Biome biome = null;
        // top of the pending run of thin blocks, or NO_THIN
        int thinTopY = NO_THIN;
        for (int y = startY; y >= source.minHeight(); y--) {
            if (source.isSectionAllAir(y)) {
                // an all-air section ends the pending runs and is skipped in one step
                if (thinTopY != NO_THIN) {
                    addThinAsRuns(source, builder, localX, localZ, thinTopY, y + 1);
                    if (!sawSolid) {
                        sawSolid = true;
                        biome = source.biomeAt(localX, thinTopY, localZ);
                    }
                    thinTopY = NO_THIN;
                }
                if (runBlockId != -1) {
                    builder.addRun(runTopY, runBottomY, runBlockId);
                    runBlockId = -1;
                }
                // Drops y to the section's bottom, and the loop's y-- then lands on the top of the
                // section below. E.g. 70 becomes 64, next 63; negative y works the same, -5
                // becomes -16, next -17.
                y &= ~15;
                continue;
            }
            // A whole section may be skipped only at its top y, and only with a solid non-fluid
            // run ending right above it.
            if (interior && (y & 15) == 15 && runBlockId != -1 && !Fluids.isFluid(runBlockId)
                    && runBottomY == y + 1 && source.isSectionAllFull(y, shapes)) {
                // a full section directly below the current solid run extends it to the
                // section's bottom
                y &= ~15;
                runBottomY = y;
                continue;
            }
            final int blockId = Fluids.substituteSubmerged(source.blockIdAt(localX, y, localZ));
            final @NotNull BlockShape shape = shapes.shapeOf(blockId);
            // a pending thin run ends here: close enough above a full block it becomes the
            // column's cap, otherwise it is emitted as runs
            if (thinTopY != NO_THIN && shape != BlockShape.THIN) {
                // E.g. thin blocks from y 65 resting on a full block at 64 (distance 1) become the
                // cap; from 68 (distance 4) they are emitted as runs. Only the first cap above the
                // surface is kept.
                if (shape == BlockShape.FULL && thinTopY - y <= MAX_GROUND_COVER_HEIGHT) {
                    if (!sawSolid && capBlockId == -1) {
                        capBlockId = Fluids.substituteSubmerged(
                                source.blockIdAt(localX, thinTopY, localZ));
                        biome = source.biomeAt(localX, thinTopY, localZ);
                    }
                } else {
                    addThinAsRuns(source, builder, localX, localZ, thinTopY, y + 1);
                    if (!sawSolid) {
                        sawSolid = true;
                        biome = source.biomeAt(localX, thinTopY, localZ);
                    }
                }
                thinTopY = NO_THIN;
            }
            // Any non-full block ends the current solid run. Only thin ones start a pending thin
            // run; others are dropped.
            if (shape != BlockShape.FULL) {
                if (shape == BlockShape.THIN && thinTopY == NO_THIN) {
                    thinTopY = y;
                }
                if (runBlockId != -1) {
                    builder.addRun(runTopY, runBottomY, runBlockId);
                    runBlockId = -1;
                }
                continue;
            }
            // The first full block sets the surface. A biome already taken from a cap above it is
            // kept.
            if (!sawSolid) {
                sawSolid = true;
                if (biome == null) {
                    biome = source.biomeAt(localX, y, localZ);
                }
            }
            // Same block directly below: extend the run instead of starting a new one.
            if (runBlockId == blockId && runBottomY == y + 1) {
                runBottomY = y;
            } else {
                if (runBlockId != -1) {
                    builder.addRun(runTopY, runBottomY, runBlockId);
                }
                runBlockId = blockId;
                runTopY = y;
                runBottomY = y;
            }
        }
        if (runBlockId != -1) {
            builder.addRun(runTopY, runBottomY, runBlockId);
        }
        if (thinTopY != NO_THIN) {
            // thin blocks reaching the bottom of the world are emitted as runs
            addThinAsRuns(source, builder, localX, localZ, thinTopY, source.minHeight());
            if (biome == null) {
                biome = source.biomeAt(localX, thinTopY, localZ);
            }
        }
        // capBlockId stays -1 when no thin cap was found.
        builder.completeColumn(biome, capBlockId);
    }

    /** Emits the blocks from {@code topY} down to {@code bottomY} as runs of identical blocks. */
    private static void addThinAsRuns(
            final @NotNull ColumnSource source,
            final @NotNull ChunkColumnsBuilder builder,
            final int localX,
            final int localZ,
            final int topY,
            final int bottomY
    ) {
        int runBlockId = -1;
        int runTopY = topY;
        for (int y = topY; y >= bottomY; y--) {
            final int blockId = Fluids.substituteSubmerged(source.blockIdAt(localX, y, localZ));
            // Each block change closes the previous run at y + 1. E.g. blocks A, A, B from y 10
            // down give runs 10 to 9 of A and 8 to 8 of B.
            if (blockId != runBlockId) {
                if (runBlockId != -1) {
                    builder.addRun(runTopY, y + 1, runBlockId);
                }
                runBlockId = blockId;
                runTopY = y;
            }
        }
        if (runBlockId != -1) {
            builder.addRun(runTopY, bottomY, runBlockId);
        }
    }

    /**
     * Returns the y a column's scan starts at, or {@link Integer#MIN_VALUE} if there is none.
     */
    private static int findColumnTop(
            final @NotNull ColumnSource source,
            final int ceilingY,
            final @NotNull BlockShapeResolver shapes,
            final int localX,
            final int localZ
    ) {
        // Without a ceiling the column starts at its highest non-air block.
        if (ceilingY == NO_CEILING) {
            return source.highestNonAirY(localX, localZ);
        }
        return findNetherColumnTop(source, ceilingY, shapes, localX, localZ);
    }

    /**
     * Scans downward from the ceiling to the first full block with at least
     * {@link #NETHER_REQUIRED_OPEN_SPACE} non-full blocks above it, falling back to the highest
     * full block, or {@link Integer#MIN_VALUE} if there is none.
     */
    private static int findNetherColumnTop(
            final @NotNull ColumnSource source,
            final int ceilingY,
            final @NotNull BlockShapeResolver shapes,
            final int localX,
            final int localZ
    ) {
        int highestSolidY = Integer.MIN_VALUE;
        int openSpaceRun = 0;
        // Starts no higher than the world's top block.
        for (int y = Math.min(source.maxHeight() - 1, ceilingY); y >= source.minHeight(); y--) {
            // an all-air section counts as enough open space and is skipped in one step
            if (source.isSectionAllAir(y)) {
                openSpaceRun = NETHER_REQUIRED_OPEN_SPACE;
                y &= ~15;
                continue;
            }
            final @NotNull BlockShape shape = shapes.shapeOf(source.blockIdAt(localX, y, localZ));
            if (shape != BlockShape.FULL) {
                // Capped so the counter stays within 0..NETHER_REQUIRED_OPEN_SPACE.
                openSpaceRun = Math.min(
                        NETHER_REQUIRED_OPEN_SPACE, openSpaceRun + 1
                );
                continue;
            }
            if (highestSolidY == Integer.MIN_VALUE) {
                highestSolidY = y;
            }
            // E.g. air at 80 and 79 above a full block at 78 returns 78.
            if (openSpaceRun == NETHER_REQUIRED_OPEN_SPACE) {
                return y;
            }
            // A full block without enough space above resets the count, so the next one down needs
            // its own gap.
            openSpaceRun = 0;
        }
        // If no full block has enough space, this is the highest full block, or Integer.MIN_VALUE
        // if the column has none.
        return highestSolidY;
    }

}
