// Stand-in for Minecraft's ContainerObjectSelectionList: a list whose entries hold widgets; input
// goes to the widgets of the entry under the pointer or with focus.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(final Minecraft minecraft, final int width, final int height, final int y,
                                        final int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E>
            implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;

        public abstract List<? extends NarratableEntry> narratables();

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
        }

        @Override
        public void setFocused(final boolean focused) {
            super.setFocused(focused);
            if (!focused) {
                setFocused((GuiEventListener) null);
            }
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
            return ContainerEventHandler.super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseReleased(final MouseButtonEvent event) {
            return ContainerEventHandler.super.mouseReleased(event);
        }

        @Override
        public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
            return ContainerEventHandler.super.mouseDragged(event, dragX, dragY);
        }

        @Override
        public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX,
                                     final double scrollY) {
            return ContainerEventHandler.super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            return ContainerEventHandler.super.keyPressed(event);
        }

        @Override
        public boolean keyReleased(final KeyEvent event) {
            return ContainerEventHandler.super.keyReleased(event);
        }

        @Override
        public boolean charTyped(final CharacterEvent event) {
            return ContainerEventHandler.super.charTyped(event);
        }

        @Override
        public void mouseMoved(final double mouseX, final double mouseY) {
            ContainerEventHandler.super.mouseMoved(mouseX, mouseY);
        }
    }
}
