// Stand-in for Minecraft's AbstractSelectionList: a scrolling column of equally tall entries.
// Clicks go to the entry under the pointer (focusing it), the wheel and the scroll bar scroll,
// the selected entry is outlined.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget
        implements ContainerEventHandler {
    protected static final int SCROLLBAR_WIDTH = 6;
    private static final int PADDING = 4;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private GuiEventListener focused;
    private boolean dragging;
    private boolean scrolling;

    public AbstractSelectionList(final Minecraft minecraft, final int width, final int height, final int y,
                                 final int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    // ---- entries ----

    @Override
    public final List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.forEach(entry -> entry.list = null);
        children.clear();
        selected = null;
        focused = null;
    }

    public void replaceEntries(final Collection<E> entries) {
        clearEntries();
        entries.forEach(this::addEntry);
        clampScrollAmount();
    }

    protected int addEntry(final E entry) {
        return addEntry(entry, itemHeight);
    }

    /** Adds an entry with its own row height. */
    protected int addEntry(final E entry, final int height) {
        entry.list = this;
        entry.setHeight(height);
        children.add(entry);
        return children.size() - 1;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(final E entry) {
        selected = entry;
    }

    // ---- geometry ----

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    /** The top of the row in content coordinates (without scrolling). */
    private int offsetOf(final int index) {
        int offset = 0;
        for (int i = 0; i < index && i < children.size(); i++) {
            offset += children.get(i).getHeight();
        }
        return offset;
    }

    public int getRowTop(final int index) {
        return getY() + PADDING - (int) scrollAmount + offsetOf(index);
    }

    public int getRowBottom(final int index) {
        return getRowTop(index) + (index < children.size() ? children.get(index).getHeight() : itemHeight);
    }

    protected int scrollBarX() {
        return getRowRight() + SCROLLBAR_WIDTH + 2;
    }

    protected int contentHeight() {
        return offsetOf(children.size()) + PADDING * 2;
    }

    public int maxScrollAmount() {
        return Math.max(0, contentHeight() - height);
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(final double amount) {
        scrollAmount = Math.clamp(amount, 0, maxScrollAmount());
    }

    public void clampScrollAmount() {
        setScrollAmount(scrollAmount);
    }

    protected void centerScrollOn(final E entry) {
        int index = children.indexOf(entry);
        setScrollAmount(offsetOf(index) + entry.getHeight() / 2.0 - (height - PADDING * 2) / 2.0);
    }

    /** Scrolls just far enough for the entry to be fully shown. */
    protected void scrollToEntry(final E entry) {
        ensureVisible(entry);
    }

    protected void ensureVisible(final E entry) {
        int index = children.indexOf(entry);
        if (index < 0) {
            return;
        }
        int top = getRowTop(index);
        if (top < getY() + PADDING) {
            setScrollAmount(scrollAmount - (getY() + PADDING - top));
        }
        int bottom = getRowBottom(index);
        if (bottom > getBottom() - PADDING) {
            setScrollAmount(scrollAmount + bottom - (getBottom() - PADDING));
        }
    }

    public void updateSize(final int width, final HeaderAndFooterLayout layout) {
        updateSizeAndPosition(width, layout.getContentHeight(), layout.getHeaderHeight());
    }

    public void updateSizeAndPosition(final int width, final int height, final int y) {
        updateSizeAndPosition(width, height, 0, y);
    }

    public void updateSizeAndPosition(final int width, final int height, final int x, final int y) {
        setSize(width, height);
        setPosition(x, y);
        clampScrollAmount();
    }

    protected E getEntryAtPosition(final double mouseX, final double mouseY) {
        if (mouseX < getRowLeft() || mouseX >= getRowRight() || mouseY < getY() || mouseY >= getBottom()) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - getY() - PADDING + scrollAmount);
        if (offset < 0) {
            return null;
        }
        int top = 0;
        for (E entry : children) {
            if (offset < top + entry.getHeight()) {
                return entry;
            }
            top += entry.getHeight();
        }
        return null;
    }

    private void layoutEntries() {
        int top = getY() + PADDING - (int) scrollAmount;
        for (E entry : children) {
            entry.setX(getRowLeft());
            entry.setY(top);
            entry.setWidth(getRowWidth());
            top += entry.getHeight();
        }
    }

    // ---- drawing ----

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                            final float partialTick) {
        clampScrollAmount();
        layoutEntries();
        extractListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int i = 0; i < children.size(); i++) {
            E entry = children.get(i);
            if (entry.getY() + entry.getHeight() < getY() || entry.getY() > getBottom()) {
                continue;
            }
            if (entry == selected) {
                extractSelection(graphics, entry, isFocused() ? 0xFFFFFFFF : 0xFF808080);
            }
            entry.extractContent(graphics, mouseX, mouseY, entry == hovered, partialTick);
        }
        graphics.disableScissor();
        extractListSeparators(graphics);
        if (maxScrollAmount() > 0) {
            int x = scrollBarX();
            int barHeight = Math.clamp((int) ((float) height * height / contentHeight()), 32, Math.max(32, height - 8));
            int barTop = getY() + (int) (scrollAmount * (height - barHeight) / maxScrollAmount());
            // The track and thumb are flat fills here, whereas Minecraft draws the scroll bar with
            // sprites.
            graphics.fill(x, getY(), x + SCROLLBAR_WIDTH, getBottom(), 0xFF000000);
            graphics.fill(x, barTop, x + SCROLLBAR_WIDTH, barTop + barHeight, 0xFF808080);
            graphics.fill(x, barTop, x + SCROLLBAR_WIDTH - 1, barTop + barHeight - 1, 0xFFC0C0C0);
        }
    }

    protected void extractSelection(final GuiGraphicsExtractor graphics, final E entry, final int color) {
        int left = entry.getX();
        int top = entry.getY();
        graphics.fill(left, top, left + entry.getWidth(), top + entry.getHeight() - 2, color);
        graphics.fill(left + 1, top + 1, left + entry.getWidth() - 1, top + entry.getHeight() - 3, 0xFF000000);
    }

    protected void extractListBackground(final GuiGraphicsExtractor graphics) {
        // The list background is a flat translucent fill in this stub, whereas Minecraft draws a
        // menu list background texture.
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0x60000000);
    }

    protected void extractListSeparators(final GuiGraphicsExtractor graphics) {
        // These one-pixel fills stand in for the header and footer separator textures that
        // Minecraft draws above and below the list.
        graphics.fill(getX(), getY() - 2, getRight(), getY() - 1, 0x40FFFFFF);
        graphics.fill(getX(), getY() - 1, getRight(), getY(), 0xBF000000);
        graphics.fill(getX(), getBottom(), getRight(), getBottom() + 1, 0xBF000000);
        graphics.fill(getX(), getBottom() + 1, getRight(), getBottom() + 2, 0x40FFFFFF);
    }

    // ---- input ----

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return visible && mouseX >= getX() && mouseX < getRight() && mouseY >= getY() && mouseY < getBottom();
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!visible || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        layoutEntries();
        int bar = scrollBarX();
        if (maxScrollAmount() > 0 && event.x() >= bar && event.x() < bar + SCROLLBAR_WIDTH) {
            scrolling = true;
            setDragging(true);
            return true;
        }
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry != null && entry.mouseClicked(event, doubleClick)) {
            GuiEventListener old = getFocused();
            if (old != entry && old instanceof ContainerEventHandler container) {
                container.setFocused((GuiEventListener) null);
            }
            setFocused(entry);
            setDragging(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        scrolling = false;
        return ContainerEventHandler.super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        if (scrolling) {
            int barHeight = Math.max(32, height * height / Math.max(1, contentHeight()));
            double perPixel = maxScrollAmount() / (double) Math.max(1, height - barHeight);
            setScrollAmount(scrollAmount + dragY * perPixel);
            return true;
        }
        return ContainerEventHandler.super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX,
                                 final double scrollY) {
        if (!visible) {
            return false;
        }
        layoutEntries();
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(final GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
        if (listener != null && children.contains(listener)) {
            onEntryFocused(children.get(children.indexOf(listener)));
        }
    }

    /** Called when an entry gains focus; selection lists select it. */
    protected void onEntryFocused(final E entry) {
    }

    @Override
    public void setFocused(final boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            setFocused((GuiEventListener) null);
        }
    }

    @Override
    public boolean canTakeFocus() {
        return visible && !children.isEmpty();
    }

    @Override
    public void mouseMoved(final double mouseX, final double mouseY) {
    }

    @Override
    public void visitWidgets(final Consumer<AbstractWidget> visitor) {
        visitor.accept(this);
    }

    /**
     * The body is empty, so the list adds no narration in this stub, whereas Minecraft's selection
     * lists narrate the hovered or focused entry.
     */
    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
    }

    /** One row of a list; its box is set by the list before each draw and click. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public static final int CONTENT_PADDING = 2;
        AbstractSelectionList<E> list;
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean focused;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                                            float partialTick);

        @Override
        public boolean isMouseOver(final double mouseX, final double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }

        @Override
        public void setFocused(final boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setX(final int x) {
            this.x = x;
        }

        public void setY(final int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setWidth(final int width) {
            this.width = width;
        }

        public void setHeight(final int height) {
            this.height = height;
        }

        public int getContentX() {
            return x + CONTENT_PADDING;
        }

        public int getContentY() {
            return y + CONTENT_PADDING;
        }

        public int getContentWidth() {
            return width - CONTENT_PADDING * 2;
        }

        public int getContentHeight() {
            return height - CONTENT_PADDING * 2;
        }

        public int getContentRight() {
            return getContentX() + getContentWidth();
        }

        public int getContentXMiddle() {
            return getContentX() + getContentWidth() / 2;
        }

        public int getContentYMiddle() {
            return getContentY() + getContentHeight() / 2;
        }
    }
}
