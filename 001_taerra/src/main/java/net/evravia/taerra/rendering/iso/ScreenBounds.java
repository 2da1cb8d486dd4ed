package net.evravia.taerra.rendering.iso;

/**
 * An inclusive pixel box in isometric screen space.
 *
 * @param minX the leftmost column
 * @param minY the topmost row
 * @param maxX the rightmost column, inclusive
 * @param maxY the bottom row, inclusive
 */
public record ScreenBounds(long minX, long minY, long maxX, long maxY) {

    /**
     * Reports whether the two boxes share at least one pixel.
     *
     * @param other the other box
     * @return true when they overlap
     */
    public boolean intersects(final ScreenBounds other) {
        return this.minX <= other.maxX && other.minX <= this.maxX
                && this.minY <= other.maxY && other.minY <= this.maxY;
    }
}
