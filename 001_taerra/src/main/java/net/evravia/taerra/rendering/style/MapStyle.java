package net.evravia.taerra.rendering.style;

import org.jetbrains.annotations.NotNull;

/**
 * Style constants and colour helpers for compositing faces, water and depth.
 */
public final class MapStyle {

    /** Shade factor for side faces toward +x. */
    public static final float POSITIVE_X_FACE = 0.80f;
    /** Shade factor for side faces toward +z. */
    public static final float POSITIVE_Z_FACE = 0.62f;
    /**
     * Ambient-occlusion multiplier indexed by taller-neighbour count.
     */
    public static final float @NotNull [] OCCLUSION_LEVELS = {
            1.00f, 1.00f, 0.93f, 0.93f, 0.86f, 0.86f, 0.80f, 0.80f, 0.76f
    };
    /** Sun step along x. */
    public static final int SUN_STEP_X = 809;
    /** Sun step along z. */
    public static final int SUN_STEP_Z = -627;
    /** Shadow length per block of height in the isometric view. */
    public static final int ISO_SHADOW_LENGTH_PER_BLOCK = 4 * 512;
    /** Shadow length per block of height in the top-down view. */
    public static final int TOP_DOWN_SHADOW_LENGTH_PER_BLOCK = 4 * 256;
    /** Per-channel multiplier applied once per depth band. */
    public static final float @NotNull [] DEPTH_TINT = {0.84f, 0.90f, 0.98f};
    /** Water depth, in blocks, per tint band. */
    public static final int DEPTH_BAND_BLOCKS = 4;
    /** The highest depth band applied. */
    public static final int MAX_DEPTH_BANDS = 4;
    /** Side-face drops are clamped to this many blocks. */
    public static final int MAX_EDGE_DROP = 8;
    /** Shadow distance in the top-down view. */
    public static final int TOP_DOWN_SHADOW_DISTANCE = 32;
    /** Shadow distance in the isometric view. */
    public static final int ISO_SHADOW_DISTANCE = 64;
    /** Top-pixel weight used to compose adjacent vertical face widths. */
    public static final float TOP_FACE_WEIGHT = 2.0f;
    /** Water clarity. */
    public static final float WATER_CLARITY = 0.5f;
    /**
     * The opacity that deep water approaches.
     */
    public static final float WATER_MAX_OPACITY = 0.8f;
    /** Blend amount toward {@link #SHALLOW_TINT} for depth-1 water. */
    public static final float SHALLOW_GLINT = 0.1f;
    /** Shallow-water tint, {@code 0xFFCDEDE6}. */
    public static final int SHALLOW_TINT = 0xFFCDEDE6;
    /** Depths with their own opacity entry. */
    private static final int WATER_OPACITY_STEPS = 32;

    /**
     * Has 33 entries, so every depth from 0 to 32 has its own opacity.
     */
    private static final float @NotNull [] WATER_OPACITY = buildWaterOpacity();
    /**
     * Static initializers run in textual order, so DEPTH_TINT must stay declared above this line.
     */
    private static final float @NotNull [] @NotNull [] DEPTH_FACTORS = buildDepthFactors();

    private MapStyle() {
    }

    /**
     * Blend the top face and side faces into one pixel, shading the side colour with
     * {@link #POSITIVE_X_FACE} and {@link #POSITIVE_Z_FACE}.
     *
     * @param topSideRgb the top colour
     * @param sideRgb the unshaded side colour
     * @param eastDrop the height drop on the x side, in blocks
     * @param southDrop the height drop on the z side, in blocks
     * @param topWeight the weight of the top face
     * @return the composited colour
     */
    public static int blendFaces(
            final int topSideRgb,
            final int sideRgb,
            final int eastDrop,
            final int southDrop,
            final float topWeight
    ) {
        // Flat cells skip side shading and return the top colour with its alpha.
        if (eastDrop <= 0 && southDrop <= 0) return topSideRgb;
        return blendFaces(
                topSideRgb,
                shade(sideRgb, POSITIVE_X_FACE),
                shade(sideRgb, POSITIVE_Z_FACE),
                eastDrop,
                southDrop,
                topWeight
        );
    }

    /**
     * Same composition with caller-supplied side colours. Drops clamp to
     * {@link #MAX_EDGE_DROP}.
     *
     * @param topSideRgb the top colour
     * @param eastSideRgb the x-facing side colour
     * @param southSideRgb the z-facing side colour
     * @param eastDrop the height drop on the x side, in blocks
     * @param southDrop the height drop on the z side, in blocks
     * @param topWeight the weight of the top face
     * @return the composited colour
     */
    public static int blendFaces(
            final int topSideRgb,
            final int eastSideRgb,
            final int southSideRgb,
            final int eastDrop,
            final int southDrop,
            final float topWeight
    ) {
        if (eastDrop <= 0 && southDrop <= 0) return topSideRgb;
        // Negative drops weigh 0 and drops over MAX_EDGE_DROP weigh 8. For example, top weight 2,
        // east drop 3 and south drop 0 give red = (top × 2 + east × 3) / 5.
        final float eastWeight = Math.min(MAX_EDGE_DROP, Math.max(0, eastDrop));
        final float southWeight = Math.min(MAX_EDGE_DROP, Math.max(0, southDrop));
        final float totalWeight = topWeight + eastWeight + southWeight;
        final int r = (int) ((((topSideRgb >> 16) & 0xFF) * topWeight
                + ((eastSideRgb >> 16) & 0xFF) * eastWeight
                + ((southSideRgb >> 16) & 0xFF) * southWeight) / totalWeight);
        final int g = (int) ((((topSideRgb >> 8) & 0xFF) * topWeight
                + ((eastSideRgb >> 8) & 0xFF) * eastWeight
                + ((southSideRgb >> 8) & 0xFF) * southWeight) / totalWeight);
        final int b = (int) (((topSideRgb & 0xFF) * topWeight
                + (eastSideRgb & 0xFF) * eastWeight
                + (southSideRgb & 0xFF) * southWeight) / totalWeight);
        // Alpha comes from the top colour; channels are truncated, then capped at 255.
        return topSideRgb & 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    /**
     * Lift the top colour of a depth-1 cell toward {@link #SHALLOW_TINT} by
     * {@link #SHALLOW_GLINT}; deeper cells are untouched.
     *
     * @param topRgb the water top colour
     * @param depth the water depth in blocks
     * @return the possibly tinted colour
     */
    public static int shallow(final int topRgb, final int depth) {
        // Only depth exactly 1 is tinted; depth 0 and deeper water keep their colour.
        return depth == 1 ? blend(topRgb, SHALLOW_TINT, SHALLOW_GLINT) : topRgb;
    }

    private static float @NotNull [] buildWaterOpacity() {
        final float @NotNull [] table = new float[WATER_OPACITY_STEPS + 1];
        for (int depth = 0; depth <= WATER_OPACITY_STEPS; depth++) {
            // Opacity is 0.8 × (1 − 0.5^depth): depth 1 gives 0.4, 2 gives 0.6, 3 gives 0.7, and
            // 32 is within rounding of 0.8.
            table[depth] = WATER_MAX_OPACITY * (1f - (float) Math.pow(0.5, depth));
        }
        return table;
    }

    /**
     * Translucent water over the ground below, with opacity and tint growing with depth.
     *
     * @param ground the colour seen below the water
     * @param water lit water top colour
     * @param bakedDepth the water depth in blocks
     * @return the surface colour
     */
    public static int underwater(
            final int ground,
            final int water,
            final int bakedDepth
    ) {
        // Depth 0 or less is treated as 1, so water never becomes fully clear; depths over 32 use
        // the last entry. The tint step still gets the unclamped depth.
        final int clamped = Math.max(1, Math.min(WATER_OPACITY_STEPS, bakedDepth));
        return depthTinted(blend(ground, water, WATER_OPACITY[clamped]), bakedDepth);
    }

    private static float @NotNull [] @NotNull [] buildDepthFactors() {
        final float @NotNull [] @NotNull [] factors = new float[MAX_DEPTH_BANDS + 1][DEPTH_TINT.length];
        for (int band = 0; band <= MAX_DEPTH_BANDS; band++) {
            for (int channel = 0; channel < DEPTH_TINT.length; channel++) {
                // Band n multiplies each channel by the tint raised to the n-th power; band 0 is
                // all ones.
                factors[band][channel] = (float) Math.pow(DEPTH_TINT[channel], band);
            }
        }
        return factors;
    }

    /**
     * Darken a colour by {@link #DEPTH_TINT} once per {@link #DEPTH_BAND_BLOCKS}-block
     * depth band, up to {@link #MAX_DEPTH_BANDS}; band zero is left unchanged.
     */
    public static int depthTinted(final int rgb, final int bakedDepth) {
        // Depths 0..3 are band 0 and come back unchanged. Depth 10 is band 2, which scales red by
        // 0.84² ≈ 0.706. Depth 16 and deeper all use band 4.
        final int band = Math.min(MAX_DEPTH_BANDS, Math.max(0, bakedDepth) / DEPTH_BAND_BLOCKS);
        if (band == 0) return rgb;
        final float @NotNull [] factors = DEPTH_FACTORS[band];
        final int r = (int) (((rgb >> 16) & 0xFF) * factors[0]);
        final int g = (int) (((rgb >> 8) & 0xFF) * factors[1]);
        final int b = (int) ((rgb & 0xFF) * factors[2]);
        return rgb & 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    /**
     * The ambient-occlusion factor for a taller-neighbour count, capped at the table
     * end for larger counts.
     *
     * @param tallerNeighbors the taller-neighbour count (0..8)
     * @return the occlusion multiplier
     */
    public static float occlusion(final int tallerNeighbors) {
        // Zero or negative counts mean no occlusion.
        if (tallerNeighbors <= 0) return 1f;
        // Counts above 8 use the last entry, 0.76; the factor steps down every two neighbours.
        return OCCLUSION_LEVELS[Math.min(tallerNeighbors, OCCLUSION_LEVELS.length - 1)];
    }

    /**
     * Shade a colour by a factor, keeping its alpha byte.
     *
     * @param rgb the colour
     * @param factor the brightness multiplier
     * @return the shaded colour
     */
    public static int shade(
            final int rgb,
            final float factor
    ) {
        // The cap keeps factors above 1 from carrying into the next channel; results truncate
        // toward zero.
        final int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * factor));
        final int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * factor));
        final int b = Math.min(255, (int) ((rgb & 0xFF) * factor));
        return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Linear blend from one colour towards another.
     *
     * @param from the base colour
     * @param to the target colour
     * @param amount the blend factor [0,1]
     * @return the blended colour
     */
    public static int blend(
            final int from,
            final int to,
            final float amount
    ) {
        // At or below 0 the base comes back unchanged; at or above 1 the result is the target's
        // RGB with the base alpha.
        if (amount <= 0f) return from;
        if (amount >= 1f) return (from & 0xFF000000) | (to & 0xFFFFFF);
        // Channels are interpolated separately on sRGB bytes and truncated, so the blend rounds
        // down.
        final int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * amount);
        final int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * amount);
        final int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
