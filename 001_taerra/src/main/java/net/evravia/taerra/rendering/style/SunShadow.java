package net.evravia.taerra.rendering.style;

import org.jetbrains.annotations.NotNull;

/**
 * The shadow model shared by the shaded rendering paths, so each casts the identical shadow from
 * the fixed design sun. It ray-marches away from that sun through a {@link HeightField}, and works
 * in pure block steps through a {@link SolidField} beneath an open surface. Sun steps are
 * fixed-point values with {@value #FIXED_POINT_BITS} fractional bits.
 */
public final class SunShadow {

    /**
     * Marks a column that no sample covers; isShadowed checks for it before comparing heights, so
     * such a column never occludes.
     */
    public static final int NO_COLUMN = Integer.MIN_VALUE;

    /**
     * One block is 1 << 10 = 1024 fixed-point units.
     */
    private static final int FIXED_POINT_BITS = 10;

    private SunShadow() {
    }

    /** The upper bound on how many blocks a ray of {@code maxDistance} steps moves along either axis. */
    public static int reach(final int maxDistance) {
        // Uses the larger of the two design sun step magnitudes, 809, so the bound holds on both
        // axes. Example: 64 steps give 64 * 809 >> 10 = 50 blocks. The result is at least 1.
        return Math.max(1, maxDistance * Math.max(Math.abs(MapStyle.SUN_STEP_X), Math.abs(MapStyle.SUN_STEP_Z)) >> FIXED_POINT_BITS);
    }

    /** How far the sun ray rises over {@code maxDistance} steps at the steep isometric pitch. */
    public static int isoDrop(final int maxDistance) {
        // With 2048 units per block the rise is ceil(maxDistance / 2). Example: 5 steps give (5120
        // + 2047) / 2048 = 3.
        return rise(maxDistance, MapStyle.ISO_SHADOW_LENGTH_PER_BLOCK);
    }

    /**
     * Whether terrain rising above the surface point casts a shadow onto it along the design sun
     * ray, sampled against the {@code field}.
     */
    public static boolean isShadowed(
        @NotNull final HeightField field,
        final int blockX,
        final int blockZ,
        final int topY,
        final int maxDistance
    ) {
        return isShadowed(field, blockX, blockZ, topY, maxDistance, MapStyle.SUN_STEP_X, MapStyle.SUN_STEP_Z);
    }

    /**
     * Whether terrain rising above the point casts a shadow along the sun ray stepping
     * {@code sunStepX}/{@code sunStepZ} fixed-point units per block. The march ends unshadowed once
     * the ray climbs above the {@linkplain HeightField#ceilingYNear ceiling near the point}.
     *
     * @return {@code true} when a sampled column reaches the ray within {@code maxDistance} steps
     */
    public static boolean isShadowed(
        @NotNull final HeightField field,
        final int blockX,
        final int blockZ,
        final int topY,
        final int maxDistance,
        final int sunStepX,
        final int sunStepZ
    ) {
        // Read once, because the ceiling near the origin bounds the whole march.
        final int ceilingY = field.ceilingYNear(blockX, blockZ);
        for (int step = 1; step <= maxDistance; step++) {
            final int sampleX = advance(blockX, step, sunStepX);
            final int sampleZ = advance(blockZ, step, sunStepZ);
            // With 1024 units per block the rise equals the step exactly, so the ray climbs one
            // block per step.
            final int rise = rise(step, 1 << FIXED_POINT_BITS);
            if (topY + rise > ceilingY) {
                // The ray has risen above anything that could still block it.
                return false;
            }
            final int occluderTop = field.topYAt(sampleX, sampleZ);
            // A column no sample covers casts nothing; the march goes on past it.
            if (occluderTop != NO_COLUMN && occluderTop >= topY + rise) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a solid block along the sun ray hides the point just below the open surface at
     * {@code openY}, marched block by block through a {@link SolidField}.
     */
    public static boolean isShadowedThrough(
        @NotNull final SolidField field,
        final int originX,
        final int openY,
        final int originZ,
        final int maxDistance,
        final int sunStepX,
        final int sunStepZ
    ) {
        // The first sample sits at openY, since rise(1, 2048) is 1. If that is already above the
        // field's ceiling, no later step can hit anything.
        if (maxDistance <= 0 || openY - 1 + rise(1, MapStyle.ISO_SHADOW_LENGTH_PER_BLOCK) > field.ceilingY()) {
            return false;
        }
        // The solid bed is bounded to the marched span alone, so the march can stop as soon as
        // the ray rises above it.
        final int topY = field.topYBetween(
            advance(originX, 1, sunStepX),
            advance(originZ, 1, sunStepZ),
            advance(originX, maxDistance, sunStepX),
            advance(originZ, maxDistance, sunStepZ)
        );
        for (int step = 1; step <= maxDistance; step++) {
            // Starts one below the open surface and climbs ceil(step / 2). Steps 1 and 2 sample
            // openY, and step 3 samples openY + 1.
            final int sampleY = openY - 1 + rise(step, MapStyle.ISO_SHADOW_LENGTH_PER_BLOCK);
            // The rise only grows, so once a sample is above the bed's top, every later sample is
            // too.
            if (sampleY > topY) {
                return false;
            }
            if (field.isSolidAt(
                advance(originX, step, sunStepX),
                sampleY,
                advance(originZ, step, sunStepZ)
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ceiling division of step * 1024 by lengthPerBlock, which must be positive.
     */
    private static int rise(final int step, final int lengthPerBlock) {
        return ((step << FIXED_POINT_BITS) + lengthPerBlock - 1) / lengthPerBlock;
    }

    /**
     * Example: step 3 at -627 gives 1881 >> 10 = 1, so the result is origin - 1, where flooring
     * would give origin - 2.
     */
    private static int advance(final int origin, final int step, final int perBlock) {
        // Truncates towards the origin in both directions, so a negative step mirrors a positive one.
        return perBlock >= 0
            ? origin + (step * perBlock >> FIXED_POINT_BITS)
            : origin - (step * -perBlock >> FIXED_POINT_BITS);
    }

}
