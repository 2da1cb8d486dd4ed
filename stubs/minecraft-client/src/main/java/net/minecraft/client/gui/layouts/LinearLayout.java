// Stand-in for Minecraft's LinearLayout: children in a row or a column with spacing between them.
package net.minecraft.client.gui.layouts;

public class LinearLayout extends AbstractLayout {
    private final Orientation orientation;
    private int spacing;
    private final int minWidth;
    private final int minHeight;

    public LinearLayout(final int width, final int height, final Orientation orientation) {
        super(0, 0, width, height, LayoutSettings.defaults());
        this.minWidth = width;
        this.minHeight = height;
        this.orientation = orientation;
    }

    public LinearLayout(final Orientation orientation) {
        this(0, 0, orientation);
    }

    public static LinearLayout vertical() {
        return new LinearLayout(Orientation.VERTICAL);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(Orientation.HORIZONTAL);
    }

    public LinearLayout spacing(final int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaults;
    }

    @Override
    public void arrangeElements() {
        arrangeChildLayouts();
        boolean vertical = orientation == Orientation.VERTICAL;
        int length = 0;
        int across = 0;
        for (Child child : children) {
            length += vertical ? child.outerHeight() : child.outerWidth();
            across = Math.max(across, vertical ? child.outerWidth() : child.outerHeight());
        }
        length += spacing * Math.max(0, children.size() - 1);
        width = Math.max(minWidth, vertical ? across : length);
        height = Math.max(minHeight, vertical ? length : across);
        int cursor = vertical ? getY() : getX();
        for (Child child : children) {
            LayoutSettings s = child.settings();
            if (vertical) {
                child.element().setY(cursor + s.paddingTop);
                child.element().setX(LayoutSettings.place(getX(), width, child.element().getWidth(),
                        s.paddingLeft, s.paddingRight, s.xAlignment));
                cursor += child.outerHeight() + spacing;
            } else {
                child.element().setX(cursor + s.paddingLeft);
                child.element().setY(LayoutSettings.place(getY(), height, child.element().getHeight(),
                        s.paddingTop, s.paddingBottom, s.yAlignment));
                cursor += child.outerWidth() + spacing;
            }
        }
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
