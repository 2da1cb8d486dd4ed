package net.evravia.taerra.rendering.color;

/**
 * The biome tint a block takes its hue from.
 */
enum BiomeTint {
    /** Biome {@code water_color}. */
    WATER,
    /** Biome {@code grass_color} (including swamp noise). */
    GRASS,
    /** Biome {@code foliage_color}. */
    FOLIAGE,
    /** Biome {@code dry_foliage_color}. */
    DRY_FOLIAGE,
    /** The fixed birch foliage color, biome-independent. */
    BIRCH_FOLIAGE,
    /** The fixed evergreen foliage color, biome-independent. */
    EVERGREEN_FOLIAGE,
    /** The constant lily pad color. */
    LILY_PAD
}
