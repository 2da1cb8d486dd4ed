package net.evravia.taerra.mod.map;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3x2fStack;

/**
 * Pure shape arithmetic: how to paint a line, a ring, or a filled outline, and the hit-tests
 * (point in polygon, point near a path or ring).
 */
final class Geometry {
    private Geometry() {
    }

    /** Strokes a segment by rotating and stretching a unit quad, {@code width} pixels thick. */
    static void line(final @NotNull GuiGraphicsExtractor graphics, final double @NotNull [] from, final double @NotNull [] to, final int width, final int color) {
        // A one-pixel unit quad along X is turned to the segment's angle and stretched to its
        // length.
        final double dx = to[0] - from[0];
        final double dy = to[1] - from[1];
        final @NotNull Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate((float) from[0], (float) from[1]);
        pose.rotate((float) Math.atan2(dy, dx));
        pose.scale((float) Math.hypot(dx, dy), 1.0F);
        // Splits the width around the line, with the odd pixel going below. For example, width 3
        // covers -1 to 2.
        graphics.fill(0, -width / 2, 1, width - width / 2, color);
        pose.popMatrix();
    }

    /**
     * The last point joins back to the first, closing the ring.
     */
    static void ring(final @NotNull GuiGraphicsExtractor graphics, final double @NotNull [][] points, final int width, final int color) {
        for (int i = 0; i < points.length; ++i) {
            line(graphics, points[i], points[(i + 1) % points.length], width, color);
        }
    }

    /**
     * Fills a polygon by scanlines between the rows {@code from} and {@code to}. The ring is
     * shifted and scaled up to screen pixels and filled there, consecutive rows with the same
     * spans merged into one fill.
     */
    static void fillPolygon(final @NotNull GuiGraphicsExtractor graphics, final double @NotNull [][] ring, final int from, final int to, final int color, final double shiftX, final double shiftZ, final double zoom) {
        final double @NotNull [][] points = new double[ring.length][];
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < ring.length; ++i) {
            points[i] = new double[] {(ring[i][0] + shiftX) * zoom, (ring[i][1] + shiftZ) * zoom};
            min = Math.min(min, points[i][1]);
            max = Math.max(max, points[i][1]);
        }
        // The inverse of the shift and scale, so the fills land back in the caller's frame.
        final @NotNull Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Translating and then scaling maps a pixel p back to p / zoom - shift, which undoes
        // (point + shift) * zoom.
        pose.translate((float) -shiftX, (float) -shiftZ);
        pose.scale((float) (1.0 / zoom));
        final double @NotNull [] crossings = new double[ring.length];
        // An empty run to start with means the first row that has spans opens a run without
        // drawing anything.
        int @NotNull [] lit = new int[0];
        int litFrom = 0;
        // Rows limited to the requested range and the polygon's extent; the last row has no spans
        // and flushes the final run.
        final int last = (int) Math.min(Math.ceil((to + shiftZ) * zoom), Math.ceil(max));
        final int first = (int) Math.max(Math.floor((from + shiftZ) * zoom), Math.floor(min));
        for (int y = first; y <= last; ++y) {
            int @NotNull [] spans = new int[0];
            if (y < last) {
                // Sampling at the row centre keeps rows from landing exactly on integer vertices.
                final int count = crossings(points, y + 0.5, crossings);
                Arrays.sort(crossings, 0, count);
                // Dropping an odd trailing crossing keeps the spans in pairs.
                spans = new int[count & ~1];
                for (int i = 0; i < spans.length; ++i) {
                    spans[i] = (int) Math.round(crossings[i]);
                }
            }
            if (!Arrays.equals(spans, lit)) {
                for (int i = 0; i + 1 < lit.length; i += 2) {
                    // Covers the rows from litFrom up to, but not including, y, in scaled pixels.
                    graphics.fill(lit[i], litFrom, lit[i + 1], y, color);
                }
                lit = spans;
                litFrom = y;
            }
        }
        pose.popMatrix();
    }

    /**
     * Even-odd rule: the point is inside when an odd number of edges cross its row to its left.
     */
    static boolean contains(final double @NotNull [][] ring, final double x, final double z) {
        final double @NotNull [] crossings = new double[ring.length];
        final int count = crossings(ring, z, crossings);
        int odd = 0;
        for (int i = 0; i < count; ++i) {
            if (crossings[i] < x) {
                ++odd;
            }
        }
        return odd % 2 == 1;
    }

    static boolean near(final double @NotNull [] a, final double @NotNull [] b, final double x, final double z, final double tolerance) {
        final double dx = b[0] - a[0];
        final double dz = b[1] - a[1];
        final double length = dx * dx + dz * dz;
        // The projection is clamped to the segment. A zero-length segment falls back to the
        // distance from a.
        final double t = length == 0.0 ? 0.0 : Math.clamp(((x - a[0]) * dx + (z - a[1]) * dz) / length, 0.0, 1.0);
        return Math.hypot(a[0] + t * dx - x, a[1] + t * dz - z) <= tolerance;
    }

    static boolean nearPath(final double @NotNull [][] points, final double x, final double z, final double tolerance) {
        for (int i = 0; i + 1 < points.length; ++i) {
            if (near(points[i], points[i + 1], x, z, tolerance)) {
                return true;
            }
        }
        return false;
    }

    static boolean nearRing(final double @NotNull [][] points, final double x, final double z, final double tolerance) {
        for (int i = 0; i < points.length; ++i) {
            if (near(points[i], points[(i + 1) % points.length], x, z, tolerance)) {
                return true;
            }
        }
        return false;
    }

    /** Twice the signed area of the ring; its sign gives the winding direction. */
    static double signedArea(final double @NotNull [][] points) {
        double sum = 0.0;
        for (int i = 0; i < points.length; ++i) {
            final double[] next = points[(i + 1) % points.length];
            // Shoelace sum. For example, the unit square (0,0), (1,0), (1,1), (0,1) gives 2.
            sum += points[i][0] * next[1] - next[0] * points[i][1];
        }
        return sum;
    }

    /** Writes the X of every edge crossing the line at this Z into {@code out}, returning their count. */
    static int crossings(final double @NotNull [][] ring, final double z, final double @NotNull [] out) {
        // out needs room for ring.length crossings.
        int count = 0;
        // j trails i and starts at the last point, so the closing edge is counted too.
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            final double[] a = ring[i];
            final double[] b = ring[j];
            // Half-open test: a vertex lying exactly on z counts on one side only, and horizontal
            // edges never count, so the division never has a zero denominator.
            if (a[1] > z != b[1] > z) {
                out[count++] = a[0] + (z - a[1]) / (b[1] - a[1]) * (b[0] - a[0]);
            }
        }
        return count;
    }
}
