/*
 * Blends biome tints per block column so colours fade smoothly across biome borders. at() maps a
 * block to its chunk and looks up that chunk's array of 256 blended tints, remembering the last
 * chunk so that consecutive blocks in one chunk skip the map. On a miss, blend() reads the 3x3
 * chunk neighbourhood from the source and builds a 20x20 grid of tints: the chunk plus RADIUS
 * cells of border on each side. It then either shares one tint across the chunk or runs a
 * separable 5x5 box blur over twelve colour channels. Arrays only ever enter the map, so each
 * chunk is blended at most once per instance.
 */
package net.evravia.taerra.rendering.sample;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.rendering.color.MapColorResolver;
import net.evravia.taerra.rendering.color.TintColors;

import org.bukkit.block.Biome;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BiomeBlend {
    /**
     * Column radius averaged on each side of the sampled column.
     */
    public static final int RADIUS = 2;

    private static final int CHUNK_SIZE = 16;
    /**
     * With RADIUS 2 this is 16 + 4 = 20 cells per axis, so every output column gets a full
     * five-cell window.
     */
    private static final int SPAN = CHUNK_SIZE + 2 * RADIUS;
    // Both axes see the same window, so the blur footprint is symmetric.
    private static final int WINDOW = 2 * RADIUS + 1;
    /**
     * Four tints times three RGB bytes gives twelve sums, plus one slot that counts contributing
     * non-null cells; COUNT (12) is the index of that slot.
     */
    private static final int CHANNELS = 13;
    private static final int COUNT = CHANNELS - 1;

    private final @NotNull ChunkColumnsSource source;
    private final @NotNull MapColorResolver colors;
    /**
     * Values are indexed by ChunkColumns.columnIndex and hold null for columns with no biome.
     */
    private final @NotNull Long2ObjectOpenHashMap<@Nullable TintColors @NotNull []> chunks = new Long2ObjectOpenHashMap<>();
    /**
     * lastKey and last memoize the most recent lookup; the start value only ensures that the first
     * call reaches the map.
     */
    private long lastKey = Long.MIN_VALUE;
    private @Nullable TintColors @NotNull [] last = new TintColors[0];

    public BiomeBlend(final @NotNull ChunkColumnsSource source, final @NotNull MapColorResolver colors) {
        this.source = source;
        this.colors = colors;
    }

    public @Nullable TintColors at(final int blockX, final int blockZ) {
        // Arithmetic shift floors toward negative infinity, so block -1 lands in chunk -1 at local
        // 15 (-1 & 15).
        final var chunkX = blockX >> 4;
        final var chunkZ = blockZ >> 4;
        final var key = ChunkCoordinate.key(chunkX, chunkZ);
        if (key != lastKey) {
            lastKey = key;
            last = chunks.computeIfAbsent(key, ignored -> blend(chunkX, chunkZ));
        }
        return last[ChunkColumns.columnIndex(blockX & 15, blockZ & 15)];
    }

    private @Nullable TintColors @NotNull [] blend(final int chunkX, final int chunkZ) {
        final var around = new ChunkColumns[9];
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                // Slot (offsetX + 1) * 3 + offsetZ + 1, so slot 4 is the chunk itself; a null slot
                // means the source had no columns there.
                around[(offsetX + 1) * 3 + offsetZ + 1] = source.columnsFor(chunkX + offsetX, chunkZ + offsetZ);
            }
        }
        // For chunkX 2 this gives originX 30, so cells 0..19 cover blocks 30..49.
        final var originX = chunkX * CHUNK_SIZE - RADIUS;
        final var originZ = chunkZ * CHUNK_SIZE - RADIUS;

        final var cells = new TintColors[SPAN * SPAN];
        Biome lastBiome = null;
        var lastVaries = false;
        TintColors lastTint = null;
        var uniform = true;
        for (int cellX = 0; cellX < SPAN; cellX++) {
            for (int cellZ = 0; cellZ < SPAN; cellZ++) {
                final var blockX = originX + cellX;
                final var blockZ = originZ + cellZ;
                // Picks the neighbour chunk holding this cell: for blockX 30 with chunkX 2, (30 >>
                // 4) - 2 + 1 = 0, the west column of around. Because RADIUS is below 16, the index
                // stays within 0..2 on both axes.
                final var columns = around[((blockX >> 4) - chunkX + 1) * 3 + (blockZ >> 4) - chunkZ + 1];
                final var biome = columns == null
                    ? null : columns.columnBiome(ChunkColumns.columnIndex(blockX & 15, blockZ & 15));
                // The tint is looked up again only when the biome object changes or when its tint
                // varies by position; otherwise the previous cell's tint is reused.
                if (biome != lastBiome) {
                    lastBiome = biome;
                    lastVaries = biome != null && colors.tintVaries(biome);
                    lastTint = biome == null ? null : colors.tintAt(biome, blockX, blockZ);
                } else if (lastVaries) {
                    lastTint = colors.tintAt(biome, blockX, blockZ);
                }
                cells[cellX * SPAN + cellZ] = lastTint;
                // Stays true only while every cell holds the very same non-null TintColors
                // instance from a biome whose tint does not vary.
                uniform &= lastTint != null && !lastVaries && lastTint == cells[0];
            }
        }
        if (uniform) {
            final var blended = new TintColors[ChunkColumns.COLUMN_COUNT];
            // All 256 entries share one instance, so no blur is needed.
            Arrays.fill(blended, cells[0]);
            return blended;
        }

        // Separable box blur: first sum the x window for every output row and cell z, then the z window per output.
        final var rows = new int[CHUNK_SIZE * SPAN * CHANNELS];
        // rows[(outX * SPAN + cellZ) * CHANNELS + c] holds the x-window sum over cells
        // outX..outX+4, whose centre cell outX + RADIUS is local column outX.
        for (int outX = 0; outX < CHUNK_SIZE; outX++) {
            for (int cellZ = 0; cellZ < SPAN; cellZ++) {
                final var base = (outX * SPAN + cellZ) * CHANNELS;
                for (int cellX = outX; cellX < outX + WINDOW; cellX++) {
                    final var cell = cells[cellX * SPAN + cellZ];
                    // Cells without a tint add nothing, not even to the count, so averages cover
                    // only tinted neighbours.
                    if (cell == null) {
                        continue;
                    }
                    add(rows, base, 0, cell.water());
                    add(rows, base, 3, cell.grass());
                    add(rows, base, 6, cell.foliage());
                    add(rows, base, 9, cell.dryFoliage());
                    rows[base + COUNT]++;
                }
            }
        }
        final var blended = new TintColors[ChunkColumns.COLUMN_COUNT];
        final var sums = new int[CHANNELS];
        for (int outX = 0; outX < CHUNK_SIZE; outX++) {
            for (int outZ = 0; outZ < CHUNK_SIZE; outZ++) {
                // The centre cell of output (outX, outZ) sits RADIUS cells into the grid on both
                // axes.
                if (cells[(outX + RADIUS) * SPAN + outZ + RADIUS] == null) {
                    // Void columns stay null; blur must not invent a tint on air.
                    continue;
                }
                Arrays.fill(sums, 0);
                // Adds five row sums along z, giving the full 5x5 footprint of up to 25 cells.
                for (int cellZ = outZ; cellZ < outZ + WINDOW; cellZ++) {
                    final var base = (outX * SPAN + cellZ) * CHANNELS;
                    for (int channel = 0; channel < CHANNELS; channel++) {
                        sums[channel] += rows[base + channel];
                    }
                }
                // The centre cell is non-null here and lies inside its own window, so count is
                // between 1 and 25 and the division in average cannot be by zero.
                final var count = sums[COUNT];
                blended[ChunkColumns.columnIndex(outX, outZ)] = new TintColors(
                    average(sums, 0, count), average(sums, 3, count),
                    average(sums, 6, count), average(sums, 9, count)
                );
            }
        }
        return blended;
    }

    private static void add(final int @NotNull [] sums, final int base, final int at, final int rgb) {
        // Splits 0xRRGGBB into three byte sums; at most 25 * 255 = 6375 per slot, far within int
        // range.
        sums[base + at] += rgb >> 16 & 0xFF;
        sums[base + at + 1] += rgb >> 8 & 0xFF;
        sums[base + at + 2] += rgb & 0xFF;
    }

    private static int average(final int @NotNull [] sums, final int at, final int count) {
        // Integer division truncates: red sums of 510 over 3 cells give 170. Each result is at
        // most 255, so the shifted fields never overlap, and the top byte is always zero.
        return ((sums[at] / count) << 16) | ((sums[at + 1] / count) << 8) | (sums[at + 2] / count);
    }
}
