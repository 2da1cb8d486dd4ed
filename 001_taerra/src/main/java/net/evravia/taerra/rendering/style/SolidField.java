package net.evravia.taerra.rendering.style;

/**
 * Solid occupancy of voxels, for shadow casting.
 */
public interface SolidField {

    /**
     * Whether the voxel at a world position is solid.
     *
     * @param x the block x
     * @param y the block y
     * @param z the block z
     * @return {@code true} if the voxel is solid
     */
    boolean isSolidAt(int x, int y, int z);

    /**
     * The ceiling Y.
     *
     * @return the ceiling Y
     */
    int ceilingY();

    /**
     * The Y of the topmost solid block within a span of a column.
     *
     * @param x the block x
     * @param z the block z
     * @param fromY the lowest cell of the span
     * @param toY the highest cell of the span
     * @return the span's top solid Y
     */
    int topYBetween(int x, int z, int fromY, int toY);
}
