package net.evravia.taerra.rendering.style;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The sunlight and sky-light model for map faces, computed in linear light with a
 * saturation boost in Oklab and cached per thread.
 */
public final class Lighting {

    /** The top face. */
    public static final int TOP = 0;
    /** The face toward +x. */
    public static final int POSITIVE_X = 1;
    /** The face toward +z. */
    public static final int POSITIVE_Z = 2;
    /** Faces emitting their own light; drawn like an unshadowed, unoccluded {@link #TOP} face. */
    public static final int EMISSIVE = 3;
    /** Water surfaces; receive a small sheen on lit faces. */
    public static final int WATER = 4;
    /** No contact at the face. */
    public static final int NO_CONTACT = 0;
    /** The face meets a contact at its foot. */
    public static final int CONTACT_FOOT = 1;
    /** The face meets a contact one block outward. */
    public static final int CONTACT_NEAR = 2;

    // Sun and sky illuminant colours in linear RGB.
    private static final float @NotNull [] SUN = {0.95f, 0.80f, 0.52f};
    /**
     * A blue-heavy sky against a warm sun; both multiply the linear channels.
     */
    private static final float @NotNull [] SKY = {0.20f, 0.28f, 0.50f};

    // Sun and sky exposure per face orientation (TOP, POSITIVE_X, POSITIVE_Z, EMISSIVE, WATER).
    private static final float @NotNull [] SUN_ON_FACE = {1.0f, 0.70f, 0.00f, 1.0f, 1.0f};
    /**
     * These arrays are indexed by the face constants, so their order must follow TOP..WATER.
     * POSITIVE_Z faces get no sun and slightly more sky than the top.
     */
    private static final float @NotNull [] SKY_ON_FACE = {1.0f, 0.60f, 1.05f, 1.0f, 1.0f};
    // Sky exposure and ground-bounce strength per contact level.
    private static final float @NotNull [] CONTACT_SKY = {1.0f, 0.45f, 0.72f};
    /**
     * Level 0 adds no bounce, so bounce returns early for it.
     */
    private static final float @NotNull [] BOUNCE = {0.00f, 0.25f, 0.12f};
    private static final float SATURATION = 1.20f;
    private static final float WATER_SHEEN = 0.04f;
    /**
     * Linear values above this knee are squeezed toward 1.0 before encoding.
     */
    private static final double SHOULDER_KNEE = 0.85;

    private static final float @NotNull [] TO_LINEAR = new float[256];

    private Lighting() {
    }

    static {
        // The table decodes sRGB bytes to linear; byte 128 maps to about 0.216.
        for (int i = 0; i < 256; i++) {
            final float c = i / 255f;
            TO_LINEAR[i] = c <= 0.04045f
                    ? c / 12.92f
                    : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
        }
    }

    private static Long2IntOpenHashMap newCache() {
        final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();
        // 0 also means "absent", so a lit colour of exactly 0 is never remembered and is
        // recomputed on each call.
        cache.defaultReturnValue(0);
        return cache;
    }

    // Per-thread memo of lit colours; 0 marks a missing entry.
    private static final ThreadLocal<Long2IntOpenHashMap> CACHE =
            ThreadLocal.withInitial(Lighting::newCache);
    /**
     * Kept apart from CACHE because both keys put a colour in the low 32 bits. Neither map is ever
     * cleared, so each grows with the distinct inputs its thread sees.
     */
    private static final ThreadLocal<Int2ObjectOpenHashMap<Long2IntOpenHashMap>> BOUNCE_CACHE =
            ThreadLocal.withInitial(Int2ObjectOpenHashMap::new);

    /**
     * Light one face colour. The result is cached on colour, face orientation, occlusion,
     * shadow and contact level.
     *
     * @param argb the face colour
     * @param faceDirection one of {@link #TOP}, {@link #POSITIVE_X}, {@link #POSITIVE_Z},
     *        {@link #EMISSIVE} or {@link #WATER}
     * @param tallerNeighbors the taller-neighbor count (0..8) for ambient occlusion
     * @param shadowed whether the face lies in sun shadow
     * @param overheadContact the contact level
     * @return the lit colour
     */
    public static int face(
            final int argb,
            final int faceDirection,
            final int tallerNeighbors,
            final boolean shadowed,
            final int overheadContact
    ) {
        // One cache probe per face instead of the colour transforms per pixel.
        final long key = argb & 0xFFFFFFFFL
                | (long) faceDirection << 32
                | (long) Math.min(15, tallerNeighbors) << 35
                | (shadowed ? 1L << 39 : 0L)
                | (long) overheadContact << 41;
        // Key layout: colour in bits 0–31, direction in 32–34 (so it must stay below 8), neighbour
        // count capped at 15 in 35–38, shadow in bit 39, contact level from bit 41.
        final Long2IntOpenHashMap cache = CACHE.get();
        int lit = cache.get(key);
        if (lit == 0) {
            // Emissive faces reuse TOP exposure with occlusion 1, no shadow and full contact sky,
            // ignoring the passed count, shadow and contact. Otherwise overheadContact must be
            // 0..2 because it indexes CONTACT_SKY.
            lit = faceDirection == EMISSIVE
                    // Emitted light is unshadowed and never occlusion-darkened.
                    ? light(argb, TOP, 1f, false, 1f)
                    : light(
                            argb,
                            faceDirection,
                            MapStyle.occlusion(tallerNeighbors),
                            shadowed,
                            CONTACT_SKY[overheadContact]
                    );
            cache.put(key, lit);
        }
        return lit;
    }

    /**
     * Add contact-conditioned one-bounce ground bleed in linear RGB after direct and sky
     * terms. Cached on the lit colour, the albedo colour, the ground colour and the contact level.
     *
     * @param litArgb direct/sky lit face color
     * @param albedoArgb local sampled material
     * @param groundArgb ground-contact surface color
     * @param contactLevel 0/1/2 contact level
     * @return face color plus the bounce
     */
    public static int bounce(
            final int litArgb,
            final int albedoArgb,
            final int groundArgb,
            final int contactLevel
    ) {
        // contactLevel must be 0..2 because it indexes BOUNCE.
        if (BOUNCE[contactLevel] == 0f) return litArgb;
        final long key = (litArgb & 0xFFFFFFFFL)
                | ((long) (groundArgb & 0xFFFFFF) << 32);
        final Long2IntOpenHashMap cache =
                BOUNCE_CACHE.get().computeIfAbsent(albedoArgb & 0xFFFFFF, albedo -> newCache());
        // The contact level sits from bit 56, above the ground's 24 RGB bits in 32–55; ground
        // alpha is not part of the key.
        final long levelKey = key ^ ((long) contactLevel << 56);
        int bounced = cache.get(levelKey);
        if (bounced == 0) {
            final float amount = BOUNCE[contactLevel];
            // Each channel is linear lit plus amount × albedo × ground. At level 1, with both
            // channels at 255, the channel gains 0.25. The sum is clamped without the shoulder.
            bounced = clamped(
                    litArgb,
                    TO_LINEAR[litArgb >> 16 & 255]
                            + amount * TO_LINEAR[albedoArgb >> 16 & 255] * TO_LINEAR[groundArgb >> 16 & 255],
                    TO_LINEAR[litArgb >> 8 & 255]
                            + amount * TO_LINEAR[albedoArgb >> 8 & 255] * TO_LINEAR[groundArgb >> 8 & 255],
                    TO_LINEAR[litArgb & 255]
                            + amount * TO_LINEAR[albedoArgb & 255] * TO_LINEAR[groundArgb & 255]
            );
            cache.put(levelKey, bounced);
        }
        return bounced;
    }

    private static int light(
            final int argb,
            final int faceDirection,
            final float occlusion,
            final boolean shadowed,
            final float contactSky
    ) {
        // Sun is zero in shadow. Occlusion can at most halve it (0.76 gives 0.88), and contactSun
        // ranges from 0.6 to 1.0.
        float sun = (shadowed ? 0f : SUN_ON_FACE[faceDirection])
                * (0.5f + 0.5f * occlusion) * contactSun(contactSky);
        // Sky takes occlusion and contact at full strength: a +z face with occlusion 0.86 and
        // contact 1 gets 1.05 × 0.86 = 0.903.
        final float sky = SKY_ON_FACE[faceDirection] * occlusion * contactSky;
        // Lit water faces get a small constant sheen.
        final float sheen = faceDirection == WATER ? (shadowed ? 0f : WATER_SHEEN) : 0f;
        // The sheen is added after the albedo product, so it brightens dark water as much as light
        // water.
        float r = TO_LINEAR[argb >> 16 & 0xFF] * (SUN[0] * sun + SKY[0] * sky)
                + SUN[0] * sheen;
        float g = TO_LINEAR[argb >> 8 & 0xFF] * (SUN[1] * sun + SKY[1] * sky)
                + SUN[1] * sheen;
        float b = TO_LINEAR[argb & 0xFF] * (SUN[2] * sun + SKY[2] * sky)
                + SUN[2] * sheen;

        // Boost saturation in Oklab by scaling both chroma axes.
        final double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        final double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        final double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        final double lightness = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s;
        // Only the two chroma axes are scaled; lightness is kept as it is.
        final double chromaA = (1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s) * SATURATION;
        final double chromaB = (0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s) * SATURATION;
        // Inverse Oklab: cube back to LMS, then convert to linear RGB below, where channels can
        // leave 0..1.
        final double lPrime = Math.pow(lightness + 0.3963377774 * chromaA + 0.2158037573 * chromaB, 3.0);
        final double mPrime = Math.pow(lightness - 0.1055613458 * chromaA - 0.0638541728 * chromaB, 3.0);
        final double sPrime = Math.pow(lightness - 0.0894841775 * chromaA - 1.2914855480 * chromaB, 3.0);
        return encode(
                argb,
                4.0767416621 * lPrime - 3.3077115913 * mPrime + 0.2309699292 * sPrime,
                -1.2684380046 * lPrime + 2.6097574011 * mPrime - 0.3413193965 * sPrime,
                -0.0041960863 * lPrime - 0.7034186147 * mPrime + 1.7076147010 * sPrime
        );
    }

    private static int encode(final int source, final double r, final double g, final double b) {
        return (source & 0xFF000000)
                | toSrgb(shoulder(r)) << 16
                | toSrgb(shoulder(g)) << 8
                | toSrgb(shoulder(b));
    }

    private static int clamped(
            final int source,
            final double r,
            final double g,
            final double b
    ) {
        return (source & 0xFF000000)
                | toSrgb(r) << 16
                | toSrgb(g) << 8
                | toSrgb(b);
    }

    // Soft roll-off above the knee that reaches 1.0 with zero slope.
    private static double shoulder(final double value) {
        // The overshoot is capped at twice the range, where the curve reaches 1.0 with zero slope.
        // For example, 0.95 becomes 0.85 + 0.1 − 0.01/0.6 ≈ 0.933.
        if (value <= SHOULDER_KNEE) return value;
        final double range = 1.0 - SHOULDER_KNEE;
        final double over = Math.min(value - SHOULDER_KNEE, range * 2.0);
        return SHOULDER_KNEE + over - (over * over) / (4.0 * range);
    }

    private static float contactSun(final float contactSky) {
        // Contact sky 1 keeps full sun; contact-foot sky 0.45 gives 0.78.
        return 0.6f + 0.4f * contactSky;
    }

    private static int toSrgb(final double value) {
        // Clamping happens first, so out-of-range values settle at 0 or 255 before the sRGB curve.
        final double c = Math.max(0.0, Math.min(1.0, value));
        final double encoded = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1d / 2.4) - 0.055;
        return (int) Math.round(encoded * 255d);
    }
}
