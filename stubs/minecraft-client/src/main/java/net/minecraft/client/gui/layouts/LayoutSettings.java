// Stand-in for Minecraft's LayoutSettings: a child's padding and alignment within its cell.
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public float xAlignment;
    public float yAlignment;

    public static LayoutSettings defaults() {
        return new LayoutSettings();
    }

    public LayoutSettings copy() {
        LayoutSettings copy = new LayoutSettings();
        copy.paddingLeft = paddingLeft;
        copy.paddingTop = paddingTop;
        copy.paddingRight = paddingRight;
        copy.paddingBottom = paddingBottom;
        copy.xAlignment = xAlignment;
        copy.yAlignment = yAlignment;
        return copy;
    }

    public LayoutSettings paddingLeft(final int padding) {
        paddingLeft = padding;
        return this;
    }

    public LayoutSettings paddingTop(final int padding) {
        paddingTop = padding;
        return this;
    }

    public LayoutSettings paddingRight(final int padding) {
        paddingRight = padding;
        return this;
    }

    public LayoutSettings paddingBottom(final int padding) {
        paddingBottom = padding;
        return this;
    }

    public LayoutSettings paddingHorizontal(final int padding) {
        return paddingLeft(padding).paddingRight(padding);
    }

    public LayoutSettings paddingVertical(final int padding) {
        return paddingTop(padding).paddingBottom(padding);
    }

    public LayoutSettings align(final float x, final float y) {
        xAlignment = x;
        yAlignment = y;
        return this;
    }

    public LayoutSettings alignHorizontally(final float x) {
        xAlignment = x;
        return this;
    }

    public LayoutSettings alignHorizontallyCenter() {
        return alignHorizontally(0.5F);
    }

    /** Places the element in the cell (start, size) along one axis, honouring padding and alignment. */
    static int place(final int start, final int size, final int element, final int before, final int after,
                     final float alignment) {
        int room = size - before - after;
        // Rounds the offset to the nearest pixel: 5 px of slack at alignment 0.5 gives 3 here,
        // while Minecraft casts its lerped offset to int and gives 2.
        return start + before + Math.round((room - element) * alignment);
    }
}
