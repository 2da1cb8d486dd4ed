package net.evravia.taerra.mod.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ObjectSelectionList;

/**
 * The shared shape of the selection lists in the mod panels; callers supply the width and row
 * height, and the scroll bar sits near the right edge.
 */
public abstract class PanelList<E extends ObjectSelectionList.Entry<E>>
    extends ObjectSelectionList<E> {

  /** The shared panel and list width. */
  public static final int WIDTH = 130;

  /**
   * Height and y are 0 here and are set by the layout later.
   */
  protected PanelList(final int width, final int rowHeight) {
    super(Minecraft.getInstance(), width, 0, 0, rowHeight);
  }

  @Override
  protected int scrollBarX() {
    // Puts the scroll bar inside the right margin that getRowWidth leaves free. At 130 wide, rows
    // are 118.
    return this.getRight() - 6;
  }

  @Override
  public int getRowWidth() {
    return this.width - 12;
  }
}
