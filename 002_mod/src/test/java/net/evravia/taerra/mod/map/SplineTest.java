package net.evravia.taerra.mod.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SplineTest {

    @Test
    void curvePassesThroughEveryPointWithBoundedSteps() {
        final double[] a = {0, 64, 0};
        final double[] b = {7, 64, 0};
        final double[] c = {7, 70, 100};
        final List<double[]> curve = Spline.through(List.of(a, b, c));
        // 7 blocks take 4 steps; about 100 are capped at 32.
        assertEquals(1 + 4 + 32, curve.size());
        assertSame(a, curve.getFirst());
        assertArrayEquals(b, curve.get(4), 1e-9);
        assertArrayEquals(c, curve.getLast(), 1e-9);
        // Evenly spaced points on a line stay on it, each sample advancing.
        final List<double[]> line = Spline.through(List.of(new double[] {0, 0, 0}, new double[] {4, 2, 0}, new double[] {8, 4, 0}));
        for (int i = 1; i < line.size(); ++i) {
            assertEquals(line.get(i)[0] / 2, line.get(i)[1], 1e-9);
            assertTrue(line.get(i)[0] > line.get(i - 1)[0]);
        }

        // Coincident points still get one step; a single point is returned on its own.
        assertEquals(2, Spline.through(List.of(a, a.clone())).size());
        assertEquals(List.of(a), Spline.through(List.of(a)));
    }
}
