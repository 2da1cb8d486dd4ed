package net.evravia.taerra.mod.pick;

import java.util.List;
import java.util.OptionalInt;

import net.evravia.taerra.mod.tile.TileKey;
import net.evravia.taerra.mod.web.model.Marker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Samples the server's per-tile pick buffers, fetched lazily and cached.
 */
public sealed interface PickCache permits PickCacheImpl {
    /** The key a ground trace is kept under. */
    static @NotNull String groundKey(final String world, final @NotNull Marker marker) {
        // The points are part of the key, so a moved outline gets a fresh trace. A trace is
        // computed only once per key.
        return world + " " + marker.id() + " " + marker.points();
    }

    /** The surface height at a block position, empty for an empty column, {@code null} while the buffer is not loaded. */
    @Nullable OptionalInt surface(@NotNull String world, int x, int z);

    /** The block {@code {x, y, z}} under a screen position, {@code null} while the buffer is not loaded or the cell is empty. */
    int @Nullable [] isometric(@NotNull String world, int rotation, int x, int y);

    /**
     * One ground-following polyline per outline side of the marker, kept under {@code key}.
     * {@code null} while a needed buffer is not loaded.
     */
    @Nullable List<List<double[]>> ground(@NotNull String key, @NotNull String world, @NotNull Marker marker);

    /** The same trace for an arbitrary outline of world points. */
    @Nullable List<List<double[]>> drape(@NotNull String world, @NotNull List<double[]> outline);

    /** Mark the buffer of a tile at maximum zoom for a refetch. */
    void refresh(@NotNull TileKey tile);

    /** Mark every buffer for a refetch. */
    void refreshAll();

    /** Mark one world's buffers for a refetch. */
    void refreshWorld(String world);
}
