// Stand-in for Minecraft's GuiEventListener: receives mouse, key and character input; all optional.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default void mouseMoved(final double mouseX, final double mouseY) {
    }

    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    default boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        return false;
    }

    default boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX,
                                  final double scrollY) {
        return false;
    }

    default boolean keyPressed(final KeyEvent event) {
        return false;
    }

    default boolean keyReleased(final KeyEvent event) {
        return false;
    }

    default boolean charTyped(final CharacterEvent event) {
        return false;
    }

    default boolean isMouseOver(final double mouseX, final double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();

    /** Whether Tab may move focus here. */
    default boolean canTakeFocus() {
        return false;
    }

    default ScreenRectangle getRectangle() {
        return ScreenRectangle.empty();
    }
}
