// Stand-in for Minecraft's Screen: a full-window GUI. The client drives it:
//   open:    Minecraft.setScreen(screen) -> added(), init(width, height) (init() runs once,
//            later calls reposition)
//   frame:   extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick)
//   input:   mouseMoved, mouseClicked(MouseButtonEvent, doubleClick), mouseReleased, mouseDragged,
//            mouseScrolled, keyPressed(KeyEvent) (Escape closes, Tab moves focus), keyReleased,
//            charTyped(CharacterEvent), onFilesDrop; tick() every game tick.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    public static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    public static final Identifier HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/header_separator.png");
    public static final Identifier FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/footer_separator.png");
    public static final Identifier INWORLD_MENU_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_background.png");
    public static final Identifier INWORLD_HEADER_SEPARATOR =
            Identifier.withDefaultNamespace("textures/gui/inworld_header_separator.png");
    public static final Identifier INWORLD_FOOTER_SEPARATOR =
            Identifier.withDefaultNamespace("textures/gui/inworld_footer_separator.png");

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    /**
     * Entries are collected here but never narrated in this stub, whereas Minecraft's Screen feeds
     * them to its screen narration.
     */
    private final List<NarratableEntry> narratables = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private boolean initialized;

    protected Screen(final Component title) {
        this.title = title;
    }

    // ---- lifecycle ----

    /** Sets the size; the first call runs init(), later ones repositionElements(). */
    public void init(final int width, final int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
            setInitialFocus();
        } else {
            repositionElements();
        }
        initialized = true;
    }

    /** Builds the widgets; runs on open and on every rebuild. */
    protected void init() {
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
        setInitialFocus();
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void onFilesDrop(final List<Path> paths) {
    }

    // ---- widgets ----

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(final T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(final T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }

    protected void removeWidget(final GuiEventListener widget) {
        if (widget instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        if (widget instanceof NarratableEntry entry) {
            narratables.remove(entry);
        }
        children.remove(widget);
        if (getFocused() == widget) {
            setFocused((GuiEventListener) null);
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void clearFocus() {
        setFocused((GuiEventListener) null);
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(final GuiEventListener listener) {
        setFocused(listener);
    }

    // ---- drawing ----

    /** One frame: background, the screen, then the deferred tooltip. */
    public void extractRenderStateWithTooltipAndSubtitles(final GuiGraphicsExtractor graphics, final int mouseX,
                                                          final int mouseY, final float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.extractDeferredElements();
    }

    /** Draws the renderables in the order they were added. */
    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** A dark backdrop (a plain gradient in place of the panorama or the blurred world). */
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                  final float partialTick) {
        if (minecraft != null && minecraft.level != null) {
            graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        } else {
            graphics.fillGradient(0, 0, width, height, 0xFF20242C, 0xFF0C0C10);
        }
    }

    // ---- input ----

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (super.keyPressed(event)) {
            return true;
        }
        // Only Tab moves focus in this stub, whereas Minecraft's Screen also moves focus with the
        // arrow keys.
        if (event.isCycleFocus()) {
            boolean forward = !event.hasShiftDown();
            if (!cycleFocus(forward)) {
                clearFocus();
                cycleFocus(forward);
            }
            return true;
        }
        return false;
    }
}
