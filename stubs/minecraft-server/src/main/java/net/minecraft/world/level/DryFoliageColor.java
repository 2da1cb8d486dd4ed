// Stand-in for Minecraft's DryFoliageColor: the dry foliage colormap, installed by the caller, and its climate lookup.
package net.minecraft.world.level;

public final class DryFoliageColor {
    private static volatile int[] pixels = new int[0];

    private DryFoliageColor() {
    }

    /** Installs the 256x256 colormap, row-major ARGB pixels. */
    public static void init(final int[] pixels) {
        DryFoliageColor.pixels = pixels;
    }

    public static int get(final double temperature, final double downfall) {
        return Colormap.lookup(pixels, temperature, downfall);
    }
}
