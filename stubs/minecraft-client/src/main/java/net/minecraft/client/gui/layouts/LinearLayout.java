// Stand-in for Minecraft's LinearLayout: children in a row or a column with spacing between them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LinearLayout extends AbstractLayout {
    private final Orientation orientation;
    private final List<Child> children = new ArrayList<>();
    private final LayoutSettings defaults = LayoutSettings.defaults();
    private int spacing;
    private final int minWidth;
    private final int minHeight;

    public LinearLayout(final int width, final int height, final Orientation orientation) {
        super(0, 0, width, height);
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

    public LayoutSettings newCellSettings() {
        return defaults.copy();
    }

    public <T extends LayoutElement> T addChild(final T child) {
        return addChild(child, defaults.copy());
    }

    public <T extends LayoutElement> T addChild(final T child, final LayoutSettings settings) {
        children.add(new Child(child, settings));
        return child;
    }

    public <T extends LayoutElement> T addChild(final T child, final Consumer<LayoutSettings> settings) {
        LayoutSettings copy = defaults.copy();
        settings.accept(copy);
        return addChild(child, copy);
    }

    public void removeChildren() {
        children.clear();
    }

    @Override
    public void visitChildren(final Consumer<LayoutElement> visitor) {
        List.copyOf(children).forEach(child -> visitor.accept(child.element()));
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
