// Stand-in for Minecraft's TabManager: swaps the selected tab's widgets in and out of the screen
// and lays the tab out in the tab area.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private Tab currentTab;
    private ScreenRectangle tabArea = ScreenRectangle.empty();

    public TabManager(final Consumer<AbstractWidget> addWidget, final Consumer<AbstractWidget> removeWidget) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
    }

    public void setTabArea(final ScreenRectangle area) {
        this.tabArea = area;
        if (currentTab != null) {
            currentTab.doLayout(area);
        }
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(final Tab tab, final boolean playSound) {
        if (currentTab != null) {
            currentTab.visitChildren(removeWidget);
        }
        currentTab = tab;
        tab.visitChildren(addWidget);
        tab.doLayout(tabArea);
    }
}
