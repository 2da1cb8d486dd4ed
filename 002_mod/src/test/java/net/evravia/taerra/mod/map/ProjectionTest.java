package net.evravia.taerra.mod.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.evravia.taerra.mod.web.model.MapConfig;

import org.junit.jupiter.api.Test;

class ProjectionTest {
    private static final double EPS = 1e-9;
    private static final MapConfig CONFIG = new MapConfig(256, 3, new MapConfig.Isometric(256, 3, 32), null);

    @Test
    void blockAndMapRoundTripInEveryRotation() {
        final Projection top = Projection.of(CONFIG, false, 2);
        // Top-down ignores y and rotation: a deepest tile (32 units) spans tileSize blocks.
        assertArrayEquals(new double[] {1.25, -2.5}, top.toMap(10, 99, -20), EPS);
        assertArrayEquals(new double[] {10, -20}, top.toBlock(1.25, -2.5, 7), EPS);

        // The documented example: blockWidth 32 at rotation 0, (1, 1, 0) lies at (16, 8) before scaling.
        final Projection iso = Projection.isometric(CONFIG, 0);
        assertArrayEquals(new double[] {16 / 8.0, 8 / 8.0}, iso.toMap(1, 1, 0), EPS);
        // One block higher moves the point r (16) up.
        assertArrayEquals(new double[] {16 / 8.0, -8 / 8.0}, iso.toMap(1, 2, 0), EPS);

        final double[][] blocks = {{13, 70, -5}, {-100.5, -3, 42.25}, {0, 1, 0}, {7, 200, 7}};
        for (int rotation = 0; rotation < 4; ++rotation) {
            final Projection turned = Projection.isometric(CONFIG, rotation);
            final Projection next = Projection.isometric(CONFIG, rotation + 1 == 4 ? 0 : rotation + 1);
            for (final double[] b : blocks) {
                final double[] map = turned.toMap(b[0], b[1], b[2]);
                assertArrayEquals(new double[] {b[0], b[2]}, turned.toBlock(map[0], map[1], b[1]), EPS,
                        "round trip at rotation " + rotation);
                // Each quarter turn is the previous one applied to (z, -x).
                assertArrayEquals(turned.toMap(b[2], b[1], -b[0]), next.toMap(b[0], b[1], b[2]), EPS,
                        "quarter turn after rotation " + rotation);
            }
        }
        // Out-of-range rotations are treated as 0.
        assertArrayEquals(iso.toMap(3, 5, 9), Projection.isometric(CONFIG, 4).toMap(3, 5, 9), EPS);
        assertArrayEquals(iso.toBlock(3, 5, 9), Projection.isometric(CONFIG, -1).toBlock(3, 5, 9), EPS);
    }

    @Test
    void zoomLevelsTileSpanAndBearing() {
        assertEquals(256, Projection.tileUnits(0), EPS);
        assertEquals(32, Projection.tileUnits(3), EPS);
        assertEquals(1024, Projection.tileUnits(-2), EPS);

        assertEquals(3, Projection.closestZoom(CONFIG, true, 2), EPS);
        assertEquals(4, Projection.closestZoom(CONFIG, false, 2), EPS);
        final MapConfig wide = new MapConfig(512, 2, new MapConfig.Isometric(128, 4, 32), null);
        assertEquals(Math.log(512 / 64.0) / Math.log(2), Projection.closestZoom(wide, false, 1), EPS);
        assertEquals(Math.log(128 / 16.0) / Math.log(2), Projection.closestZoom(wide, true, 3), EPS);
        // A deepest tile always spans tileSize blocks top-down.
        assertEquals(512, Projection.tileUnits(2) / Projection.topDown(wide).unitsPerBlock(), EPS);
        assertEquals(1 / 16.0, Projection.isometric(wide, 0).unitsPerBlock(), EPS);

        // Top-down: yaw 0 faces +z (down the map), 90 faces -x (left), 180 faces -z (up), -90 faces +x (right).
        final Projection top = Projection.topDown(CONFIG);
        assertEquals(Math.PI, Math.abs(top.bearing(0)), EPS);
        assertEquals(-Math.PI / 2, top.bearing(90), EPS);
        assertEquals(0, top.bearing(180), EPS);
        assertEquals(Math.PI / 2, top.bearing(-90), EPS);
        // Isometric at rotation 0, +x runs right and down the screen, so facing +x points between right and down.
        final double east = Projection.isometric(CONFIG, 0).bearing(-90);
        assertEquals(Math.atan2(16, -8), east, EPS);
    }
}
