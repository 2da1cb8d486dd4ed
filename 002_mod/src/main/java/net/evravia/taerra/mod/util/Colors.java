/*
 * Converts colors between "#RRGGBB" strings, packed ARGB ints and HSV triples, and scales or
 * re-alphas packed colors, all through stateless static methods. argb falls back to opaque white
 * on bad input. shade and fromHsv return bare RGB with a zero alpha byte, so callers add opacity
 * with withAlpha.
 */
package net.evravia.taerra.mod.util;

import org.jetbrains.annotations.NotNull;

/**
 * Color math on ARGB ints.
 */
public final class Colors {
    private Colors() {
    }

    public static boolean isHex(@NotNull final String value) {
        return value.matches("#[0-9a-fA-F]{6}");
    }

    /**
     * Hex RRGGBB → opaque ARGB.
     */
    public static int argb(@NotNull final String hex) {
        try {
            // substring(1) skips the '#', so "#336699" parses to 0x336699 and gains the full alpha
            // byte: 0xFF336699. A bad digit or too many digits throws NumberFormatException, and
            // an empty string throws from substring; both land in the catch.
            return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        } catch (final RuntimeException e) {
            return 0xFFFFFFFF;
        }
    }

    @NotNull
    public static String hex(final int rgb) {
        // The mask drops the alpha byte so the result is always six lowercase digits, e.g.
        // 0xFF336699 gives "#336699".
        return "#%06x".formatted(rgb & 0xFFFFFF);
    }

    public static int withAlpha(final int alpha, final int color) {
        // The color's own alpha is discarded, e.g. withAlpha(0x80, 0xFF336699) gives 0x80336699.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * Multiply each channel by {@code factor} (shading ramp: 0 black … 1 base).
     */
    public static int shade(final int color, final double factor) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 cover blue, green and red; alpha is never copied. With factor
            // 0.5, 0x336699 becomes 0x1A334D (51 to 26, 102 to 51, 153 to 77, halves rounding up).
            out |= (int) Math.round(((color >> shift) & 0xFF) * factor) << shift;
        }
        return out;
    }

    /**
     * Hue degrees, saturation/value 0..1 → RGB int (no alpha).
     */
    public static int fromHsv(final double hue, final double saturation, final double value) {
        int out = 0;
        for (final int n : new int[]{5, 3, 1}) {
            // n = 5, 3, 1 yields red, green and blue in that order, each shifted in from the
            // right. For hue 0, saturation 1, value 1: red has k = 5, the clamp gives 0 and c = 1;
            // green and blue clamp to 1, giving c = 0, so the result is 0xFF0000.
            final double k = (n + hue / 60.0) % 6.0;
            final double c = value - value * saturation * Math.max(0.0, Math.min(k, Math.min(4.0 - k, 1.0)));
            out = (out << 8) | (int) Math.round(c * 255.0);
        }
        return out;
    }

    /**
     * RGB int → [hue 0..360, saturation 0..1, value 0..1].
     */
    public static double[] toHsv(final int rgb) {
        final double r = ((rgb >> 16) & 0xFF) / 255.0;
        final double g = ((rgb >> 8) & 0xFF) / 255.0;
        final double b = (rgb & 0xFF) / 255.0;
        final double max = Math.max(r, Math.max(g, b));
        final double d = max - Math.min(r, Math.min(g, b));
        final double h;
        if (d == 0.0) {
            h = 0.0;
        } else if (max == r) {
            // Adding 6 before the modulo keeps hue non-negative when blue exceeds green, e.g.
            // magenta (1, 0, 1) gives -1 + 6 = 5, which is 300°.
            h = ((g - b) / d + 6.0) % 6.0;
        } else if (max == g) {
            h = (b - r) / d + 2.0;
        } else {
            h = (r - g) / d + 4.0;
        }
        // Black has max 0, so saturation is set to 0 instead of dividing by zero.
        return new double[]{h * 60.0, max == 0.0 ? 0.0 : d / max, max};
    }
}
