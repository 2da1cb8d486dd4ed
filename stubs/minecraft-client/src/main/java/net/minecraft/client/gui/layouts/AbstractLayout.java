// Stand-in for Minecraft's AbstractLayout: position and size of a layout; moving it moves its children.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class AbstractLayout implements Layout {
    protected final List<Child> children = new ArrayList<>();
    /** The settings a child added without its own gets a copy of. */
    protected final LayoutSettings defaults;
    private int x;
    private int y;
    protected int width;
    protected int height;

    protected AbstractLayout(final int x, final int y, final int width, final int height,
                             final LayoutSettings defaults) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.defaults = defaults;
    }

    public <T extends LayoutElement> T addChild(final T child) {
        return addChild(child, defaults.copy());
    }

    public <T extends LayoutElement> T addChild(final T child, final LayoutSettings settings) {
        children.add(new Child(child, settings));
        return child;
    }

    @Override
    public void visitChildren(final Consumer<LayoutElement> visitor) {
        List.copyOf(children).forEach(child -> visitor.accept(child.element()));
    }

    /** Arranges the child layouts first, so their sizes are known. */
    protected void arrangeChildLayouts() {
        visitChildren(child -> {
            if (child instanceof Layout layout) {
                layout.arrangeElements();
            }
        });
    }

    @Override
    public void setX(final int x) {
        int delta = x - this.x;
        visitChildren(child -> child.setX(child.getX() + delta));
        this.x = x;
    }

    @Override
    public void setY(final int y) {
        int delta = y - this.y;
        visitChildren(child -> child.setY(child.getY() + delta));
        this.y = y;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** A child with its settings. */
    protected record Child(LayoutElement element, LayoutSettings settings) {
        int outerWidth() {
            return element.getWidth() + settings.paddingLeft + settings.paddingRight;
        }

        int outerHeight() {
            return element.getHeight() + settings.paddingTop + settings.paddingBottom;
        }
    }
}
