package net.evravia.taerra.mod.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeometryTest {

    @Test
    void hitTestsForAreasLinesAndWinding() {
        // A U shape: the notch (x 4..6, z 0..6) is outside, both arms and the base are inside.
        final double[][] u = {{0, 0}, {4, 0}, {4, 6}, {6, 6}, {6, 0}, {10, 0}, {10, 10}, {0, 10}};
        assertTrue(Geometry.contains(u, 2, 3));
        assertTrue(Geometry.contains(u, 8, 3));
        assertTrue(Geometry.contains(u, 5, 8));
        assertFalse(Geometry.contains(u, 5, 3), "the notch");
        assertFalse(Geometry.contains(u, -1, 5));
        assertFalse(Geometry.contains(u, 11, 5));
        assertFalse(Geometry.contains(u, 5, 11));
        // A row through the vertex (4, 6) counts it on one side only.
        assertTrue(Geometry.contains(u, 2, 6));
        assertFalse(Geometry.contains(u, 5, 5.999));

        // Distance to a segment is clamped to its ends.
        final double[] a = {0, 0};
        final double[] b = {10, 0};
        assertTrue(Geometry.near(a, b, 5, 1.0, 1.0));
        assertFalse(Geometry.near(a, b, 5, 1.01, 1.0));
        assertFalse(Geometry.near(a, b, 11.5, 0, 1.0), "past the end");
        assertTrue(Geometry.near(a, b, 10.6, 0.6, 1.0));
        assertTrue(Geometry.near(a, a, 0.6, 0.8, 1.0), "zero length falls back to the distance from a");
        assertFalse(Geometry.near(a, a, 0.8, 0.8, 1.0));

        // A path is open; a ring also tests the closing edge.
        final double[][] corner = {{0, 0}, {10, 0}, {10, 10}};
        assertTrue(Geometry.nearPath(corner, 10, 5, 0.5));
        assertFalse(Geometry.nearPath(corner, 5, 5, 0.5));
        assertTrue(Geometry.nearRing(corner, 5, 5, 0.5));
        assertFalse(Geometry.nearPath(new double[][] {{3, 3}}, 3, 3, 1.0), "one point has no segment");

        // Twice the signed area; reversing the ring flips the sign.
        final double[][] square = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        assertEquals(2.0, Geometry.signedArea(square));
        assertEquals(-2.0, Geometry.signedArea(new double[][] {{0, 1}, {1, 1}, {1, 0}, {0, 0}}));
        assertEquals(2 * (100 - 12), Geometry.signedArea(u));
    }
}
