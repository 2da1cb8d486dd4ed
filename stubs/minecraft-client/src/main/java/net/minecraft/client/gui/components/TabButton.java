// Stand-in for Minecraft's TabButton: the clickable title of one tab, underlined while selected.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;

public class TabButton extends AbstractButton {
    private final TabManager tabManager;
    private final Tab tab;

    public TabButton(final TabManager tabManager, final Tab tab, final int width, final int height) {
        super(0, 0, width, height, tab.getTabTitle());
        this.tabManager = tabManager;
        this.tab = tab;
    }

    public boolean isSelected() {
        return tabManager.getCurrentTab() == tab;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        tabManager.setCurrentTab(tab, true);
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        boolean selected = isSelected();
        int x = getX();
        int y = getY();
        // Flat fills and an outline stand in for the tab sprites that Minecraft's TabButton draws,
        // and the selected underline below spans the button rather than the title's width.
        graphics.fill(x, y, x + width, y + height, selected ? 0xFF3A3A3A : isHoveredOrFocused() ? 0xFF2E2E2E : 0xFF1E1E1E);
        graphics.outline(x, y, width, height, 0xFF000000);
        extractCenteredMessage(graphics, selected ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (selected) {
            graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, 0xFFFFFFFF);
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
