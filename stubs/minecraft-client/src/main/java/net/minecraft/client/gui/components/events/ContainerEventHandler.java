// Stand-in for Minecraft's ContainerEventHandler: passes input on to children. Clicks go to the
// children in order, the first that takes one gets focus; keys and characters go to the focused
// child; scrolling goes to the first child under the pointer; drags and releases to the focused one.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    boolean isDragging();

    void setDragging(boolean dragging);

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    default Optional<GuiEventListener> getChildAt(final double mouseX, final double mouseY) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                // Dragging starts for any mouse button here; Minecraft starts it only for the left
                // button.
                setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(final MouseButtonEvent event) {
        boolean wasDragging = isDragging();
        setDragging(false);
        GuiEventListener focused = getFocused();
        if (wasDragging && focused != null) {
            return focused.mouseReleased(event);
        }
        return getChildAt(event.x(), event.y()).filter(child -> child.mouseReleased(event)).isPresent();
    }

    @Override
    default boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        GuiEventListener focused = getFocused();
        // The button is not checked here; Minecraft passes drags on only for the left button.
        return focused != null && isDragging() && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    default boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX,
                                  final double scrollY) {
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
                .isPresent();
    }

    @Override
    default boolean keyPressed(final KeyEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.keyPressed(event);
    }

    @Override
    default boolean keyReleased(final KeyEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.keyReleased(event);
    }

    @Override
    default boolean charTyped(final CharacterEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.charTyped(event);
    }

    @Override
    default void mouseMoved(final double mouseX, final double mouseY) {
        for (GuiEventListener child : List.copyOf(children())) {
            child.mouseMoved(mouseX, mouseY);
        }
    }

    /**
     * Moves focus to the next (or previous) child that can take it, entering containers; true when
     * focus moved inside this container.
     */
    default boolean cycleFocus(final boolean forward) {
        // Minecraft moves Tab focus through focus paths and navigation events, not through a
        // method like this one.
        GuiEventListener focused = getFocused();
        if (focused instanceof ContainerEventHandler container && container.cycleFocus(forward)) {
            return true;
        }
        List<? extends GuiEventListener> children = List.copyOf(children());
        int start = focused == null ? (forward ? -1 : children.size()) : children.indexOf(focused);
        for (int i = start + (forward ? 1 : -1); i >= 0 && i < children.size(); i += forward ? 1 : -1) {
            GuiEventListener child = children.get(i);
            if (child instanceof ContainerEventHandler container && !child.canTakeFocus()) {
                container.setFocused((GuiEventListener) null);
                if (container.cycleFocus(forward)) {
                    setFocused(child);
                    return true;
                }
            } else if (child.canTakeFocus()) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }
}
