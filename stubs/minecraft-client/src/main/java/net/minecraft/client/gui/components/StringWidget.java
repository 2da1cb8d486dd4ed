// Stand-in for Minecraft's StringWidget: a line of text (cut with an ellipsis past its maximum width).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private int color = 0xFFFFFFFF;

    public StringWidget(final Component message, final Font font) {
        this(0, 0, font.width(message), font.lineHeight, message, font);
    }

    public StringWidget(final int width, final int height, final Component message, final Font font) {
        this(0, 0, width, height, message, font);
    }

    public StringWidget(final int x, final int y, final int width, final int height, final Component message,
                        final Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    public StringWidget setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
        this.width = Math.min(width, maxWidth);
        return this;
    }

    @Override
    public void setMessage(final Component message) {
        super.setMessage(message);
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                            final float partialTick) {
        Component text = getMessage();
        int room = Math.min(getWidth(), maxWidth);
        // Text wider than the room is always cut and ends in "..." here. Minecraft's StringWidget
        // can also be set to scroll text that overflows.
        if (font.width(text) > room) {
            text = Component.literal(font.plainSubstrByWidth(text.getString(), room - font.width("...")) + "...")
                    .setStyle(getMessage().getStyle());
        }
        graphics.text(font, text, getX(), getY() + (getHeight() - font.lineHeight) / 2 + 1, color, true);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
    }

    @Override
    public boolean canTakeFocus() {
        return false;
    }
}
