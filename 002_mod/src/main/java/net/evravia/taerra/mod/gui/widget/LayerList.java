/*
 * Shows one checkbox row per map layer of a world, always led by the players layer, with each
 * box's initial state read from the web map and each toggle written back to it. refresh rebuilds
 * every row. Each row fixes its label once: a name too wide for the space beside the right-aligned
 * marker count is cut and given an ellipsis, and one tooltip is chosen. Rows reposition their
 * checkbox on every draw because the list lays out and scrolls them.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.List;
import java.util.stream.Stream;

import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Layer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A list of map layers, each row a visibility checkbox with its name and marker count. */
public final class LayerList
    extends ContainerObjectSelectionList<net.evravia.taerra.mod.gui.widget.LayerList.Entry> {

  private static final int ROW = 20;
  private static final int COUNT_GAP = 4;
  private static final String ELLIPSIS = "\u2026";

  private final WebMap map;

  public LayerList(final WebMap map) {
    // Height and y start at 0 and are set by the layout later.
    super(Minecraft.getInstance(), PanelList.WIDTH, 0, 0, ROW);
    this.map = map;
  }

  public void refresh(final @Nullable String world) {
    // A null world still yields one row, because the players layer is prepended whatever the
    // marker list holds.
    final List<Layer> layers = world == null ? List.of() : this.map.markers(world);
    this.replaceEntries(
        Stream.concat(Stream.of(Layer.PLAYERS), layers.stream())
            .map(layer -> new Entry(layer))
            .toList());
  }

  @Override
  protected int scrollBarX() {
    // The scroll bar sits 6 pixels in from the right edge, inside the 12 pixels that getRowWidth
    // leaves free.
    return this.getRight() - 6;
  }

  @Override
  public int getRowWidth() {
    return this.width - 12;
  }

  public final class Entry
      extends ContainerObjectSelectionList.Entry<net.evravia.taerra.mod.gui.widget.LayerList.Entry> {

    private final @NotNull Checkbox checkbox;
    private final @NotNull String count;

    private Entry(final @NotNull Layer layer) {
      final @NotNull Font font = Minecraft.getInstance().font;
      // The players layer shows no count text; every other layer shows how many markers it holds.
      this.count = layer == Layer.PLAYERS ? "" : String.valueOf(layer.markers().size());
      final @NotNull String name = layer.displayName().getString();
      // This is the width left for the name: the row, minus the box, minus a gap on each side of
      // the count, minus the count, minus the gold diamond suffix on personal layers. With a row
      // of 118, a box of 17 and a count 12 wide, that gives 118 - 17 - 4 - 12 - 4 = 81.
      final int room =
          LayerList.this.getRowWidth()
              - Checkbox.getBoxSize(font)
              - COUNT_GAP
              - font.width(this.count)
              - COUNT_GAP
              - (layer.personal() ? font.width(" \u25c6") : 0);
      final boolean cut = font.width(name) > room;
      final @NotNull String label =
          cut ? font.plainSubstrByWidth(name, room - font.width(ELLIPSIS)) + ELLIPSIS : name;
      final Checkbox.@NotNull Builder checkbox =
          Checkbox.builder(
                  layer.personal()
                      ? Component.literal(label)
                          .append(Component.literal(" \u25c6").withStyle(ChatFormatting.GOLD))
                      : Component.literal(label),
                  font)
              .selected(LayerList.this.map.shown(layer))
              .onValueChange((box, shown) -> LayerList.this.map.setShown(layer, shown));
      // At most one tooltip is set. Restricted wins over personal, and the full name appears only
      // when neither applies and the label was cut.
      if (layer.restricted()) {
        checkbox.tooltip(Tooltip.create(Component.translatable("taerra.private")));
      } else if (layer.personal()) {
        checkbox.tooltip(Tooltip.create(Component.translatable("taerra.personal")));
      } else if (cut) {
        checkbox.tooltip(Tooltip.create(Component.literal(name)));
      }
      this.checkbox = checkbox.build();
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final @NotNull Font font = Minecraft.getInstance().font;
      // The position is reapplied every frame because rows move as the list scrolls. The box is
      // centred vertically on the row's middle.
      this.checkbox.setPosition(this.getContentX(), this.getContentYMiddle() - this.checkbox.getHeight() / 2);
      this.checkbox.extractRenderState(graphics, mouseX, mouseY, partialTick);
      // The count is right-aligned to the content edge and drawn 4 pixels above the row middle.
      graphics.text(
          font,
          this.count,
          this.getContentRight() - font.width(this.count),
          this.getContentYMiddle() - 4,
          0xFFA0A0A0,
          true);
    }

    @Override
    public @NotNull List<? extends GuiEventListener> children() {
      // Making the checkbox the only child lets the list route clicks and focus to it.
      return List.of(this.checkbox);
    }

    @Override
    public @NotNull List<? extends NarratableEntry> narratables() {
      return List.of(this.checkbox);
    }
  }
}
