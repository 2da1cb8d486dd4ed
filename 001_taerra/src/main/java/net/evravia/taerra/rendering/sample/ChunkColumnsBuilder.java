/*
 * Collects runs column by column into growable parallel arrays and packs them into a ChunkColumns.
 * Callers add each column's runs top-down, then call completeColumn; this repeats for all 256
 * columns in index order before build(). build() copies the runs into exact-size arrays. In
 * interior columns it merges a non-fluid run into the kept non-fluid run directly above when all
 * four neighbour columns are solid, non-fluid and gapless over its y range. The cap and biome
 * arrays are handed to ChunkColumns without copying.
 */
package net.evravia.taerra.rendering.sample;

import java.util.Arrays;

import net.evravia.taerra.rendering.block.BlockTypes;
import net.evravia.taerra.rendering.block.Fluids;

import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChunkColumnsBuilder {
    private static final int INITIAL_RUN_CAPACITY = 512;

    private final int chunkX;
    private final int chunkZ;
    /**
     * Entry 0 stays 0, and completeColumn writes each following entry as the start of the next
     * column.
     */
    private final int @NotNull [] runOffsets = new int[ChunkColumns.COLUMN_COUNT + 1];
    private final int @NotNull [] capBlockId = new int[ChunkColumns.COLUMN_COUNT];
    private final Biome @NotNull [] columnBiome = new Biome[ChunkColumns.COLUMN_COUNT];
    private short @NotNull [] runTopY = new short[INITIAL_RUN_CAPACITY];
    private short @NotNull [] runBottomY = new short[INITIAL_RUN_CAPACITY];
    private int @NotNull [] runBlockId = new int[INITIAL_RUN_CAPACITY];
    private int runCount;
    /**
     * Doubles as the index of the column currently receiving runs.
     */
    private int completedColumns;
    private int minTopY = ChunkColumns.EMPTY_COLUMN;
    private int maxTopY = ChunkColumns.EMPTY_COLUMN;

    ChunkColumnsBuilder(final int chunkX, final int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** Runs must be added top-down, one column after the other, in column index order. */
    public @NotNull ChunkColumnsBuilder addRun(final int topY, final int bottomY, final @NotNull BlockType blockType) {
        return addRun(topY, bottomY, BlockTypes.id(blockType));
    }

    public @NotNull ChunkColumnsBuilder addRun(final int topY, final int bottomY, final int blockId) {
        if (runCount == runTopY.length) {
            // Capacity starts at 512 and doubles, to 1024 on the first growth, so it never stays
            // at zero.
            final int grown = runCount * 2;
            runTopY = Arrays.copyOf(runTopY, grown);
            runBottomY = Arrays.copyOf(runBottomY, grown);
            runBlockId = Arrays.copyOf(runBlockId, grown);
        }
        // Heights are stored as shorts, so y values must fit the short range.
        runTopY[runCount] = (short) topY;
        runBottomY[runCount] = (short) bottomY;
        runBlockId[runCount] = blockId;
        runCount++;
        return this;
    }

    /** Void columns pass {@code null} as biome. */
    public @NotNull ChunkColumnsBuilder completeColumn(final @Nullable Biome biome, final @Nullable BlockType capBlockType) {
        return completeColumn(biome, capBlockType == null ? -1 : BlockTypes.id(capBlockType));
    }

    public @NotNull ChunkColumnsBuilder completeColumn(final @Nullable Biome biome, final int capBlockId) {
        final int columnIndex = completedColumns;
        columnBiome[columnIndex] = biome;
        this.capBlockId[columnIndex] = capBlockId;
        // The column received at least one run, and its first run gives the top because runs
        // arrive top-down.
        if (runOffsets[columnIndex] < runCount) {
            final int topY = runTopY[runOffsets[columnIndex]];
            // EMPTY_COLUMN marks "no value yet" for both bounds.
            minTopY = minTopY == ChunkColumns.EMPTY_COLUMN ? topY : Math.min(minTopY, topY);
            maxTopY = maxTopY == ChunkColumns.EMPTY_COLUMN ? topY : Math.max(maxTopY, topY);
        }
        completedColumns++;
        // Closes this column's slice, so the next column's runs start at the current runCount.
        runOffsets[completedColumns] = runCount;
        return this;
    }

    public @NotNull ChunkColumns build() {
        if (completedColumns != ChunkColumns.COLUMN_COUNT) {
            throw new IllegalStateException("Expected " + ChunkColumns.COLUMN_COUNT
                + " completed columns but got " + completedColumns);
        }
        // A non-fluid run directly below the previous kept run, whose sides are covered by solid neighbour columns,
        // is folded into that run.
        final int @NotNull [] offsets = new int[ChunkColumns.COLUMN_COUNT + 1];
        final short @NotNull [] topY = new short[runCount];
        final short @NotNull [] bottomY = new short[runCount];
        final int @NotNull [] blockIds = new int[runCount];
        // One cursor per neighbour (-x, +x, -z, +z), reset for each interior column to that
        // neighbour's first run.
        final int @NotNull [] cursors = new int[4];
        var count = 0;
        for (int column = 0; column < ChunkColumns.COLUMN_COUNT; column++) {
            offsets[column] = count;
            final var localX = column >> 4;
            final var localZ = column & 15;
            // Columns 1..14 on both axes, so the neighbours at ±1 and ±16 stay inside this chunk.
            final boolean interior = localX > 0 && localX < 15 && localZ > 0 && localZ < 15;
            if (interior) {
                // Border columns have neighbours outside this chunk, so they keep every run.
                cursors[0] = runOffsets[column - 16];
                cursors[1] = runOffsets[column + 16];
                cursors[2] = runOffsets[column - 1];
                cursors[3] = runOffsets[column + 1];
            }
            for (int run = runOffsets[column]; run < runOffsets[column + 1]; run++) {
                // The previous kept run belongs to this column, its bottom lies exactly one above
                // this run's top, both are non-fluid, and the sides are covered. For a kept run
                // 70..66 and a run 65..50, the merge yields 70..50 with the upper run's block id.
                if (interior && count > offsets[column]
                    && bottomY[count - 1] == runTopY[run] + 1
                    && !Fluids.isFluid(blockIds[count - 1]) && !Fluids.isFluid(runBlockId[run])
                    && isHidden(column, cursors, runBottomY[run], runTopY[run])) {
                    bottomY[count - 1] = runBottomY[run];
                    continue;
                }
                topY[count] = runTopY[run];
                bottomY[count] = runBottomY[run];
                blockIds[count] = runBlockId[run];
                count++;
            }
        }
        // Closing offset, so runEnd of the last column is valid.
        offsets[ChunkColumns.COLUMN_COUNT] = count;
        return new ChunkColumns(
            chunkX, chunkZ, offsets,
            Arrays.copyOf(topY, count), Arrays.copyOf(bottomY, count), Arrays.copyOf(blockIds, count),
            capBlockId, columnBiome, minTopY, maxTopY
        );
    }

    private boolean isHidden(final int column, final int @NotNull [] cursors, final int bottomY, final int topY) {
        // Short-circuits on the first neighbour that leaves the run exposed.
        return isSolidThrough(column - 16, cursors, 0, bottomY, topY)
            && isSolidThrough(column + 16, cursors, 1, bottomY, topY)
            && isSolidThrough(column - 1, cursors, 2, bottomY, topY)
            && isSolidThrough(column + 1, cursors, 3, bottomY, topY);
    }

    /** Cursors only move downward because runs are visited top-down. */
    private boolean isSolidThrough(
        final int column, final int @NotNull [] cursors, final int slot, final int bottomY, final int topY
    ) {
        final int end = runOffsets[column + 1];
        var run = cursors[slot];
        // Skips neighbour runs lying wholly above the range. Later runs of the same column have
        // lower tops, so these skipped runs never need another look.
        while (run < end && runBottomY[run] > topY) {
            run++;
        }
        cursors[slot] = run;
        // y is the highest height not yet shown to be covered.
        var y = topY;
        for (; run < end && y >= bottomY; run++) {
            // A gap between the covered part and this run's top exposes the side.
            if (runTopY[run] < y) {
                return false;
            }
            // A fluid neighbour does not cover the side.
            if (Fluids.isFluid(runBlockId[run])) {
                return false;
            }
            y = runBottomY[run] - 1;
        }
        // True only if coverage reached below bottomY. For range 65..50 and neighbour runs 80..60
        // and 59..40, y goes 65, 59, 39, so the result is true; running out of runs first gives
        // false.
        return y < bottomY;
    }
}
