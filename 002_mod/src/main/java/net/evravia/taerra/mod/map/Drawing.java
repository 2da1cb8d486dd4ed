package net.evravia.taerra.mod.map;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One drawn outline: its chunk selection, the stroke a brush drew, and whether it paints or erases.
 */
public record Drawing(
    @NotNull ChunkSelection chunks,
    double @Nullable [][] stroke,
    boolean erasing,
    @NotNull List<double[]> points,
    boolean closed,
    boolean smooth,
    @Nullable Integer color,
    @Nullable String hidden
) {
    /**
     * These accessors return the stored objects themselves, so a change to the selection or the
     * points list shows through every holder of this drawing.
     */
    public @NotNull ChunkSelection chunks() {
        return this.chunks;
    }

    public @NotNull List<double[]> points() {
        return this.points;
    }

    public @Nullable Integer color() {
        return this.color;
    }

    public @Nullable String hidden() {
        return this.hidden;
    }
}
