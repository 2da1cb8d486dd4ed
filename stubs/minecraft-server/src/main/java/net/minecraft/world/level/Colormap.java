// Stand-in helper for Minecraft's biome colormap lookups (grass, foliage, dry foliage).
package net.minecraft.world.level;

final class Colormap {
    /** The colour of a lookup that misses the installed map (none installed, or too small): opaque magenta. */
    private static final int MISSING = 0xFFFF00FF;

    private Colormap() {
    }

    /**
     * Looks up a 256x256 row-major colormap. The column falls as temperature rises; the row falls as
     * temperature times downfall rises, so only the lower-left triangle of the map is ever read.
     */
    static int lookup(final int[] pixels, final double temperature, final double downfall) {
        final double t = Math.clamp(temperature, 0.0, 1.0);
        final double d = Math.clamp(downfall, 0.0, 1.0) * t;
        final int column = (int) ((1.0 - t) * 255.0);
        final int row = (int) ((1.0 - d) * 255.0);
        final int index = row << 8 | column;
        return index < pixels.length ? pixels[index] : MISSING;
    }
}
