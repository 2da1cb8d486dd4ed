// Stand-in for Minecraft's PalettedContainer: a cubic grid of values kept as a palette plus one index per cell.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.LongStream;

public final class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Strategy<T> strategy;
    private final List<T> palette;
    private final Map<T, Integer> paletteIndex;
    /** Palette indices in YZX order: index = (y * edge + z) * edge + x. */
    private final short[] cells;

    /** A grid of the strategy's size with every cell set to {@code initial}. */
    public PalettedContainer(final Strategy<T> strategy, final T initial) {
        this.strategy = strategy;
        this.palette = new ArrayList<>(List.of(initial));
        this.paletteIndex = new HashMap<>(Map.of(initial, 0));
        this.cells = new short[strategy.size()];
    }

    private PalettedContainer(final PalettedContainer<T> source) {
        this.strategy = source.strategy;
        this.palette = new ArrayList<>(source.palette);
        this.paletteIndex = new HashMap<>(source.paletteIndex);
        this.cells = source.cells.clone();
    }

    /** Coordinates are within the grid: 0..15 for block states, 0..3 (quarter blocks) for biomes. */
    public synchronized T get(final int x, final int y, final int z) {
        return this.palette.get(this.cells[this.cell(x, y, z)]);
    }

    public synchronized void set(final int x, final int y, final int z, final T value) {
        Objects.requireNonNull(value, "value");
        if (this.palette.size() == Short.MAX_VALUE && !this.paletteIndex.containsKey(value)) {
            this.dropUnused();
        }
        final int index = this.paletteIndex.computeIfAbsent(value, v -> {
            this.palette.add(v);
            return this.palette.size() - 1;
        });
        this.cells[this.cell(x, y, z)] = (short) index;
    }

    public synchronized PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    /**
     * Packs as saved in a chunk section: the palette lists the values present, in order of first cell; each cell's
     * index is {@code strategy} bits wide, packed from the low bits up, never spanning two longs.
     */
    @Override
    public synchronized PackedData<T> pack(final Strategy<T> strategy) {
        if (strategy.size() != this.cells.length) {
            throw new IllegalArgumentException("Strategy size " + strategy.size() + " != " + this.cells.length);
        }
        final List<T> entries = new ArrayList<>();
        final int[] remap = new int[this.palette.size()];
        Arrays.fill(remap, -1);
        final int[] packed = new int[this.cells.length];
        for (int i = 0; i < this.cells.length; i++) {
            final int index = this.cells[i];
            if (remap[index] < 0) {
                remap[index] = entries.size();
                entries.add(this.palette.get(index));
            }
            packed[i] = remap[index];
        }
        final int bits = strategy.bitsFor(entries.size());
        if (bits == 0) {
            return new PackedData<>(List.copyOf(entries), Optional.empty());
        }
        final int perLong = 64 / bits;
        final long[] data = new long[(packed.length + perLong - 1) / perLong];
        for (int i = 0; i < packed.length; i++) {
            data[i / perLong] |= (long) packed[i] << i % perLong * bits;
        }
        return new PackedData<>(List.copyOf(entries), Optional.of(LongStream.of(data)));
    }

    /** Rebuilds the palette from the values still present, so overwritten values do not exhaust the indices. */
    private void dropUnused() {
        final List<T> used = new ArrayList<>();
        final Map<T, Integer> usedIndex = new HashMap<>();
        for (int i = 0; i < this.cells.length; i++) {
            final T value = this.palette.get(this.cells[i]);
            this.cells[i] = (short) (int) usedIndex.computeIfAbsent(value, v -> {
                used.add(v);
                return used.size() - 1;
            });
        }
        this.palette.clear();
        this.palette.addAll(used);
        this.paletteIndex.clear();
        this.paletteIndex.putAll(usedIndex);
    }

    private int cell(final int x, final int y, final int z) {
        final int edge = this.strategy.edgeBits;
        final int mask = (1 << edge) - 1;
        if ((x | y | z) < 0 || (x | y | z) > mask) {
            throw new IndexOutOfBoundsException("(" + x + ", " + y + ", " + z + ") outside a grid of edge " + (mask + 1));
        }
        return (y << edge | z) << edge | x;
    }
}
