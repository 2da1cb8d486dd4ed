package net.evravia.taerra.rendering.sample;

import java.util.Arrays;

import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.rendering.block.Fluids;
import net.evravia.taerra.rendering.style.SolidField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A solid field backed by sampled chunk columns, with a small direct-mapped cache of recently
 * used chunks in front of the source.
 */
public final class ColumnHeightField implements SolidField {

    /** 64 slots (8x8 chunks), indexed by the low chunk coordinate bits. */
    private static final int SLOT_BITS = 3;

    /**
     * 7: keeps the low three bits of a chunk coordinate.
     */
    private static final int SLOT_MASK = (1 << SLOT_BITS) - 1;

    private final @NotNull ChunkColumnsSource source;

    private final long @NotNull [] slotKeys = new long[1 << (2 * SLOT_BITS)];

    private final @Nullable ChunkColumns @NotNull [] slotColumns = new ChunkColumns[1 << (2 * SLOT_BITS)];

    private int ceilingY = Integer.MAX_VALUE;

    public ColumnHeightField(final @NotNull ChunkColumnsSource source) {
        this.source = source;
        // Marks every slot empty before the first lookup.
        Arrays.fill(this.slotKeys, Long.MIN_VALUE);
    }

    /**
     * Sets the ceiling that rays and top queries are capped at.
     *
     * @param ceilingY the highest y to consider
     */
    public void limitRaysTo(final int ceilingY) {
        this.ceilingY = ceilingY;
    }

    private @Nullable ChunkColumns chunk(final int chunkX, final int chunkZ) {
        // Uses the low three bits of each coordinate, e.g. chunk (9, -3) gives 1 and 5, slot 13.
        // Chunks a multiple of 8 apart share a slot and evict each other.
        final int slot = (chunkX & SLOT_MASK) << SLOT_BITS | (chunkZ & SLOT_MASK);
        final long key = ChunkCoordinate.key(chunkX, chunkZ);
        if (this.slotKeys[slot] != key) {
            this.slotKeys[slot] = key;
            // A null result is cached like any other, so the source is not asked again until
            // another chunk takes the slot.
            this.slotColumns[slot] = this.source.columnsFor(chunkX, chunkZ);
        }
        return this.slotColumns[slot];
    }

    @Override
    public boolean isSolidAt(final int blockX, final int blockY, final int blockZ) {
        // The arithmetic shift floors for negative blocks: x -1 is chunk -1, local x 15.
        final @Nullable ChunkColumns columns = chunk(blockX >> 4, blockZ >> 4);
        if (columns == null) {
            // unknown chunks count as empty
            return false;
        }
        final int run = columns.runIndexAt(
                ChunkColumns.columnIndex(blockX & 15, blockZ & 15), blockY);
        // A negative run index means no run at this y. Fluid runs don't count as solid.
        return run >= 0 && !Fluids.isFluid(columns.runBlockId(run));
    }

    @Override
    public int ceilingY() {
        return this.ceilingY;
    }

    /**
     * Returns the highest column top of all chunks overlapping the range, capped at the ceiling;
     * unknown chunks are skipped.
     */
    @Override
    public int topYBetween(
            final int fromX, final int fromZ,
            final int toX, final int toZ
    ) {
        int topY = Integer.MIN_VALUE;
        final int lastChunkX = Math.max(fromX, toX) >> 4;
        final int lastChunkZ = Math.max(fromZ, toZ) >> 4;
        for (int chunkX = Math.min(fromX, toX) >> 4; chunkX <= lastChunkX; chunkX++) {
            for (int chunkZ = Math.min(fromZ, toZ) >> 4; chunkZ <= lastChunkZ; chunkZ++) {
                final @Nullable ChunkColumns columns = chunk(chunkX, chunkZ);
                if (columns != null) {
                    topY = Math.max(topY, columns.maxTopY());
                }
            }
        }
        // Stays Integer.MIN_VALUE when every chunk in the range is unknown, unless the ceiling is
        // lower.
        return Math.min(topY, this.ceilingY);
    }
}
