// Stand-in for Minecraft's AbstractContainerEventHandler: holds the focused child and dragging flag.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;
    private boolean selfFocused;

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
        this.selfFocused = focused;
        if (!focused) {
            setFocused((GuiEventListener) null);
        }
    }

    @Override
    public boolean isFocused() {
        // Here setFocused(true) alone makes the container focused; in Minecraft, isFocused holds
        // only while a child is focused.
        return selfFocused || focused != null;
    }
}
