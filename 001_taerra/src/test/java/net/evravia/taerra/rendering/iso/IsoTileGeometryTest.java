/*
 * Checks the isometric screen mapping for every rotation: each tile found covering a chunk must
 * overlap that chunk's screen box and must list the chunk among its candidates again. Tile boxes
 * overlap no neighbour, but a single shared pixel counts as overlap.
 */
package net.evravia.taerra.rendering.iso;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.evravia.taerra.model.MapRotation;

import org.junit.jupiter.api.Test;

class IsoTileGeometryTest {

    @Test
    void tilesCoveringAChunkOverlapItAndFindItAgain() {
        for (final MapRotation rotation : MapRotation.values()) {
            final ScreenBounds chunk = IsoTileGeometry.chunkScreenBounds(3, -2, -64, 100, rotation);
            final List<int[]> tiles = new ArrayList<>();
            // 48 and -32 are chunk 3, -2 times 16 blocks, and 16 is its width, so tiles are looked
            // up from the same chunk the bounds were taken from.
            IsoTileGeometry.forEachTileCovering(48, -32, 16, -64, 101, rotation, (x, y) -> tiles.add(new int[]{x, y}));
            assertFalse(tiles.isEmpty());
            for (final int[] tile : tiles) {
                final ScreenBounds bounds = IsoTileGeometry.tileBounds(tile[0], tile[1], 0);
                assertTrue(bounds.intersects(chunk), rotation + " tile " + tile[0] + "/" + tile[1]);
                final boolean[] found = {false};
                IsoTileGeometry.forEachCandidateChunk(bounds, -64, 100, rotation,
                        (x, z) -> found[0] |= x == 3 && z == -2);
                assertTrue(found[0], rotation + " candidates of tile " + tile[0] + "/" + tile[1]);
            }
        }
    }

    @Test
    void boundsTouchingAtOnePixelIntersectButNeighboursDoNot() {
        final ScreenBounds tile = IsoTileGeometry.tileBounds(0, 0, 0);
        assertFalse(tile.intersects(IsoTileGeometry.tileBounds(1, 0, 0)));
        assertFalse(tile.intersects(IsoTileGeometry.tileBounds(0, -1, 0)));
        // A box starting at the tile's last pixel shares exactly that pixel, which the inclusive
        // bounds count as overlap.
        assertTrue(tile.intersects(new ScreenBounds(tile.maxX(), tile.maxY(), tile.maxX() + 5, tile.maxY() + 5)));
    }
}
