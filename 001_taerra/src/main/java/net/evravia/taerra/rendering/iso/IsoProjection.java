package net.evravia.taerra.rendering.iso;

import org.jetbrains.annotations.NotNull;

/**
 * Integer projection of block space onto isometric pixel space for one zoom level.
 *
 * <p>
 * The block width is a multiple of four, which keeps the half and quarter widths exact
 * integers:
 *
 * <pre>
 * screenX = (x - z) * half
 * screenY = (x + z) * quarter - height * half
 * </pre>
 */
public final class IsoProjection {

    /**
     * Smallest supported block width.
     */
    public static final int MIN_BLOCK_WIDTH = 4;

    private final int blockWidth;
    private final int halfWidth;
    private final int quarterWidth;

    /**
     * Private so that every instance passes through ofBlockWidth, whose check keeps half and
     * quarter exact. For example, a width of 8 gives half 4 and quarter 2.
     */
    private IsoProjection(final int blockWidth) {
        this.blockWidth = blockWidth;
        this.halfWidth = blockWidth / 2;
        this.quarterWidth = blockWidth / 4;
    }

    /**
     * Creates the projection for one block width.
     *
     * @param blockWidth diagonal block width, at least {@value #MIN_BLOCK_WIDTH} and a
     *                   multiple of four
     * @return the projection
     * @throws IllegalArgumentException when the width is invalid
     */
    @NotNull
    public static IsoProjection ofBlockWidth(final int blockWidth) {
        if (blockWidth < MIN_BLOCK_WIDTH || blockWidth % 4 != 0) {
            throw new IllegalArgumentException(
                    "Block width must be at least " + MIN_BLOCK_WIDTH
                            + " and a multiple of 4, got " + blockWidth
            );
        }
        return new IsoProjection(blockWidth);
    }

    /**
     * Reports the diagonal block width.
     *
     * @return the block width in pixels
     */
    public int blockWidth() {
        return this.blockWidth;
    }

    /**
     * Reports the screen x step per block step in x.
     *
     * @return {@code blockWidth / 2}
     */
    public int halfWidth() {
        return this.halfWidth;
    }

    /**
     * Reports the screen y step per block step in z.
     *
     * @return {@code blockWidth / 4}
     */
    public int quarterWidth() {
        return this.quarterWidth;
    }

    /**
     * Reports the screen height of one block.
     *
     * @return {@code blockWidth}
     */
    public int blockScreenHeight() {
        return this.blockWidth;
    }

    /**
     * Reports the screen x of a block corner.
     *
     * @param blockX the block x coordinate
     * @param blockZ the block z coordinate
     * @return the screen x coordinate
     */
    public long screenX(final int blockX, final int blockZ) {
        // The cast to long comes before the multiply, so large block coordinates cannot overflow
        // int.
        return (long) (blockX - blockZ) * this.halfWidth;
    }

    /**
     * Reports the screen y of a block corner.
     *
     * @param blockX the block x coordinate
     * @param blockY the column height
     * @param blockZ the block z coordinate
     * @return the screen y coordinate of the top face corner
     */
    public long screenY(final int blockX, final int blockY, final int blockZ) {
        // With width 8, block (1, 0, 0) maps to y 2. Each step up in height moves the corner up by
        // 4 pixels.
        return (long) (blockX + blockZ) * this.quarterWidth
                - (long) blockY * this.halfWidth;
    }

    /**
     * Reports how many rows a face edge is inset at a projected column offset.
     *
     * @param columnOffset the projected column offset
     * @return the row inset of the face edge at that column
     */
    public int faceInset(final int columnOffset) {
        // Mirrors around the gap between offsets -1 and 0. With half 4, offsets -4..3 give insets
        // 2, 1, 1, 0, 0, 1, 1, 2.
        return columnOffset >= 0 ? (columnOffset + 1) / 2 : -columnOffset / 2;
    }

    /**
     * Reports the first pixel row a top face occupies at a column offset.
     *
     * @param columnOffset the projected column offset
     * @return the first row, measured from the block top corner
     */
    public int topFaceFirstRow(final int columnOffset) {
        return faceInset(columnOffset);
    }

    /**
     * Reports the last pixel row a top face occupies at a column offset.
     *
     * @param columnOffset the projected column offset
     * @return the last row, measured from the block top corner
     */
    public int topFaceLastRow(final int columnOffset) {
        // With half 4, offset 0 covers rows 0..3. At offset 3 the first row is 2 and the last is
        // 1, so the top face covers no rows there.
        return this.halfWidth - 1 - faceInset(columnOffset);
    }

    /**
     * Reports the first pixel row of a side face at a column offset.
     *
     * @param columnOffset the projected column offset
     * @return the first row, measured from the block top corner
     */
    public int sideFaceFirstRow(final int columnOffset) {
        // Starts one row below topFaceLastRow. With half 4, offset 0 starts at row 4.
        return this.halfWidth - faceInset(columnOffset);
    }

    /**
     * Reports whether a column offset belongs to the positive-x side face.
     *
     * @param columnOffset the projected column offset
     * @return {@code true} for the positive-x face, {@code false} for the positive-z face
     */
    public boolean isPositiveXFace(final int columnOffset) {
        // Offsets from -halfWidth to -1 belong to the positive-z face, and offsets from 0 to
        // halfWidth - 1 to the positive-x face.
        return columnOffset >= 0;
    }

    /**
     * Reports the smallest projected column offset a block covers.
     *
     * @return {@code -halfWidth}
     */
    public int firstColumnOffset() {
        // Together with lastColumnOffset this spans blockWidth columns. Width 8 gives -4..3.
        return -this.halfWidth;
    }

    /**
     * Reports the largest projected column offset a block covers.
     *
     * @return {@code halfWidth - 1}
     */
    public int lastColumnOffset() {
        return this.halfWidth - 1;
    }
}
