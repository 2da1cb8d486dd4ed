/*
 * Draws a square button whose face is a character grid: each '#' cell becomes a one-pixel fill,
 * painted first one pixel down and right in a dark shadow colour and then in white, or grey while
 * inactive. The grid is centred from its first row's length and its row count, and a press runs
 * the supplied callback.
 */
package net.evravia.taerra.mod.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/** A button drawing a small pixel icon ('#' marks a pixel) with a drop shadow. */
public final class IconButton extends AbstractButton {

  public static final String[] CLOCKWISE = {
    "..####.#",
    ".#....##",
    "#....###",
    "#.......",
    "#......#",
    "#......#",
    ".#....#.",
    "..####..",
  };
  /**
   * Built by reversing each row of CLOCKWISE. It must stay below that field, because static
   * initializers run in textual order and mirrored would otherwise read a null array.
   */
  public static final String[] COUNTER_CLOCKWISE = mirrored(CLOCKWISE);
  public static final String[] PLUS = {
    "...#...",
    "...#...",
    "...#...",
    "#######",
    "...#...",
    "...#...",
    "...#...",
  };
  public static final String[] MINUS = {
    "#######",
  };

  private static final int COLOR = 0xFFFFFFFF;
  private static final int INACTIVE = 0xFFA0A0A0;
  private static final int SHADOW = 0xFF3F3F3F;
  private final String[] icon;
  private final Runnable onPress;

  public IconButton(
      final int size,
      final String @NotNull [] icon,
      final @NotNull Component message,
      final @NotNull Runnable onPress) {
    // The button starts at 0,0 for callers to place later, and it is square because size is used
    // for both width and height.
    super(0, 0, size, size, message);
    this.icon = icon;
    this.onPress = onPress;
  }

  private static String[] mirrored(final String @NotNull [] icon) {
    final String @NotNull [] mirrored = new String[icon.length];
    for (int row = 0; row < icon.length; row++) {
      mirrored[row] = new StringBuilder(icon[row]).reverse().toString();
    }
    return mirrored;
  }

  @Override
  public void onPress(final InputWithModifiers input) {
    this.onPress.run();
  }

  @Override
  protected void extractContents(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    this.extractDefaultSprite(graphics);
    // Centring reads row 0 for the width, so the icon needs at least one row. For example, size 20
    // with an 8-wide icon gives left = x + 6; on odd differences integer division drops the half
    // pixel.
    final int left = this.getX() + (this.getWidth() - this.icon[0].length()) / 2;
    final int top = this.getY() + (this.getHeight() - this.icon.length) / 2;
    // The shadow is drawn first so the main colour covers it, leaving only a one-pixel edge
    // visible below and to the right.
    this.draw(graphics, left + 1, top + 1, SHADOW);
    this.draw(graphics, left, top, this.active ? COLOR : INACTIVE);
  }

  @Override
  protected void updateWidgetNarration(final NarrationElementOutput output) {
    this.defaultButtonNarrationText(output);
  }

  private void draw(
      final @NotNull GuiGraphicsExtractor graphics, final int left, final int top, final int color) {
    for (int row = 0; row < this.icon.length; row++) {
      for (int column = 0; column < this.icon[row].length(); column++) {
        if (this.icon[row].charAt(column) == '#') {
          // Each fill spans exactly one pixel, since the end coordinates are exclusive.
          graphics.fill(
              left + column, top + row, left + column + 1, top + row + 1, color);
        }
      }
    }
  }
}
