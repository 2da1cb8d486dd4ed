// Stand-in for Minecraft's AbstractWidget: a rectangle that draws itself, takes clicks, drags and
// keys while active and visible, can hold focus and shows its tooltip while hovered or focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, LayoutElement, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    protected Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget when visible and works out hovering; shows the tooltip while hovered. */
    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        if (!visible) {
            return;
        }
        isHovered = graphics.containsPointInScissor(mouseX, mouseY) && mouseX >= getX() && mouseY >= getY()
                && mouseX < getX() + width && mouseY < getY() + height;
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        if (tooltip != null && isHovered) {
            graphics.setTooltipForNextFrame(font(), tooltip.toCharSequence(font()), mouseX, mouseY);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                     float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    static Font font() {
        return Minecraft.getInstance().font;
    }

    /** Draws the message centred in the widget, clipped with an ellipsis when too wide. */
    protected void extractCenteredMessage(final GuiGraphicsExtractor graphics, final int color) {
        Font font = font();
        int room = width - 8;
        Component text = message;
        if (font.width(text) > room) {
            text = Component.literal(font.plainSubstrByWidth(text.getString(), room - font.width("...")) + "...")
                    .setStyle(message.getStyle());
        }
        graphics.centeredText(font, text, getX() + width / 2, getY() + (height - 8) / 2, color);
    }

    // ---- input ----

    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
    }

    public void onRelease(final MouseButtonEvent event) {
    }

    protected void onDrag(final MouseButtonEvent event, final double dragX, final double dragY) {
    }

    protected boolean isValidClickButton(final MouseButtonEvent event) {
        return event.button() == MouseButtonEvent.LEFT;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!active || !visible || !isValidClickButton(event) || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (isValidClickButton(event)) {
            onRelease(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        if (isValidClickButton(event)) {
            onDrag(event, dragX, dragY);
            return true;
        }
        return false;
    }

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return active && visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width
                && mouseY < getY() + height;
    }

    public void playDownSound(final SoundManager soundManager) {
        playButtonClickSound(soundManager);
    }

    /**
     * The body is empty, so no click sound is played in this stub, whereas Minecraft plays the UI
     * button click sound through the sound manager.
     */
    public static void playButtonClickSound(final SoundManager soundManager) {
    }

    // ---- focus and state ----

    @Override
    public void setFocused(final boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean canTakeFocus() {
        return active && visible;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    public void setTooltip(final Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(final Component message) {
        this.message = message;
    }

    // ---- geometry ----

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setX(final int x) {
        this.x = x;
    }

    @Override
    public void setY(final int y) {
        this.y = y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int getRight() {
        return getX() + width;
    }

    public int getBottom() {
        return getY() + height;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public void setRectangle(final int width, final int height, final int x, final int y) {
        setSize(width, height);
        setPosition(x, y);
    }

    @Override
    public void visitWidgets(final Consumer<AbstractWidget> visitor) {
        visitor.accept(this);
    }

    // ---- narration ----

    @Override
    public NarrationPriority narrationPriority() {
        return focused ? NarrationPriority.FOCUSED : isHovered ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    @Override
    public final void updateNarration(final NarrationElementOutput output) {
        // Only the widget's own narration is added here; Minecraft also narrates the tooltip at
        // this point.
        updateWidgetNarration(output);
    }

    protected Component createNarrationMessage() {
        return message;
    }

    protected void defaultButtonNarrationText(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }
}
