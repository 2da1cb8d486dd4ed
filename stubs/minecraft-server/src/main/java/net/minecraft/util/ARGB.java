// Stand-in for Minecraft's ARGB colour helpers: only the two TAERRA calls.
package net.minecraft.util;

import java.awt.Color;

public final class ARGB {
    private ARGB() {
    }

    /** Packs an alpha and the low 24 RGB bits of {@code rgb} into one ARGB value. */
    public static int color(final int alpha, final int rgb) {
        return alpha << 24 | rgb & 0xFFFFFF;
    }

    /** Keeps the hue and saturation of {@code color}, sets its HSB brightness and keeps its alpha. */
    public static int setBrightness(final int color, final float brightness) {
        final float[] hsb = Color.RGBtoHSB(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, null);
        return color & 0xFF000000 | Color.HSBtoRGB(hsb[0], hsb[1], brightness) & 0xFFFFFF;
    }
}
