package net.evravia.taerra.rendering.block;

/**
 * How much of a column's block cell a terrain block fills, ascending.
 *
 * <ul>
 *   <li>{@link #NONE} - render the column underneath (flowers, torches, air)</li>
 *   <li>{@link #THIN} - render the block's top layered over the column
 *       underneath (grass, fern, carpets, leaf litter)</li>
 *   <li>{@link #FULL} - render the block's top and hide whatever is
 *       underneath (stone, water - anything that blocks vision)</li>
 * </ul>
 */
public enum BlockShape {
    /** No visible face; the column underneath shows through. */
    NONE,
    /** A thin top layered over the column underneath. */
    THIN,
    /** A full solid top that hides everything underneath. */
    FULL
}
