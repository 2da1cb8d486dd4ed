package net.evravia.taerra.rendering.style;

/**
 * Per-column terrain heights.
 */
@FunctionalInterface
public interface HeightField {

    /**
     * The Y of the topmost solid block in a modeled column.
     *
     * @param x the block x
     * @param z the block z
     * @return the top solid Y
     */
    int topYAt(int x, int z);

    /**
     * The ceiling Y above a column, or {@code Integer.MAX_VALUE} for a skylit / open column.
     * By default every column is open.
     *
     * @param x the column x
     * @param z the column z
     * @return the ceiling Y above the column
     */
    default int ceilingYNear(final int x, final int z) {
        // Integer.MAX_VALUE means no ceiling, so an implementation without ceilings need not
        // override this.
        return Integer.MAX_VALUE;
    }
}
