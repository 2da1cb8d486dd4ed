// Stand-in for Minecraft's tab navigation bar: a row of TabButtons across the top of the screen.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;

public class MenuTabBar extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    private static final int HEIGHT = 24;
    private static final int MAX_WIDTH = 400;

    private final TabManager tabManager;
    private final List<Tab> tabs;
    private final List<TabButton> buttons = new ArrayList<>();
    private int width;

    MenuTabBar(final int width, final TabManager tabManager, final List<Tab> tabs) {
        this.width = width;
        this.tabManager = tabManager;
        this.tabs = List.copyOf(tabs);
        for (Tab tab : this.tabs) {
            buttons.add(new TabButton(tabManager, tab, 0, HEIGHT));
        }
    }

    public static Builder builder(final TabManager tabManager, final int width) {
        return new Builder(tabManager, width);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return buttons;
    }

    public void selectTab(final int index, final boolean playSound) {
        if (index >= 0 && index < tabs.size()) {
            tabManager.setCurrentTab(tabs.get(index), playSound);
        }
    }

    /** Spreads the buttons evenly over a bar of at most 400 pixels, centred in the width. */
    public void arrangeElements() {
        int total = Math.min(MAX_WIDTH, width) - 28;
        // Each button gets the plain quotient, 372 / 7 = 53 for seven tabs on a 400-pixel-wide
        // screen; Minecraft's tab bar rounds this width to a multiple of 2.
        int each = buttons.isEmpty() ? 0 : total / buttons.size();
        int x = (width - each * buttons.size()) / 2;
        for (TabButton button : buttons) {
            button.setWidth(each);
            button.setHeight(HEIGHT);
            button.setPosition(x, 0);
            x += each;
        }
    }

    public void arrangeElements(final int width) {
        this.width = width;
        arrangeElements();
    }

    @Override
    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(0, 0, width, HEIGHT);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Only Ctrl with the focus-cycling key switches tabs here, with Shift going backwards;
        // Minecraft's tab bar also jumps straight to a tab on Ctrl with a digit key.
        if (event.hasControlDown() && event.isCycleFocus()) {
            int current = tabs.indexOf(tabManager.getCurrentTab());
            selectTab(Math.floorMod(current + (event.hasShiftDown() ? -1 : 1), tabs.size()), true);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return mouseY >= 0 && mouseY < HEIGHT && mouseX >= 0 && mouseX < width;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        graphics.fill(0, 0, width, HEIGHT, 0xFF101010);
        graphics.fill(0, HEIGHT - 1, width, HEIGHT, 0xFF000000);
        for (TabButton button : buttons) {
            button.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public NarrationPriority narrationPriority() {
        return isFocused() ? NarrationPriority.FOCUSED : NarrationPriority.NONE;
    }

    @Override
    public void updateNarration(final NarrationElementOutput output) {
        Tab current = tabManager.getCurrentTab();
        if (current != null) {
            output.add(net.minecraft.client.gui.narration.NarratedElementType.TITLE, current.getTabTitle());
        }
    }

    public static class Builder {
        private final TabManager tabManager;
        private final int width;
        private final List<Tab> tabs = new ArrayList<>();

        Builder(final TabManager tabManager, final int width) {
            this.tabManager = tabManager;
            this.width = width;
        }

        public Builder addTabs(final Tab... tabs) {
            this.tabs.addAll(List.of(tabs));
            return this;
        }

        public MenuTabBar build() {
            MenuTabBar bar = new MenuTabBar(width, tabManager, tabs);
            bar.arrangeElements();
            return bar;
        }
    }
}
