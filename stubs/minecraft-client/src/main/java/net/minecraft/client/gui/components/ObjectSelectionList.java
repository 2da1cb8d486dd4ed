// Stand-in for Minecraft's ObjectSelectionList: a list whose entries are selected by clicking
// (the entry's mouseClicked decides) or by Up/Down while the list has focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarrationSupplier;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ObjectSelectionList(final Minecraft minecraft, final int width, final int height, final int y,
                               final int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    @Override
    protected void onEntryFocused(final E entry) {
        setSelected(entry);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (children().isEmpty() || !(event.isUp() || event.isDown())) {
            return super.keyPressed(event);
        }
        int index = children().indexOf(getSelected());
        int next = Math.clamp(index + (event.isDown() ? 1 : -1), 0, children().size() - 1);
        E entry = children().get(next);
        setFocused(entry);
        ensureVisible(entry);
        return true;
    }

    /**
     * Only the selected entry's narration is given here, as a title. Minecraft's list also
     * narrates the hovered entry first, along with its position in the list.
     */
    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        E selected = getSelected();
        if (selected != null) {
            output.add(NarratedElementType.TITLE, selected.getNarration());
        }
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E>
            implements NarrationSupplier {
        public abstract Component getNarration();

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
            return true;
        }

        @Override
        public void updateNarration(final NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getNarration());
        }
    }
}
