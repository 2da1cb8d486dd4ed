package net.evravia.taerra.rendering.tile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;

import org.junit.jupiter.api.Test;

class PyramidDepthsTest {

    /** Zoom-0 tiles of world "w" and how far up their pyramid was built; levels above it are empty. */
    private final List<TileCoordinate> ground = new ArrayList<>();
    private int builtUpTo;

    private List<TileCoordinate> tilesAt(final TileCoordinate level) {
        List<TileCoordinate> tiles = level.zoom() > builtUpTo ? List.of() : ground;
        for (int zoom = 0; zoom < level.zoom(); zoom++) {
            tiles = tiles.stream().map(TileHierarchy::parentOf).distinct().toList();
        }
        return tiles;
    }

    @Test
    void depthClimbsOrShrinksToASpanOfTwoAndTheAreaSnapsToWholeCells() {
        final PyramidDepths depths = new PyramidDepths(this::tilesAt);
        final TileCoordinate anyTile = TileCoordinate.topDown("w", 5, 9, 9);
        // Four tiles in a row, x -1..2: their parents span -1..1 at zoom 1 and -1..0 from zoom 2 on.
        for (int x = -1; x <= 2; x++) {
            ground.add(TileCoordinate.topDown("w", 0, x, 0));
        }

        // Only zoom 0 is built: the depth climbs by derived parents until the span fits.
        PyramidDepths.Measure measure = depths.measure(anyTile, true);
        assertEquals(0, measure.top());
        assertEquals(4, measure.topTiles().size());
        assertEquals(2, measure.depth());
        assertEquals(2, depths.known(TileCoordinate.topDown("w", 0, 0, 0)));
        assertNull(depths.known(TileCoordinate.isometric("w", MapRotation.R90, 0, 0, 0)), "another layer");
        // The zoom-0 tiles cover blocks -64..191 x 0..63, snapped outward to 512-block cells.
        assertArrayEquals(new int[]{-512, 0, 511, 511}, depths.area("w"));
        depths.extend(TileCoordinate.topDown("w", 0, 10, -9));
        assertArrayEquals(new int[]{-512, -1024, 1023, 511}, depths.area("w"));
        depths.extend(TileCoordinate.isometric("w", MapRotation.R0, 0, 99, 99));
        depths.extend(TileCoordinate.topDown("other", 0, 0, 0));
        assertArrayEquals(new int[]{-512, -1024, 1023, 511}, depths.area("w"));
        assertNull(depths.area("other"), "never measured");

        // The whole pyramid is built: the top is 12, and the depth only shrinks when allowed, down
        // to the last level that still fits.
        builtUpTo = 12;
        assertEquals(12, depths.measure(anyTile, false).depth());
        // The area comes from five levels below the depth: zoom 7, 8192 blocks a tile.
        assertArrayEquals(new int[]{-8192, 0, 8191, 8191}, depths.area("w"));
        measure = depths.measure(anyTile, true);
        assertEquals(12, measure.top());
        assertEquals(2, measure.depth());

        // Tiles too far apart to fit even at zoom 12 stop the climb there.
        builtUpTo = 0;
        ground.add(TileCoordinate.topDown("w", 0, 3 * 4096, 0));
        assertEquals(12, depths.measure(anyTile, true).depth());

        // Nothing rendered: depth and top 0, and the remembered area is dropped.
        ground.clear();
        measure = depths.measure(anyTile, true);
        assertEquals(0, measure.depth());
        assertEquals(0, measure.top());
        assertNull(depths.area("w"));
    }
}
