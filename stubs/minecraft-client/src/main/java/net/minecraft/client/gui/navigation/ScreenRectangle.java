// Stand-in for Minecraft's ScreenRectangle: a GUI rectangle.
package net.minecraft.client.gui.navigation;

/**
 * Minecraft stores a ScreenPosition and a size, while this record keeps left and top directly.
 */
public record ScreenRectangle(int left, int top, int width, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0, 0, 0);
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public boolean containsPoint(final int x, final int y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public ScreenRectangle intersection(final ScreenRectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }
}
