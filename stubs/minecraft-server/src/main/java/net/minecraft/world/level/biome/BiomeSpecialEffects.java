// Stand-in for Minecraft's BiomeSpecialEffects: a biome's colour settings, as TAERRA's tints need them.
package net.minecraft.world.level.biome;

import java.util.Optional;
import java.util.Random;
import java.util.stream.IntStream;

public record BiomeSpecialEffects(
        int waterColor,
        Optional<Integer> grassColorOverride,
        Optional<Integer> foliageColorOverride,
        Optional<Integer> dryFoliageColorOverride,
        GrassColorModifier grassColorModifier) {

    /** How a biome alters its grass colour after the colormap or override. */
    public enum GrassColorModifier {
        NONE,
        /** Averages the colour with a fixed dark green. */
        DARK_FOREST,
        /** Ignores the colour: one of two swampy greens, chosen by a smooth noise over the block position. */
        SWAMP;

        int modifyColor(final double x, final double z, final int color) {
            return switch (this) {
                case NONE -> color;
                case DARK_FOREST -> ((color & 0xFEFEFE) + 0x28340A) >> 1;
                case SWAMP -> Noise.at(x * 0.0225, z * 0.0225) < -0.1 ? 0x4C763C : 0x6A7039;
            };
        }
    }

    /** A fixed-seed 2D gradient noise in about -1..1, smooth over a few dozen blocks at the scale above. */
    private static final class Noise {
        private static final int[] PERMUTATION = new int[512];

        static {
            final int[] shuffled = IntStream.range(0, 256).toArray();
            final Random random = new Random(2345L);
            for (int i = 255; i > 0; i--) {
                final int j = random.nextInt(i + 1);
                final int swap = shuffled[i];
                shuffled[i] = shuffled[j];
                shuffled[j] = swap;
            }
            for (int i = 0; i < PERMUTATION.length; i++) {
                PERMUTATION[i] = shuffled[i & 255];
            }
        }

        static double at(final double x, final double y) {
            final int cellX = (int) Math.floor(x);
            final int cellY = (int) Math.floor(y);
            final double fx = x - cellX;
            final double fy = y - cellY;
            final int px = cellX & 255;
            final int py = cellY & 255;
            final double u = fade(fx);
            final double v = fade(fy);
            final double bottom = lerp(u, gradient(PERMUTATION[PERMUTATION[px] + py], fx, fy),
                    gradient(PERMUTATION[PERMUTATION[px + 1] + py], fx - 1, fy));
            final double top = lerp(u, gradient(PERMUTATION[PERMUTATION[px] + py + 1], fx, fy - 1),
                    gradient(PERMUTATION[PERMUTATION[px + 1] + py + 1], fx - 1, fy - 1));
            return lerp(v, bottom, top);
        }

        private static double fade(final double t) {
            return t * t * t * (t * (t * 6 - 15) + 10);
        }

        private static double lerp(final double t, final double a, final double b) {
            return a + t * (b - a);
        }

        private static double gradient(final int hash, final double x, final double y) {
            return switch (hash & 3) {
                case 0 -> x + y;
                case 1 -> -x + y;
                case 2 -> x - y;
                default -> -x - y;
            };
        }
    }
}
