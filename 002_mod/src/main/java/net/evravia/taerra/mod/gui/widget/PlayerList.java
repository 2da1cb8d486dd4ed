/*
 * Lists the web map's current players: only those in the supplied world, or all of them when the
 * allWorldPlayers setting is on. Same-world players come first, then the rest by world display
 * name, then by player name ignoring case. Each refresh replaces every row and then restores the
 * remembered selection by uuid. Rows draw a skin face from the client's player info when one is
 * found. Clicks play the button sound and pass the player to onPick.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.util.PlayerInfos;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Player;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The live player selection list: each row shows the player's face, name and position, or their
 * world when they are elsewhere. Picking a row forwards it to {@code onPick}.
 */
public final class PlayerList extends PanelList<PlayerList.Entry> {

  private static final int ROW = 24;

  private final WebMap map;
  private final Settings settings;
  private final Supplier<@Nullable String> world;
  private final Function<String, Component> worldName;
  private final Consumer<Player> onPick;
  /**
   * This is the uuid of the selected player. It is kept across refreshes even while no row matches
   * it.
   */
  private @Nullable String selected;

  public PlayerList(
      final WebMap map,
      final Settings settings,
      final Supplier<@Nullable String> world,
      final Function<String, Component> worldName,
      final Consumer<Player> onPick) {
    super(WIDTH, ROW);
    this.map = map;
    this.settings = settings;
    this.world = world;
    this.worldName = worldName;
    this.onPick = onPick;
  }

  public void refresh() {
    final @Nullable String world = this.world.get();
    final boolean all = this.settings.allWorldPlayers();
    // false sorts before true, so players whose world equals the current one come first. When the
    // current world is null, every player counts as elsewhere.
    final Comparator<Player> elsewhere =
        Comparator.comparing((final Player player) -> !player.world().equals(world));
    this.replaceEntries(
        this.map.players().stream()
            .filter(player -> all || player.world().equals(world))
            .sorted(
                elsewhere
                    .thenComparing(player -> this.worldName.apply(player.world()).getString())
                    .thenComparing(
                        player -> player.displayName().getString(), String.CASE_INSENSITIVE_ORDER))
            .map(player -> new Entry(player))
            .toList());
    // Rows are new objects after each rebuild, so the selection has to be looked up again by uuid.
    this.select(this.selected);
  }

  /** Marks the matching row as selected (or none). */
  public void select(final @Nullable String uuid) {
    this.selected = uuid;
    // A null uuid, or one with no matching row, clears the selection.
    this.setSelected(
        this.children().stream()
            .filter(entry -> entry.player.uuid().equals(uuid))
            .findFirst()
            .orElse(null));
  }

  public int count() {
    // This counts rows after filtering, not every player the map knows.
    return this.children().size();
  }

  public final class Entry extends ObjectSelectionList.Entry<PlayerList.Entry> {

    private final Player player;

    private Entry(final Player player) {
      this.player = player;
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final @NotNull Font font = Minecraft.getInstance().font;
      final int x = this.getContentX() + 2;
      // 8 pixels above the row middle centres the 16-pixel face.
      final int y = this.getContentYMiddle() - 8;
      final @Nullable PlayerInfo info =
          this.player.anonymous() ? null : PlayerInfos.find(this.player.uuid());
      PlayerFaceExtractor.extractRenderState(
          graphics, info != null ? info.getSkin() : DefaultPlayerSkin.getDefaultSkin(), x, y, 16);
      graphics.text(
          font,
          this.player.displayName().copy().withStyle(this.player.hidden() ? ChatFormatting.GRAY : ChatFormatting.WHITE),
          x + 20,
          y,
          0xFFFFFFFF,
          true);
      // The current world is read on every frame, so the second line reflects a world change
      // without a refresh.
      final boolean elsewhere = !this.player.world().equals(PlayerList.this.world.get());
      // The second line shows the world name for players elsewhere, a hidden notice for hidden
      // players, and coordinates otherwise.
      graphics.text(
          font,
          (elsewhere
                  ? PlayerList.this.worldName.apply(this.player.world())
                  : this.player.hidden()
                      ? Component.translatable("taerra.players.hidden")
                      : this.player.coordinates())
              .copy()
              .withStyle(ChatFormatting.GRAY),
          x + 20,
          y + 9,
          0xFFFFFFFF,
          false);
      if (hovered) {
        // The tooltip wording depends on whether following would mean a different world.
        graphics.setTooltipForNextFrame(
            font,
            Component.translatable(
                elsewhere ? "taerra.players.follow_elsewhere" : "taerra.players.follow",
                this.player.displayName(),
                PlayerList.this.worldName.apply(this.player.world())),
            mouseX,
            mouseY);
      }
    }

    @Override
    public @NotNull Component getNarration() {
      return this.player.displayName();
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
      // Returning true marks the click as handled.
      AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
      PlayerList.this.onPick.accept(this.player);
      return true;
    }
  }
}
