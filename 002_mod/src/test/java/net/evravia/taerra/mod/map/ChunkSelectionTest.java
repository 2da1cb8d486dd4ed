/*
 * Checks ChunkSelection, which maps block coordinates from brush, box and lasso strokes to chunks
 * stored as long keys, erasing instead when the last flag is true. rings() outlines the chunks as
 * loops of unit chunk edges. corners() turns a loop into block-space polygons that Geometry can
 * test.
 */
package net.evravia.taerra.mod.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChunkSelectionTest {

    @Test
    void brushBoxAndLassoPickTheChunksUnderBlocks() {
        for (final int[] chunk : new int[][] {{1, -1}, {-1, 1}, {Integer.MIN_VALUE, Integer.MAX_VALUE}, {-7, -9}}) {
            final long key = ChunkSelection.key(chunk[0], chunk[1]);
            assertEquals(chunk[0], ChunkSelection.chunkX(key));
            assertEquals(chunk[1], ChunkSelection.chunkZ(key));
        }

        final ChunkSelection selection = new ChunkSelection();
        // Block -1 lies in chunk -1, block -16 too, block -17 in chunk -2.
        selection.brush(-1, -16, false);
        assertEquals(Set.of(ChunkSelection.key(-1, -1)), selection.chunks());
        assertTrue(selection.contains(-16, -1));
        assertFalse(selection.contains(0, -1));
        assertFalse(selection.contains(-17, -1));
        selection.brush(-5, -5, true);
        assertTrue(selection.isEmpty());

        // A box from 20 to -5 covers chunks -1 to 1, whichever way it was dragged.
        assertArrayEquals(new int[] {-1, 0, 1, 2}, ChunkSelection.boxChunks(20, 40, -5, 0));
        selection.box(20, 40, -5, 0, false);
        assertEquals(9, selection.size());
        selection.box(-5, 0, 20, 40, true);
        assertTrue(selection.isEmpty());
        // Painting stops at MAX_CHUNKS, erasing still works.
        selection.box(0, 0, 129 * 16 - 1, 128 * 16 - 1, false);
        // Blocks 0 to 2063 by 0 to 2047 ask for 129 × 128 chunks, yet only MAX_CHUNKS are expected
        // to be kept.
        assertEquals(ChunkSelection.MAX_CHUNKS, selection.size());
        selection.brush(0, 0, true);
        assertEquals(ChunkSelection.MAX_CHUNKS - 1, selection.size());
        selection.clear();

        // A lasso takes the chunks whose centre it encloses, also below zero.
        selection.lasso(new double[][] {{0, 0}, {48, 0}, {48, 20}, {0, 20}}, false);
        // A chunk's centre lies 8 blocks in. Centres x 8, 24 and 40 fall inside 0 to 48, and z 8
        // inside 0 to 20, while z 24 does not.
        assertEquals(Set.of(ChunkSelection.key(0, 0), ChunkSelection.key(1, 0), ChunkSelection.key(2, 0)), selection.chunks());
        selection.clear();
        selection.lasso(new double[][] {{-32, -32}, {-1, -32}, {-1, -1}, {-32, -1}}, false);
        assertEquals(Set.of(ChunkSelection.key(-2, -2), ChunkSelection.key(-1, -2), ChunkSelection.key(-2, -1), ChunkSelection.key(-1, -1)),
                selection.chunks());
        selection.lasso(new double[][] {{-32, -32}, {0, 0}}, true);
        assertEquals(4, selection.size(), "two points enclose nothing");

        // Block lines touch the chunks on both sides.
        assertArrayEquals(new int[] {1, 2}, ChunkSelection.touching(32.0));
        assertArrayEquals(new int[] {2}, ChunkSelection.touching(40.0));
        assertArrayEquals(new int[] {-2, -1}, ChunkSelection.touching(-16.0));
        assertArrayEquals(new int[] {-1}, ChunkSelection.touching(-0.5));

        final int[] heights = {5, 1, 3, 9};
        // With count 4 the sorted values 1, 3, 5, 9 give the upper middle one, 5. Count 3 uses
        // only 5, 1, 3, giving 3.
        assertEquals(5, ChunkSelection.median(heights, 4));
        assertEquals(3, ChunkSelection.median(heights, 3));
        assertArrayEquals(new int[] {5, 1, 3, 9}, heights);
    }

    @Test
    void ringsOutlineTheSelectionAndItsHoles() {
        final ChunkSelection selection = new ChunkSelection();
        // A 3 x 3 block of chunks from (-1, -1) to (1, 1) with its centre erased.
        selection.box(-16, -16, 31, 31, false);
        final List<int[][]> solid = selection.rings();
        assertEquals(1, solid.size());
        assertSame(solid, selection.rings(), "cached while unchanged");
        selection.brush(0, 0, false);
        assertSame(solid, selection.rings(), "painting a chunk already there changes nothing");
        selection.brush(0, 0, true);
        final List<int[][]> holed = selection.rings();
        assertNotSame(solid, holed);
        assertEquals(2, holed.size());

        final int[][] outer = holed.get(0).length > holed.get(1).length ? holed.get(0) : holed.get(1);
        final int[][] inner = outer == holed.get(0) ? holed.get(1) : holed.get(0);
        // The outline of the 3 × 3 block has 3 unit edges per side, 12 in all. The one-chunk hole
        // has 4.
        assertEquals(12, outer.length);
        assertEquals(4, inner.length);
        final List<double[]> outerCorners = ChunkSelection.corners(outer);
        final List<double[]> innerCorners = ChunkSelection.corners(inner);
        // Straight runs collapse to four corners per ring, in block coordinates: -16 to 32 for the
        // outline and 0 to 16 for the hole.
        assertEquals(4, outerCorners.size());
        assertEquals(Set.of(List.of(-16.0, -16.0), List.of(32.0, -16.0), List.of(32.0, 32.0), List.of(-16.0, 32.0)),
                Set.copyOf(outerCorners.stream().map(p -> List.of(p[0], p[1])).toList()));
        assertEquals(Set.of(List.of(0.0, 0.0), List.of(16.0, 0.0), List.of(16.0, 16.0), List.of(0.0, 16.0)),
                Set.copyOf(innerCorners.stream().map(p -> List.of(p[0], p[1])).toList()));

        // Selection on the same hand of every edge: the hole winds against the outline.
        final double[][] outerRing = outerCorners.toArray(double[][]::new);
        final double[][] innerRing = innerCorners.toArray(double[][]::new);
        // Twice the area: 2 × 48 × 48 for the outline. The hole gives -2 × 16 × 16 because it
        // winds the other way.
        assertEquals(2 * 48 * 48, Geometry.signedArea(outerRing), 1e-9);
        assertEquals(-2 * 16 * 16, Geometry.signedArea(innerRing), 1e-9);
        // Together the rings tell what lies inside, even-odd.
        assertTrue(Geometry.contains(outerRing, 8, -8) && !Geometry.contains(innerRing, 8, -8));
        assertTrue(Geometry.contains(outerRing, 8, 8) && Geometry.contains(innerRing, 8, 8));

        // Two chunks touching only at a corner are outlined fully, 8 edges in all.
        selection.clear();
        assertTrue(selection.rings().isEmpty());
        selection.brush(0, 0, false);
        selection.brush(16, 16, false);
        // The shared corner does not merge the two chunks, so their two squares add up to 4 + 4
        // edges.
        assertEquals(8, selection.rings().stream().mapToInt(ring -> ring.length).sum());
    }
}
