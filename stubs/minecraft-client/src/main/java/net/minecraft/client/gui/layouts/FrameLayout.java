// Stand-in for Minecraft's FrameLayout: each child placed on its own within the frame's area.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

public class FrameLayout extends AbstractLayout {
    private int minWidth;
    private int minHeight;

    public FrameLayout() {
        this(0, 0, 0, 0);
    }

    public FrameLayout(final int x, final int y, final int width, final int height) {
        super(x, y, width, height, LayoutSettings.defaults().align(0.5F, 0.5F));
        this.minWidth = width;
        this.minHeight = height;
    }

    public FrameLayout setMinDimensions(final int width, final int height) {
        this.minWidth = width;
        this.minHeight = height;
        return this;
    }

    public LayoutSettings defaultChildLayoutSetting() {
        return defaults;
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
    public void arrangeElements() {
        arrangeChildLayouts();
        int w = minWidth;
        int h = minHeight;
        for (Child child : children) {
            w = Math.max(w, child.outerWidth());
            h = Math.max(h, child.outerHeight());
        }
        width = w;
        height = h;
        for (Child child : children) {
            LayoutSettings s = child.settings();
            child.element().setX(LayoutSettings.place(getX(), width, child.element().getWidth(), s.paddingLeft,
                    s.paddingRight, s.xAlignment));
            child.element().setY(LayoutSettings.place(getY(), height, child.element().getHeight(), s.paddingTop,
                    s.paddingBottom, s.yAlignment));
        }
    }
}
