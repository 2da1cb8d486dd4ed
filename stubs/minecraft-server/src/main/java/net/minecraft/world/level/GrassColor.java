// Stand-in for Minecraft's GrassColor: the grass colormap, installed by the caller, and its climate lookup.
package net.minecraft.world.level;

public final class GrassColor {
    private static volatile int[] pixels = new int[0];

    private GrassColor() {
    }

    /** Installs the 256x256 colormap, row-major ARGB pixels. */
    public static void init(final int[] pixels) {
        GrassColor.pixels = pixels;
    }

    public static int get(final double temperature, final double downfall) {
        return Colormap.lookup(pixels, temperature, downfall);
    }
}
