// Stand-in for Minecraft's OptionsSubScreen: a titled options list with a Done footer.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    public final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    protected OptionsList list;

    public OptionsSubScreen(final Screen lastScreen, final Options options, final Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        addTitle();
        addContents();
        addFooter();
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
    }

    protected void addTitle() {
        layout.addTitleHeader(title, font);
    }

    protected void addContents() {
        list = layout.addToContents(new OptionsList(minecraft, width, this));
        addOptions();
    }

    protected abstract void addOptions();

    protected void addFooter() {
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        if (list != null) {
            list.updateSize(width, layout);
        }
    }

    @Override
    public void onClose() {
        // This stub only returns to lastScreen, whereas Minecraft's OptionsSubScreen also saves
        // the options when the screen is removed.
        minecraft.setScreen(lastScreen);
    }
}
