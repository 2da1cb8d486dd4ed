/*
 * A floating menu. Callers add items, then call place, which sizes it to the widest text and
 * clamps it inside the given bounds. The screen then draws it and sends input to the items, which
 * are its children. Items form full-width rows under a title and a thin separator line. Up and
 * down arrows cycle focus with wraparound. closeIn sets a wall-clock deadline that expired checks,
 * and a menu never given a deadline never expires.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A small context menu with a title and a list of items, drawn on a tooltip background. Up and
 * down arrows move the focus between items; a menu can be set to expire after a delay.
 */
public final class PlaceMenu
    extends AbstractContainerEventHandler
    implements Renderable, NarratableEntry {

  private static final int ROW = 12;
  private static final int HEADER = 14;
  private static final int FRAME = 4;
  private static final int PAD = 2;

  private final @NotNull Component title;
  /**
   * List order is both display order and arrow-key order.
   */
  private final java.util.List<Item> items = new java.util.ArrayList<>();

  private int x;
  private int y;
  private int width;
  /**
   * Zero means no deadline has been set.
   */
  private long closesAt;

  public PlaceMenu(final @NotNull Component title) {
    this.title = title.copy().withStyle(ChatFormatting.GRAY);
  }

  /** Adds an enabled item firing {@code action} on press. */
  public @NotNull PlaceMenu add(final @NotNull Component label, final Consumer<Item> action) {
    this.items.add(new Item(label, action));
    // Returning this allows items to be added in a chain.
    return this;
  }

  public boolean isEmpty() {
    return this.items.isEmpty();
  }

  /** Positions the menu near the mouse, clamping it into the given bounds. */
  public void place(
      final @NotNull Font font,
      final double mouseX,
      final double mouseY,
      final int left,
      final int top,
      final int right,
      final int bottom) {
    // The width starts at the title width and grows to fit the widest item label.
    this.width = font.width(this.title);
    for (final @NotNull Item item : this.items) {
      this.width = Math.max(this.width, font.width(item.getMessage()));
    }
    // Math.clamp rejects a minimum above the maximum, so the upper bound is raised to at least the
    // lower one; a menu wider than the bounds then sticks to the left edge. Example: left 0, right
    // 100, width 60, mouse 80 gives range 4..36, so x = 36.
    this.x = (int) Math.clamp(mouseX + FRAME, left + FRAME, Math.max(left + FRAME, right - this.width - FRAME));
    this.y =
        (int) Math.clamp(
            mouseY + FRAME, top + FRAME, Math.max(top + FRAME, bottom - this.height() - FRAME));
    this.arrange();
  }

  /** Marks the menu to expire after the given delay. */
  public void closeIn(final long millis) {
    this.closesAt = System.currentTimeMillis() + millis;
  }

  public boolean expired() {
    // The zero check keeps menus without a deadline open indefinitely.
    return this.closesAt != 0 && System.currentTimeMillis() >= this.closesAt;
  }

  @Override
  public @NotNull List<? extends GuiEventListener> children() {
    // Returning the item list lets the container dispatch mouse and key events to each item.
    return this.items;
  }

  @Override
  public boolean keyPressed(final @NotNull KeyEvent event) {
    // Keys other than up and down fall through to the container's default handling.
    if (!event.isDown() && !event.isUp()) {
      return super.keyPressed(event);
    }
    final int step = event.isDown() ? 1 : -1;
    final int current = this.items.indexOf(this.getFocused());
    // With nothing focused, down picks the first item and up picks the last. Otherwise floorMod
    // wraps: up from index 0 of 3 items gives floorMod(-1, 3) = 2.
    final int next =
        current < 0
            ? (step > 0 ? 0 : this.items.size() - 1)
            : Math.floorMod(current + step, this.items.size());
    this.setFocused(this.items.get(next));
    return true;
  }

  public boolean isMouseOver(final double mouseX, final double mouseY) {
    // The hit area extends FRAME beyond the content on every side.
    return mouseX >= this.x - FRAME
        && mouseX < this.x + this.width + FRAME
        && mouseY >= this.y - FRAME
        && mouseY < this.y + this.height() + FRAME;
  }

  @Override
  public void extractRenderState(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    final @NotNull Font font = Minecraft.getInstance().font;
    // The width is widened again at draw time so labels changed through Item.show still fit. It
    // only ever grows here.
    for (final @NotNull Item item : this.items) {
      this.width = Math.max(this.width, font.width(item.getMessage()));
    }
    // Rows are rearranged every frame so they follow any width change.
    this.arrange();
    TooltipRenderUtil.extractTooltipBackground(graphics, this.x, this.y, this.width, this.height(), null);
    graphics.text(font, this.title, this.x, this.y, 0xFFFFFFFF, true);
    // A one-pixel translucent separator sits HEADER - FRAME below the top, between the title and
    // the first item.
    graphics.fill(
        this.x,
        this.y + HEADER - FRAME,
        this.x + this.width,
        this.y + HEADER - FRAME + 1,
        0x33FFFFFF);
    for (final @NotNull Item item : this.items) {
      item.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
  }

  @Override
  public @NotNull NarratableEntry.NarrationPriority narrationPriority() {
    return this.isFocused()
        ? NarratableEntry.NarrationPriority.FOCUSED
        : NarratableEntry.NarrationPriority.NONE;
  }

  @Override
  public void updateNarration(final NarrationElementOutput output) {
    // Only the focused item is narrated, and nothing is narrated when no item has focus.
    if (this.getFocused() instanceof final @NotNull Item item) {
      item.updateNarration(output);
    }
  }

  private int height() {
    // Example: 3 items give 14 + 3 * 12 - 2 = 48.
    return HEADER + this.items.size() * ROW - PAD;
  }

  private void arrange() {
    for (int i = 0; i < this.items.size(); i++) {
      final Item item = this.items.get(i);
      // Each row is FRAME wider than the content and starts PAD left of and PAD above its slot, so
      // the highlight reaches past the text. Row i sits at y + HEADER + 12i - 2.
      item.setRectangle(this.width + FRAME, ROW, this.x - PAD, this.y + HEADER + i * ROW - PAD);
    }
  }

  /** One menu row; a busy item is inactive and drawn in grey. */
  public static final class Item extends AbstractButton {

    private static final int HOVERED = 0xFFFFFF55;
    private static final int BUSY = 0xFF808080;
    private static final int HIGHLIGHT = 0x28FFFFFF;
    private final Consumer<Item> action;

    private Item(final @NotNull Component label, final Consumer<Item> action) {
      // The width stays 0 until arrange sets it from the menu.
      super(0, 0, 0, ROW, label);
      this.action = action;
    }

    /** Shows a new label, non-interactive while busy. */
    public void show(final @NotNull Component label, final boolean busy) {
      this.setMessage(label);
      // Clearing active stops the button from reacting to presses and suppresses the highlight.
      this.active = !busy;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
      // The action receives the item itself so it can relabel it, for example marking it busy
      // through show.
      this.action.accept(this);
    }

    @Override
    protected void extractContents(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick) {
      // Only active items are highlighted; busy ones stay grey even when hovered or focused.
      final boolean highlighted = this.active && this.isHoveredOrFocused();
      if (highlighted) {
        graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), HIGHLIGHT);
      }
      graphics.text(
          Minecraft.getInstance().font,
          this.getMessage(),
          this.getX() + PAD,
          this.getY() + PAD,
          !this.active ? BUSY : highlighted ? HOVERED : 0xFFFFFFFF,
          true);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
      this.defaultButtonNarrationText(output);
    }
  }
}
