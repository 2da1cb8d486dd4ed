package net.evravia.taerra.rendering.color;

/**
 * The biome tint colours at one column.
 *
 * @param water      water tint
 * @param grass      grass tint
 * @param foliage    foliage tint
 * @param dryFoliage dry foliage tint
 */
public record TintColors(int water, int grass, int foliage, int dryFoliage) {
}
