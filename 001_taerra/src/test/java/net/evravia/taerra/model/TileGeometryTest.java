/*
 * Checks the top-down tile grid: a zoom-0 tile spans 64 blocks and each zoom doubles that; the
 * plugin's zoom maps onto Leaflet's; and block and chunk positions floor into tile indices, so
 * negative positions land one tile lower.
 */
package net.evravia.taerra.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TileGeometryTest {

    @Test
    void blocksAndChunksFloorIntoTilesWhoseSpanDoublesEachZoom() {
        assertEquals(64, TileGeometry.blocksPerTile(0));
        assertEquals(512, TileGeometry.blocksPerTile(3), "one region");
        // 64 doubled twelve times gives 262144, so MAX_ZOOM is 12 here.
        assertEquals(262144, TileGeometry.blocksPerTile(TileGeometry.MAX_ZOOM));

        assertEquals(4, TileGeometry.toLeafletZoom(0));
        // Leaflet zoom is 4 minus the zoom, so 12 maps to -8, and only -8 through 4 are valid, as
        // 5 and -9 show.
        assertEquals(-8, TileGeometry.toLeafletZoom(TileGeometry.MAX_ZOOM));
        for (int zoom = 0; zoom <= TileGeometry.MAX_ZOOM; zoom++) {
            assertEquals(zoom, TileGeometry.fromLeafletZoom(TileGeometry.toLeafletZoom(zoom)));
            assertTrue(TileGeometry.isValidLeafletZoom(TileGeometry.toLeafletZoom(zoom)));
        }
        assertFalse(TileGeometry.isValidLeafletZoom(5));
        assertFalse(TileGeometry.isValidLeafletZoom(-9));

        // Negative blocks round down, so block -1 lies in tile -1 and block -65 in tile -2.
        assertEquals(TileCoordinate.topDown("w", 0, -1, 1), TileGeometry.blockToTile(-1, 64, 0, "w"));
        assertEquals(TileCoordinate.topDown("w", 0, -2, 0), TileGeometry.blockToTile(-65, 63, 0, "w"));
        // At zoom 3 a tile spans 512 blocks: 511 is the last block of tile 0, and -512 is the
        // first block of tile -1.
        assertEquals(TileCoordinate.topDown("w", 3, 0, -1), TileGeometry.blockToTile(511, -512, 3, "w"));
        // A zoom-1 tile of 128 blocks spans 8 chunks of 16 blocks, so chunk -1 floors to tile -1
        // and chunk 31 to tile 3.
        assertEquals(TileCoordinate.topDown("w", 1, -1, 3), TileGeometry.chunkToTile(-1, 31, 1, "w"));
        // At zoom 0 a tile spans 4 chunks: chunk -4 begins tile -1, and chunk 3 is still in tile
        // 0.
        assertEquals(TileCoordinate.topDown("w", 0, -1, 0), TileGeometry.chunkToTile(-4, 3, 0, "w"));
    }
}
