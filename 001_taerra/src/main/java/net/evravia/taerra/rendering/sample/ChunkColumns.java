/*
 * Holds one chunk's terrain as 256 columns of vertical runs, each run an inclusive top and bottom
 * y with a block id, plus a cap block id and a biome per column. The runs of all columns sit in
 * flat parallel arrays, and runOffsets gives each column's slice. Within a column, runs are
 * ordered top-down, as ChunkColumnsBuilder requires, and topY, runIndexAt and bedY depend on that
 * order. minTopY and maxTopY summarize the columns' top heights and can be packed into one long by
 * heights().
 */
package net.evravia.taerra.rendering.sample;

import net.evravia.taerra.rendering.block.BlockTypes;
import net.evravia.taerra.rendering.block.Fluids;

import org.bukkit.block.Biome;
import org.bukkit.block.BlockType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChunkColumns {
    public static final int COLUMN_COUNT = 16 * 16;
    /** Null topY for columns that contain no runs. */
    public static final int EMPTY_COLUMN = Integer.MIN_VALUE;
    /** Heights sentinel for chunks whose heights are not known yet. */
    public static final long UNKNOWN_HEIGHTS = Long.MIN_VALUE;
    /** Heights sentinel for chunks that have no columns. */
    public static final long MISSING_HEIGHTS = Long.MAX_VALUE;

    private final int chunkX;
    private final int chunkZ;
    /**
     * Holds 257 entries: column c owns runs [runOffsets[c], runOffsets[c + 1]), and the last entry
     * is the total run count.
     */
    private final int @NotNull [] runOffsets;
    private final short @NotNull [] runTopY;
    private final short @NotNull [] runBottomY;
    private final int @NotNull [] runBlockId;
    private final int @NotNull [] capBlockId;
    private final Biome @NotNull [] columnBiome;
    private final int minTopY;
    private final int maxTopY;

    ChunkColumns(
        final int chunkX, final int chunkZ,
        final int @NotNull [] runOffsets,
        final short @NotNull [] runTopY, final short @NotNull [] runBottomY, final int @NotNull [] runBlockId,
        final int @NotNull [] capBlockId,
        final Biome @NotNull [] columnBiome,
        final int minTopY, final int maxTopY
    ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.runOffsets = runOffsets;
        this.runTopY = runTopY;
        this.runBottomY = runBottomY;
        this.runBlockId = runBlockId;
        this.capBlockId = capBlockId;
        this.columnBiome = columnBiome;
        this.minTopY = minTopY;
        this.maxTopY = maxTopY;
    }

    public static int columnIndex(final int localX, final int localZ) {
        // Local x goes into the high nibble: (3, 5) gives 53. Both values must be 0..15.
        return (localX << 4) | localZ;
    }

    public static @NotNull ChunkColumnsBuilder builder(final int chunkX, final int chunkZ) {
        return new ChunkColumnsBuilder(chunkX, chunkZ);
    }

    /** Min top y in the high word, max in the low. */
    public static int minTopOf(final long heights) {
        // The arithmetic shift restores the signed min from the high word.
        return (int) (heights >> 32);
    }

    public static int maxTopOf(final long heights) {
        // The narrowing cast keeps the low 32 bits, which restores a negative max as well.
        return (int) heights;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public int runStart(final int columnIndex) {
        return runOffsets[columnIndex];
    }

    public int runEnd(final int columnIndex) {
        return runOffsets[columnIndex + 1];
    }

    public int runTopY(final int runIndex) {
        return runTopY[runIndex];
    }

    public int runBottomY(final int runIndex) {
        return runBottomY[runIndex];
    }

    public int runBlockId(final int runIndex) {
        return runBlockId[runIndex];
    }

    public @NotNull BlockType runBlockType(final int runIndex) {
        return BlockTypes.byId(runBlockId[runIndex]);
    }

    /** Block id of the column's cap block, or -1 when it has none. */
    public int capBlockId(final int columnIndex) {
        return capBlockId[columnIndex];
    }

    public @Nullable BlockType capBlockType(final int columnIndex) {
        final var capBlockId = this.capBlockId[columnIndex];
        return capBlockId == -1 ? null : BlockTypes.byId(capBlockId);
    }

    /** Null when the column carries no biome. */
    public @Nullable Biome columnBiome(final int columnIndex) {
        return columnBiome[columnIndex];
    }

    public int topY(final int columnIndex) {
        final var start = runStart(columnIndex);
        if (start == runEnd(columnIndex)) {
            return EMPTY_COLUMN;
        }
        // The first run in the slice is the highest one.
        return runTopY[start];
    }

    public int runIndexAt(final int columnIndex, final int y) {
        final var end = runEnd(columnIndex);
        for (int runIndex = runStart(columnIndex); runIndex < end; runIndex++) {
            // Runs go downward, so once y is above a run's top no lower run can contain it. With
            // runs 64..60 and 55..40, y 58 misses the first run and is above 55, so the result is
            // -1.
            if (y > runTopY[runIndex]) {
                return -1;
            }
            if (y >= runBottomY[runIndex]) {
                return runIndex;
            }
        }
        return -1;
    }

    /**
     * Top of the first non-fluid run below the column's fluid runs; for a column of only fluid runs, the bottom of
     * the last one.
     */
    public int bedY(final int columnIndex) {
        final var firstRun = runStart(columnIndex);
        final var lastRun = runEnd(columnIndex);
        var runIndex = firstRun;
        // Skips the leading fluid runs from the top down.
        while (runIndex < lastRun && Fluids.isFluid(runBlockId[runIndex])) {
            runIndex++;
        }
        // Without leading fluid, the bed is simply the top run, or EMPTY_COLUMN for an empty
        // column.
        if (runIndex == firstRun) {
            return firstRun == lastRun ? EMPTY_COLUMN : runTopY[firstRun];
        }
        // With water 62..50 over stone 49..0 the result is 49; if every run is fluid, the bottom
        // of the lowest one is returned.
        return runIndex < lastRun ? runTopY[runIndex] : runBottomY[runIndex - 1];
    }

    public boolean isSolidAt(final int columnIndex, final int y) {
        // True inside any run, fluid runs included, since runIndexAt ignores the block id.
        return runIndexAt(columnIndex, y) >= 0;
    }

    public int minTopY() {
        return minTopY;
    }

    public int maxTopY() {
        return maxTopY;
    }

    public long heights() {
        // The low word is masked so that a negative max cannot sign-extend over the min: min 60,
        // max -5 keeps 60 in the high word.
        return ((long) minTopY << 32) | (maxTopY & 0xFFFFFFFFL);
    }

    public boolean isEmpty() {
        // maxTopY stays EMPTY_COLUMN only when no column received any run.
        return maxTopY == EMPTY_COLUMN;
    }
}
