package net.evravia.taerra.rendering.color;

import org.jetbrains.annotations.Nullable;

/**
 * Computes baked map colors for a block.
 */
public interface BlockColors {
    /**
     * Computes the top face color.
     *
     * @param tints the biome tint snapshot, may be {@code null}
     * @return the top color, packed RGB
     */
    int topColor(@Nullable TintColors tints);

    /**
     * Computes the side face color.
     *
     * @param tints the biome tint snapshot, may be {@code null}
     * @return the side color, packed RGB
     */
    int sideColor(@Nullable TintColors tints);

    /**
     * Whether this block's terrain is emissive.
     *
     * @return {@code true} for light-emitting blocks; {@code false} by default
     */
    default boolean emitsLight() {
        // Non-emissive unless an implementation overrides this, so every block counts as not
        // emitting light by default.
        return false;
    }
}
