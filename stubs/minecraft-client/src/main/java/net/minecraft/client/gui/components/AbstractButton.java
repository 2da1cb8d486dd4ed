// Stand-in for Minecraft's AbstractButton: a widget pressed by a left click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Routes a click and an accepted key press (a selection key while active and visible) to onPress,
 * and draws itself through extractContents, by default a filled bevel with the centred message.
 */
public abstract class AbstractButton extends AbstractWidget {

    public AbstractButton(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    protected final void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX,
                                                  final int mouseY, final float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the button: the default background and label; the mod's buttons draw their own content. */
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /** The standard button background: grey bevel, white edge when hovered or focused, dark when inactive. */
    protected void extractDefaultSprite(final GuiGraphicsExtractor graphics) {
        drawButtonBackground(graphics, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused());
    }

    static void drawButtonBackground(final GuiGraphicsExtractor graphics, final int x, final int y, final int w,
                                     final int h, final boolean active, final boolean highlighted) {
        // The bevel is built from plain fills, where Minecraft blits its button sprites for the
        // normal, highlighted and disabled states.
        int body = active ? 0xFF6F6F6F : 0xFF2E2E2E;
        graphics.fill(x, y, x + w, y + h, active && highlighted ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, body);
        if (active) {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFA9A9A9);
            graphics.fill(x + 1, y + 2, x + 2, y + h - 2, 0xFFA9A9A9);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF4A4A4A);
            graphics.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, 0xFF4A4A4A);
        }
    }

    /** The message centred on the button, white (grey when inactive). */
    protected void extractDefaultLabel(final GuiGraphicsExtractor graphics) {
        extractCenteredMessage(graphics, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!active || !visible || !event.isSelection()) {
            return false;
        }
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }
}
