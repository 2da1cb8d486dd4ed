// Stand-in for Minecraft's OptionsList: option widgets two to a row (or one wide), and headers.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class OptionsList extends ContainerObjectSelectionList<OptionsList.Entry> {
    private static final int BIG_WIDTH = 310;
    private static final int SMALL_WIDTH = 150;
    private static final int GAP = 10;

    private final OptionsSubScreen screen;

    public OptionsList(final Minecraft minecraft, final int width, final OptionsSubScreen screen) {
        // The list covers the screen's full height starting at y 0. Minecraft sizes it to the
        // content area of the screen's layout, below the header.
        super(minecraft, width, screen.height, 0, 25);
        this.screen = screen;
    }

    public void addSmall(final OptionInstance<?>... options) {
        for (int i = 0; i < options.length; i += 2) {
            AbstractWidget first = options[i].createButton(minecraft.options, 0, 0, SMALL_WIDTH);
            addEntry(new Entry(i + 1 < options.length
                    ? List.of(first, options[i + 1].createButton(minecraft.options, 0, 0, SMALL_WIDTH))
                    : List.of(first), null));
        }
    }

    public void addHeader(final Component header) {
        addEntry(new Entry(List.of(), header));
    }

    @Override
    public int getRowWidth() {
        return BIG_WIDTH;
    }

    /** A row: up to two widgets side by side, or a centred header. */
    public static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        private final List<AbstractWidget> widgets;
        private final Component header;

        Entry(final List<AbstractWidget> widgets, final Component header) {
            this.widgets = List.copyOf(widgets);
            this.header = header;
        }

        @Override
        public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            if (header != null) {
                graphics.centeredText(Minecraft.getInstance().font, header, getContentXMiddle(),
                        getContentYMiddle() - 4, 0xFFFFFFFF);
                return;
            }
            int x = getX() + (getWidth() - (widgets.size() == 1 ? widgets.getFirst().getWidth()
                    : widgets.stream().mapToInt(AbstractWidget::getWidth).sum() + GAP)) / 2;
            for (AbstractWidget widget : widgets) {
                widget.setPosition(x, getContentY());
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                x += widget.getWidth() + GAP;
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets;
        }
    }
}
