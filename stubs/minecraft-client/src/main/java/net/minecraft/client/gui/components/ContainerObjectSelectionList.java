// Stand-in for Minecraft's ContainerObjectSelectionList: a list whose entries hold widgets; input
// goes to the widgets of the entry under the pointer or with focus.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(final Minecraft minecraft, final int width, final int height, final int y,
                                        final int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E>
            implements ContainerEventHandler {
        /** Holds the focused widget and the dragging flag; input goes through ContainerEventHandler. */
        private final AbstractContainerEventHandler widgets = new AbstractContainerEventHandler() {
            @Override
            public List<? extends GuiEventListener> children() {
                return Entry.this.children();
            }
        };

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean isDragging() {
            return widgets.isDragging();
        }

        @Override
        public void setDragging(final boolean dragging) {
            widgets.setDragging(dragging);
        }

        @Override
        public GuiEventListener getFocused() {
            return widgets.getFocused();
        }

        @Override
        public void setFocused(final GuiEventListener listener) {
            widgets.setFocused(listener);
        }

        @Override
        public void setFocused(final boolean focused) {
            super.setFocused(focused);
            if (!focused) {
                setFocused((GuiEventListener) null);
            }
        }
    }
}
