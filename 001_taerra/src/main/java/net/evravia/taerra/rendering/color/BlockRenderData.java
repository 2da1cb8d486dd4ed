package net.evravia.taerra.rendering.color;

import net.evravia.taerra.rendering.block.BlockShape;

/**
 * Static block render data: per-face base (baked) colors, structural shape and
 * whether each face takes a biome tint. Biome tinting is applied at render
 * time; see {@link TintColors}.
 *
 * <p>Colors are packed RGB with an opaque alpha (e.g. {@code 0xFF1E90FF}).
 */
public record BlockRenderData(int topRgb, int sideRgb, BlockShape shape, boolean tintTop, boolean tintSide) {}
