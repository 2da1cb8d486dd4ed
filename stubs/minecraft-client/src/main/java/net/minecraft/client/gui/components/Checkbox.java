// Stand-in for Minecraft's Checkbox: a box with a label, toggled by clicks or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private static final int SPACING = 4;
    private final Font font;
    private final OnValueChange onValueChange;
    private boolean selected;

    Checkbox(final int x, final int y, final int maxWidth, final Component message, final Font font,
             final boolean selected, final OnValueChange onValueChange) {
        super(x, y, Math.min(maxWidth, getBoxSize(font) + (message.getString().isEmpty() ? 0
                : SPACING + font.width(message))), getBoxSize(font), message);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static int getBoxSize(final Font font) {
        return font.lineHeight + 8;
    }

    public static Builder builder(final Component message, final Font font) {
        return new Builder(message, font);
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        selected = !selected;
        onValueChange.onValueChange(this, selected);
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        int box = getBoxSize(font);
        int x = getX();
        int y = getY();
        // The box and tick are drawn with plain fills, whereas Minecraft draws checkbox sprites.
        graphics.fill(x, y, x + box, y + box, isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + box - 1, y + box - 1, 0xFF000000);
        if (selected) {
            // A tick mark.
            int c = active ? 0xFFFFFFFF : 0xFFA0A0A0;
            for (int i = 0; i < 4; i++) {
                graphics.fill(x + 4 + i, y + 8 + i, x + 6 + i, y + 9 + i, c);
            }
            for (int i = 0; i < 7; i++) {
                graphics.fill(x + 8 + i, y + 10 - i, x + 10 + i, y + 11 - i, c);
            }
        }
        if (!getMessage().getString().isEmpty()) {
            graphics.text(font, getMessage(), x + box + SPACING, y + (box - 8) / 2, active ? 0xFFE0E0E0 : 0xFFA0A0A0,
                    true);
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // Only the title is narrated in this stub, whereas Minecraft also adds a usage hint for
        // the checkbox.
        defaultButtonNarrationText(output);
    }

    @FunctionalInterface
    public interface OnValueChange {
        OnValueChange NOP = (checkbox, value) -> {
        };

        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int maxWidth = Integer.MAX_VALUE;
        private int x;
        private int y;
        private OnValueChange onValueChange = OnValueChange.NOP;
        private boolean selected;
        private Tooltip tooltip;

        Builder(final Component message, final Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder onValueChange(final OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Builder selected(final boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder tooltip(final Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder maxWidth(final int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Checkbox build() {
            Checkbox checkbox = new Checkbox(x, y, maxWidth, message, font, selected, onValueChange);
            checkbox.setTooltip(tooltip);
            return checkbox;
        }
    }
}
