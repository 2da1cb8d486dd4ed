package net.evravia.taerra.mod.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.evravia.taerra.mod.util.Colors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rasterizes the items of an OverlayScene into SIZE×SIZE ARGB tiles, one tile per OverlayKey.
 */
final class OverlayRaster {

    static final int SIZE = 256;

    /// Items whose extent is below this many GUI pixels are drawn as a single [Canvas#dot].
    static final double TINY = 3.0;

    /// The widest stroke, in GUI pixels; items are culled with this much margin around the tile.
    private static final int MAX_LINE = 3;

    /// The dash pattern of dashed strokes, in GUI pixels.
    private static final double DASH = 5;
    private static final double GAP = 3;

    /// How many zoom levels below {@code maxZoom} a level may sit before it gets the far treatment.
    static final int DETAIL_ZOOM_RANGE = 2;

    /// Alpha of the isometric ground outline.
    static final int GROUND_LINE = 0xE6;

    /// Alpha of far outlines and of tiny items' dots.
    static final int FAR_LINE = 0xB3;

    private OverlayRaster() {}

    /// Whether {@code level} lies at least [#DETAIL_ZOOM_RANGE] levels below {@code maxZoom}.
    static boolean far(final int maxZoom, final int level) {
        // For example, with maxZoom 5, level 3 is far (5 - 3 = 2) and level 4 is not.
        return maxZoom - level >= DETAIL_ZOOM_RANGE;
    }

    /// GUI pixels per overlay unit at {@code level} under a GUI scale of {@code pixels}.
    static double guiPerUnit(final int level, final double pixels) {
        // 2^level / pixels; for example, level 2 under a GUI scale of 2 gives 2 GUI pixels per
        // unit.
        return Math.scalb(1.0, level) / pixels;
    }

    /// The tile of {@code scene} at {@code key} as an image, or `null` when nothing was drawn.
    static @Nullable NativeImage render(final @NotNull OverlayScene scene, final @NotNull OverlayKey key) {
        final int @Nullable [] pixels = pixels(scene, key);
        if (pixels == null) return null;
        final @NotNull NativeImage image = new NativeImage(SIZE, SIZE, true);
        // Zero (fully transparent) pixels are skipped, so only texels that were drawn are written
        // into the image.
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) if (pixels[y * SIZE + x] != 0) image.setPixel(x, y, pixels[y * SIZE + x]);
        return image;
    }

    /// The ARGB pixels of {@code key}'s tile of {@code scene}, or `null` if nothing was drawn.
    static int @Nullable [] pixels(final @NotNull OverlayScene scene, final @NotNull OverlayKey key) {
        // A tile spans `units` map units over SIZE texels, so canvas.scale is texels per unit:
        // level 0 gives 256 units at scale 1, level 2 gives 64 units at scale 4.
        final double units = Projection.tileUnits(key.level());
        final @NotNull Canvas canvas = new Canvas(key.x() * units, key.y() * units, SIZE / units, scene.pixels());
        // Strokes can reach this far (in units) past an item's bounds, so cull with this margin.
        final double margin = MAX_LINE * scene.pixels() / canvas.scale;
        final double gui = guiPerUnit(key.level(), scene.pixels());
        final boolean far = far(scene.maxZoom(), key.level());
        for (final var item : scene.items()) {
            // Bounds are read as {minX, minY, maxX, maxY} in map units, both here and in
            // Canvas#dot.
            final double[] b = item.bounds();
            if (b[2] < canvas.originX - margin || b[0] > canvas.originX + units + margin) continue;
            if (b[3] < canvas.originY - margin || b[1] > canvas.originY + units + margin) continue;
            // An item counts as tiny when its extent, converted to GUI pixels, is under TINY.
            draw(canvas, scene, item, far, item.extent() * gui < TINY);
        }
        // drawn is set only when a pixel with non-zero alpha was blended, so a tile whose items
        // were all culled or fully transparent yields null.
        return canvas.drawn ? canvas.argb : null;
    }

    /// Draws one item onto {@code canvas}. Paths are stroked as lines and tiny items become a dot.
    /// Isometric items get ground, walls and face unless they are far or full height, in which
    /// case only their ground outline is drawn as a region.
    private static void draw(final @NotNull Canvas canvas, final @NotNull OverlayScene scene, final @NotNull OverlayItem item, final boolean far, final boolean tiny) {
        final int color = item.color();
        // Paths take precedence over the tiny and projection checks and are always stroked open, 2
        // GUI pixels wide.
        if (item.path() != null) {
            canvas.lines(item.path(), false, 2, color, item.dashed());
            return;
        }

        if (tiny) {
            canvas.dot(item.bounds(), Colors.withAlpha(FAR_LINE, color));
            return;
        }

        final var look = scene.look();
        // Top-down items draw only their face; ground and walls are isometric only.
        if (!scene.projection().isometric()) {
            region(canvas, look, item, item.face(), far);
            return;
        }

        final double[][] ground = item.ground();
        // An isometric item without ground draws nothing unless it is a path or tiny.
        if (ground == null) return;
        if (far || item.fullHeight()) {
            region(canvas, look, item, ground, far);
            return;
        }
        // Order matters because each step blends over the previous one: ground, then walls, then
        // the face on top.
        if (!item.hollow()) {
            canvas.fill(ground, Colors.withAlpha(look.ground(), color));
        }
        canvas.lines(ground, true, 2, Colors.withAlpha(GROUND_LINE, color), item.dashed());

        for (int i = 0; i < item.walls().size(); i++) {
            final double[][] wall = item.walls().get(i);
            // wallColors is indexed in step with walls, so it needs at least as many entries as
            // there are walls.
            canvas.fill(wall, Colors.withAlpha(look.wall(), item.wallColors()[i]));
            canvas.lines(wall, true, 1, Colors.withAlpha(look.wallLine(), color), false);
        }

        // The face is always stroked at full width here, since far items returned earlier.
        region(canvas, look, item, item.face(), false);
    }

    /// Fills {@code outline} unless the item is hollow and strokes it; far outlines are thinner
    /// and translucent.
    private static void region(
            final @NotNull Canvas canvas,
            final @NotNull Look look,
            final @NotNull OverlayItem item,
            final double @NotNull [][] outline,
            final boolean far) {
        final int color = item.color();
        if (!item.hollow()) {
            canvas.fill(outline, Colors.withAlpha(look.fill(), color));
        }
        canvas.lines(outline, true, far ? 1 : 2, far ? Colors.withAlpha(FAR_LINE, color) : color, item.dashed());
    }

    /// An ARGB tile being rasterized, with where the tile sits in the map, its scale, and whether
    /// anything has been drawn onto it.
    private static final class Canvas {
        /**
         * Row-major: texel (x, y) sits at y * SIZE + x.
         */
        private final int[] argb = new int[SIZE * SIZE];
        private final double originX;
        private final double originY;
        /// Texels per unit.
        private final double scale;
        /// Texels per GUI pixel ([OverlayScene#pixels()]).
        private final double pixels;
        private boolean drawn;

        private Canvas(final double originX, final double originY, final double scale, final double pixels) {
            this.originX = originX;
            this.originY = originY;
            this.scale = scale;
            this.pixels = pixels;
        }

        /**
         * Converts map units to texel coordinates relative to this tile's top-left corner.
         */
        private double[] texel(final double[] point) {
            return new double[] { (point[0] - originX) * scale, (point[1] - originY) * scale };
        }

        private void fill(final double[][] outline, final int color) {
            final double[][] texels = new double[outline.length][];
            for (int i = 0; i < outline.length; i++) texels[i] = texel(outline[i]);
            fillTexels(texels, color);
        }

        /// Strokes a polyline, each segment as a quad. Dashed strokes carry the dash pattern
        /// across segments.
        private void lines(final double[][] points, final boolean closed, final int width, final int color, final boolean dashed) {
            // A closed outline also strokes the edge from the last point back to the first. An
            // open one with n points has n - 1 segments, and an open one with one point draws
            // nothing.
            final int count = closed ? points.length : points.length - 1;
            // The width is split around the centerline by integer halves: width 2 spans -1..1 and
            // width 1 spans 0..1, so odd widths lean to one side. Both are scaled to texels.
            final double low = -(width / 2) * pixels;
            final double high = (width - width / 2) * pixels;
            final double dash = DASH * pixels;
            final double period = (DASH + GAP) * pixels;
            // Accumulated over all segments so the dash phase continues across corners.
            // Zero-length segments add nothing to it.
            double along = 0;
            for (int i = 0; i < count; i++) {
                final double[] a = texel(points[i]);
                final double[] b = texel(points[(i + 1) % points.length]);
                final double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
                if (length == 0) continue;
                final double dirX = (b[0] - a[0]) / length;
                final double dirY = (b[1] - a[1]) / length;

                double from = 0;
                while (from < length) {
                    // With pixels 1 (dash 5, period 8), phase 2 lies in a dash that ends 3 texels
                    // later, and phase 6 lies in a gap that ends 2 texels later.
                    final double phase = dashed ? (along + from) % period : 0;
                    // `to` is always greater than `from`, because phase is below dash inside a
                    // dash and below period inside a gap, so the loop always advances.
                    final double to = dashed ? Math.min(length, from + (phase < dash ? dash : period) - phase) : length;
                    // Steps that fall into a gap are skipped.
                    if (phase < dash) {
                        final double startX = a[0] + dirX * from;
                        final double startY = a[1] + dirY * from;
                        final double endX = a[0] + dirX * to;
                        final double endY = a[1] + dirY * to;
                        // perpendicular
                        final double px = -dirY;
                        final double py = dirX;
                        fillTexels(new double[][] {
                            { startX + px * low, startY + py * low },
                            { endX + px * low, endY + py * low },
                            { endX + px * high, endY + py * high },
                            { startX + px * high, startY + py * high },
                        }, color);
                    }
                    from = to;
                }
                along += length;
            }
        }

        /// Fills the texels covered by {@code bounds}, at least one texel in each direction.
        private void dot(final double[] bounds, final int color) {
            final double[] from = texel(new double[] { bounds[0], bounds[1] });
            final double[] to = texel(new double[] { bounds[2], bounds[3] });
            // Bounds that are inverted or smaller than one texel still cover one texel.
            final double right = Math.max(to[0], from[0] + 1);
            final double bottom = Math.max(to[1], from[1] + 1);
            fillTexels(new double[][] {
                { from[0], from[1] }, { right, from[1] }, { right, bottom }, { from[0], bottom },
            }, color);
        }

        /// Scanline-fills a polygon given in texel coordinates, sampling each row at its center.
        private void fillTexels(final double[][] points, final int color) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (final double[] p : points) {
                min = Math.min(min, p[1]);
                max = Math.max(max, p[1]);
            }
            final int first = (int) Math.max(0, Math.floor(min));
            final int last = (int) Math.min(SIZE, Math.ceil(max));
            // One slot per edge of the closed polygon.
            final double[] crossings = new double[points.length];
            for (int y = first; y < last; y++) {
                final int count = Geometry.crossings(points, y + .5, crossings);
                Arrays.sort(crossings, 0, count);
                // Crossings are paired as enter/exit. An unpaired last crossing is ignored.
                for (int i = 0; i + 1 < count; i += 2) {
                    // Rounding starts and ends to the nearest texel edge covers a texel roughly
                    // when its center lies inside the span. Spans are clipped to the tile.
                    final int from = (int) Math.max(0, Math.round(crossings[i]));
                    final int to = (int) Math.min(SIZE, Math.round(crossings[i + 1]));
                    for (int x = from; x < to; x++) blend(y * SIZE + x, color);
                }
            }
        }

        /// Source-over blends {@code source} onto the pixel at {@code index}.
        private void blend(final int index, final int source) {
            final int sourceAlpha = source >>> 24;
            // Returning here leaves `drawn` untouched, so invisible colors never make a tile count
            // as drawn.
            if (sourceAlpha == 0) return;
            drawn = true;
            final int target = argb[index];
            final int targetAlpha = target >>> 24;
            // An opaque source or an empty target is copied as is, skipping the arithmetic.
            if (sourceAlpha == 0xFF || targetAlpha == 0) {
                argb[index] = source;
                return;
            }
            // Straight-alpha source-over: result alpha is a + t·(1 - a), and each color channel is
            // the weighted average divided by it. For example, alpha 0x80 over an opaque target
            // gives alpha 1 with about half of each color. Alpha is above 0 here, so the division
            // is defined.
            final double a = sourceAlpha / 255.0;
            final double b = targetAlpha / 255.0 * (1 - a);
            final double alpha = a + b;
            int result = (int) Math.round(alpha * 255) << 24;
            // Shifts 0, 8 and 16 cover the three color bytes; the alpha byte was set above.
            for (int shift = 0; shift <= 16; shift += 8) {
                final double channel = ((source >> shift & 0xFF) * a + (target >> shift & 0xFF) * b) / alpha;
                result |= (int) Math.round(channel) << shift;
            }
            argb[index] = result;
        }
    }
}
