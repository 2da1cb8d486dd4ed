package net.evravia.taerra.rendering.tile;

import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.evravia.taerra.model.MapView;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The measured depths of the quadtree pyramid of each layer: how deep the pyramid goes and the
 * top level that holds tiles. Alongside, the area covered by the top-down pyramid is remembered at
 * a coarse grain.
 */
public final class PyramidDepths {

    /** The largest span that still counts as fitting. */
    static final int FIT_TILES = 2;

    /** How many levels below the measured depth the area is taken from, bounded by the top level. */
    static final int AREA_LEVELS = 5;

    /**
     * The resolution the area is kept at, in blocks. Both the measured area and its extension snap
     * every position to the same cells, so a rendered tile always lies inside the area covering it.
     */
    static final int AREA_GRAIN = 512;

    @NotNull
    private final Function<TileCoordinate, List<TileCoordinate>> tilesAt;
    /**
     * Keyed by the layer coordinate from layer(), so every tile of a layer shares one entry.
     */
    @NotNull
    private final Map<TileCoordinate, Integer> depths = new ConcurrentHashMap<>();
    @NotNull
    private final Map<TileCoordinate, int[]> areas = new ConcurrentHashMap<>();

    public PyramidDepths(@NotNull final Function<TileCoordinate, List<TileCoordinate>> tilesAt) {
        this.tilesAt = tilesAt;
    }

    /**
     * Zeroes zoom and position, leaving only what identifies the layer.
     */
    private static @NotNull TileCoordinate layer(@NotNull final TileCoordinate tile) {
        return tile.at(0, 0, 0);
    }

    /**
     * The side length a square of tiles needs to hold every given tile: the larger of the two axis
     * extents, one-based, or zero for no tiles.
     */
    private static int span(@NotNull final List<TileCoordinate> tiles) {
        if (tiles.isEmpty()) {
            return 0;
        }
        final IntSummaryStatistics x = tiles.stream().mapToInt(TileCoordinate::x).summaryStatistics();
        final IntSummaryStatistics z = tiles.stream().mapToInt(TileCoordinate::z).summaryStatistics();
        // Example: x from -1 to 2 and a single z gives max(3, 0) + 1 = 4.
        return Math.max(x.getMax() - x.getMin(), z.getMax() - z.getMin()) + 1;
    }

    /**
     * Snaps outward to whole 512-block cells, with floorDiv so negative positions round down.
     * Example with 128 blocks per tile: x = -1 covers -512..-1, and x = 3 covers 0..511.
     */
    private static int @NotNull [] area(@NotNull final TileCoordinate tile) {
        final int size = TileGeometry.blocksPerTile(tile.zoom());
        return new int[] {
            Math.floorDiv(tile.x() * size, AREA_GRAIN) * AREA_GRAIN,
            Math.floorDiv(tile.z() * size, AREA_GRAIN) * AREA_GRAIN,
            Math.floorDiv((tile.x() + 1) * size - 1, AREA_GRAIN) * AREA_GRAIN + AREA_GRAIN - 1,
            Math.floorDiv((tile.z() + 1) * size - 1, AREA_GRAIN) * AREA_GRAIN + AREA_GRAIN - 1
        };
    }

    private static int @NotNull [] union(final int @NotNull [] first, final int @NotNull [] second) {
        return new int[] {
            Math.min(first[0], second[0]),
            Math.min(first[1], second[1]),
            Math.max(first[2], second[2]),
            Math.max(first[3], second[3])
        };
    }

    /** The remembered depth, or {@code null} when the layer was never measured. */
    public @Nullable Integer known(@NotNull final TileCoordinate tile) {
        return depths.get(layer(tile));
    }

    /**
     * Measures the pyramid of the tile's layer and remembers its depth, and for the top-down view
     * its area.
     *
     * <p>The top is the highest level, at most MAX_ZOOM, that holds tiles. When its span is too wide to
     * fit, the depth climbs through parent levels until the span fits; otherwise it may descend
     * while the level below is non-empty and still fits.
     *
     * @param mayShrink whether the depth may fall below the top level
     * @return the measured depth, the top level, and the top level's tiles
     */
    public synchronized @NotNull Measure measure(@NotNull final TileCoordinate tile, final boolean mayShrink) {
        final var layer = layer(tile);
        // Scans down from level MAX_ZOOM. If no level holds tiles, top and depth end at 0 with an empty
        // list.
        int top = TileGeometry.MAX_ZOOM;
        List<TileCoordinate> topTiles = tilesAt.apply(layer.at(top, 0, 0));
        while (topTiles.isEmpty() && top > 0) {
            top--;
            topTiles = tilesAt.apply(layer.at(top, 0, 0));
        }
        int depth = top;
        if (span(topTiles) > FIT_TILES) {
            var level = topTiles;
            // Parents are derived, not looked up, so climbing stops at MAX_ZOOM even if the span still
            // does not fit.
            while (depth < TileGeometry.MAX_ZOOM && span(level) > FIT_TILES) {
                // distinct collapses siblings that share a parent.
                level = level.stream().map(TileHierarchy::parentOf).distinct().toList();
                depth++;
            }
        } else if (mayShrink) {
            while (depth > 0) {
                final var below = tilesAt.apply(layer.at(depth - 1, 0, 0));
                // Stops at the first level below that is empty or too wide, so the depth never
                // rests on an empty level.
                if (below.isEmpty() || span(below) > FIT_TILES) {
                    break;
                }
                depth--;
            }
        }
        depths.put(layer, depth);
        if (layer.view() == MapView.TOP_DOWN) {
            // The area is the union of the tiles a few levels below the depth; with no tiles
            // there, the remembered area is dropped.
            tilesAt.apply(layer.at(Math.min(top, Math.max(0, depth - AREA_LEVELS)), 0, 0)).stream()
                .map(PyramidDepths::area)
                .reduce(PyramidDepths::union)
                .ifPresentOrElse(
                    area -> areas.put(layer, area),
                    () -> areas.remove(layer)
                );
        }
        return new Measure(depth, top, topTiles);
    }

    /**
     * The remembered area of the world's top-down pyramid as {@code minX, minZ, maxX, maxZ}, or
     * {@code null} when none is known.
     */
    public int @Nullable [] area(@NotNull final String world) {
        return areas.get(TileCoordinate.topDown(world, 0, 0, 0));
    }

    /**
     * Grows the remembered area to cover a freshly rendered top-down tile. A no-op for other views
     * and when the area was never measured.
     */
    public void extend(@NotNull final TileCoordinate tile) {
        if (tile.view() != MapView.TOP_DOWN) {
            return;
        }
        // Only grows an area that measure has already stored. Never-measured layers stay absent.
        areas.computeIfPresent(layer(tile), (layer, area) -> union(area, area(tile)));
    }

    /**
     * The result of one measurement: the depth it settled on, the top level, and the tiles of the
     * top level.
     */
    public record Measure(int depth, int top, @NotNull List<TileCoordinate> topTiles) {
    }
}
