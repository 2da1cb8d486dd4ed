/*
 * Searches everything the web map knows (named players, labeled markers of every world, world
 * spawns, and typed coordinates), ranks the matches against the typed text and lists up to 30 rows
 * plus an optional coordinate row. Each edit of the box calls refresh(true), which rebuilds the
 * candidates, scores them and hands the rows to Results.show. The map listener is attached in
 * added and detached in removed, and its updates refresh without resetting the selection or
 * scroll. Picking a row returns to the parent screen and then passes the row's Target to the
 * callback.
 */
package net.evravia.taerra.mod.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.util.PlayerInfos;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.WebMapListener;
import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.Marker;
import net.evravia.taerra.mod.web.model.Player;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Searches players, markers and spawns, and opens the world map at the picked target. */
public final class SearchScreen extends Screen {

  /**
   * Shared width of the box and the list, both centered by the x computed in init; rows are 12
   * narrower.
   */
  private static final int WIDTH = 300;
  /**
   * Vertical position of the box; the list starts one ROW lower.
   */
  private static final int TOP = 32;
  /**
   * Height of each list row, and also the offset of the list below the 20-pixel-high box.
   */
  private static final int ROW = 24;
  /** Most results shown. */
  private static final int LIMIT = 30;
  /** Coordinates may be typed right in the box: {@code x y z} or {@code x z}, split by spaces or commas. */
  private static final Pattern COORDINATES =
      Pattern.compile(
          "(-?\\d+(?:\\.\\d+)?)(?:[\\s,]+(-?\\d+(?:\\.\\d+)?))?[\\s,]+(-?\\d+(?:\\.\\d+)?)");
  /** Separators between the words of a name, so that {@code blue} hits, too. */
  private static final Pattern WORD = Pattern.compile("[\\s_.,:'&()#!?+-]+");

  /**
   * Screen restored by onClose.
   */
  private final Screen parent;
  private final @NotNull WebMap map;
  /**
   * Decides which results get a world tag and which world's markers come first. When null, typed
   * coordinates give no result.
   */
  private final @Nullable String currentWorld;
  /**
   * Runs after the screen has switched back to the parent.
   */
  private final @NotNull Consumer<Target> onPick;

  /** Refreshes the results when markers or players change. */
  private final WebMapListener listener =
      new WebMapListener() {
        @Override
        public void markersChanged(final @NotNull String world) {
          // Passes false so that live updates keep the user's selection and scroll position.
          refresh(false);
        }

        @Override
        public void playersChanged() {
          refresh(false);
        }
      };

  /**
   * Both stay null until init; refresh returns early while either is null, so listener calls
   * before then do nothing.
   */
  private @Nullable EditBox query;
  private @Nullable Results results;

  public SearchScreen(
      final Screen parent,
      final @NotNull WebMap map,
      final @Nullable String currentWorld,
      final @NotNull Consumer<Target> onPick) {
    super(Component.translatable("taerra.search"));
    this.parent = parent;
    this.map = map;
    this.currentWorld = currentWorld;
    this.onPick = onPick;
    // Loads the markers of every world up front.
    map.worlds().forEach(world -> map.markers(world.name()));
  }

  /** Lowercase, accents removed: {@code Perstöre} finds {@code perstore}. */
  private static @NotNull String fold(final @NotNull String text) {
    // NFD splits an accented letter into its base letter and combining marks, which the regex then
    // strips. Lowercasing with Locale.ROOT keeps the result the same under any system locale.
    return Normalizer.normalize(text, Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT);
  }

  /**
   * Lower is better. A match at the beginning of the name, of a word, or anywhere, in that order.
   */
  private static int score(final @NotNull String label, final @NotNull String query) {
    // Only the label is folded; the query must already be folded, as refresh does. Example label
    // "Old Blue Tower": "old" scores 0, "blue" scores 1 through the word split, "lue" scores 2,
    // and "xyz" scores -1.
    @NotNull String text = fold(label);
    if (text.startsWith(query)) {
      return 0;
    }
    for (final @NotNull String word : WORD.split(text)) {
      if (word.startsWith(query)) {
        return 1;
      }
    }
    return text.contains(query) ? 2 : -1;
  }

  @Override
  protected void init() {
    // Centers the box and the list horizontally.
    final int x = (this.width - WIDTH) / 2;
    @NotNull
    EditBox query =
        new EditBox(this.font, x, TOP, WIDTH, 20, Component.translatable("taerra.search"));
    query.setHint(Component.translatable("taerra.search.hint"));
    query.setMaxLength(64);
    // init runs again on each resize and creates a new box, so the old box's text is carried over.
    // The responder is set afterwards, so this value fires no refresh; the call at the end of init
    // covers it.
    query.setValue(this.query == null ? "" : this.query.getValue());
    query.setResponder(s -> refresh(true));
    this.query = this.addRenderableWidget(query);
    this.results =
        this.addRenderableWidget(
            new Results(x, TOP + ROW, Math.max(0, this.height - TOP - ROW - 16)));
    this.setInitialFocus(query);
    // Fills the list and selects the first row, so Enter works right away.
    refresh(true);
  }

  @Override
  public void added() {
    super.added();
    // The listener is registered only while the screen is shown, which keeps map updates from
    // refreshing a screen that is no longer open.
    map.addListener(listener);
  }

  @Override
  public void removed() {
    map.removeListener(listener);
    super.removed();
  }

  @Override
  public void onClose() {
    // Returns to the screen that opened the search.
    this.minecraft.setScreenAndShow(this.parent);
  }

  @Override
  public boolean keyPressed(final KeyEvent event) {
    final @Nullable Results results = this.results;
    if (results != null && !results.children().isEmpty()) {
      // The index is -1 when nothing is selected. Down then goes to 0, and Up gives floorMod(-2,
      // n); with 5 rows that is row 3. From row 0, Up wraps to the last row, and from the last
      // row, Down wraps to row 0.
      final int index = results.children().indexOf(results.getSelected());
      // Down and up move the selection, wrapping around.
      if (event.key() == InputConstants.KEY_DOWN || event.key() == InputConstants.KEY_UP) {
        results.select(
            Math.floorMod(
                index + (event.key() == InputConstants.KEY_DOWN ? 1 : -1), results.children().size()));
        return true;
      }
      // Enter picks the selection, like clicking it.
      if (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_NUMPADENTER) {
        // With nothing selected, Enter takes the first row.
        this.pick(results.children().get(Math.max(index, 0)).result);
        return true;
      }
    }
    // Other keys, and every key when the list is empty, go to the usual handling, such as typing
    // into the box and Escape.
    return super.keyPressed(event);
  }

  private void pick(final @NotNull Result result) {
    // Closing first makes the parent screen current before the callback runs, so the callback can
    // open a screen of its own on top.
    this.onClose();
    this.onPick.accept(result.target());
  }

  /** Names the world, unless it is the open one. */
  private @Nullable Component elsewhere(final @NotNull String world) {
    // A null result makes the row draw no tag.
    return world.equals(this.currentWorld) ? null : this.worldName(world);
  }

  private @NotNull Component worldName(final @NotNull String name) {
    final @Nullable World world = this.map.world(name);
    // Falls back to the raw world name when the map does not know the world.
    return Component.literal(world == null ? name : world.displayName());
  }

  /** Every searchable thing, with the players first and the currently open world before others. */
  private @NotNull List<Result> candidates() {
    @NotNull
    final List<Result> all = new ArrayList<>();
    for (final @NotNull Player player : this.map.players()) {
      // Only players with a name and not anonymous are listed. Their color of 0 is never drawn,
      // because rows with a player draw a face.
      if (player.anonymous() || player.name() == null) {
        continue;
      }
      all.add(
          new Result(
              player.name(),
              null,
              player.coordinates(),
              this.elsewhere(player.world()),
              player,
              0,
              new Target(player.world(), player.x(), player.y(), player.z(), player.uuid())));
    }
    final @NotNull List<World> worlds = new ArrayList<>(this.map.worlds());
    // False sorts before true, so the open world comes first. List.sort is stable, so the other
    // worlds keep the map's order.
    worlds.sort(Comparator.comparing(world -> !world.name().equals(this.currentWorld)));
    for (final @NotNull World world : worlds) {
      // These markers were requested for every world in the constructor.
      for (final @NotNull Layer layer : this.map.markers(world.name())) {
        for (final @NotNull Marker marker : layer.markers()) {
          if (marker.label() != null) {
            all.add(marker(world, layer, marker));
          }
        }
      }
    }
    for (final @NotNull World world : this.map.worlds()) {
      // Spawns come last, in the map's own world order; the +0.5 aims at the middle of the spawn
      // block.
      all.add(
          new Result(
              world.displayName(),
              null,
              null,
              null,
              null,
              0xFF48494A,
              new Target(
                  world.name(),
                  world.spawn().x() + 0.5,
                  (double) world.spawn().y(),
                  world.spawn().z() + 0.5,
                  null)));
    }
    // The order of this list is the tie-breaker when ranking, and with an empty query it is the
    // shown order.
    return all;
  }

  private @NotNull Result marker(final @NotNull World world, final @NotNull Layer layer, final @NotNull Marker marker) {
    double x = 0;
    @Nullable Double y = null;
    double z = 0;
    // A point marker's position is read as x, y, z at indices 0, 1, 2.
    if (marker.position() != null) {
      x = marker.position().get(0);
      y = marker.position().get(1);
      z = marker.position().get(2);
    } else if (marker.points() != null && !marker.points().isEmpty()) {
      // A region has no point of its own: snap to its middle.
      final @NotNull List<List<Double>> points = marker.points();
      // A region is centered on its bounding box, using the first and last value of each point as
      // x and z; y stays null. Example points (0,10), (4,2), (2,6): x = (0+4)/2 = 2, z = (2+10)/2
      // = 6. A marker with neither position nor points ends up at 0, 0.
      x =
          (points.stream().mapToDouble(List::getFirst).min().orElse(0)
                  + points.stream().mapToDouble(List::getFirst).max().orElse(0))
              / 2;
      z =
          (points.stream().mapToDouble(List::getLast).min().orElse(0)
                  + points.stream().mapToDouble(List::getLast).max().orElse(0))
              / 2;
    }
    // The layer's name is shown as the second line of the row, and the marker's color fills its
    // icon.
    return new Result(
        marker.label(),
        marker.description(),
        layer.displayName(),
        this.elsewhere(world.name()),
        null,
        Colors.argb(marker.color()),
        new Target(world.name(), x, y, z, null));
  }

  /**
   * top is true when the query changed, which resets the list to the first row; false keeps the
   * selection and scroll.
   */
  private void refresh(final boolean top) {
    final @Nullable Results results = this.results;
    final @Nullable EditBox query = this.query;
    if (results == null || query == null) {
      return;
    }
    // Stripping lets the coordinate pattern, which must match the whole text, ignore leading and
    // trailing spaces.
    final @NotNull String typed = query.getValue().strip();
    final @NotNull String needle = fold(typed);
    final @NotNull List<Result> found = new ArrayList<>();
    // Coordinates first, the rest underneath.
    final @NotNull Matcher place = COORDINATES.matcher(typed);
    // With three numbers, "100, 64 -20" targets 100.5, 64.0, -19.5. With two, such as "12.7 -3.2",
    // the optional middle group stays null: x floors to 12 and z to -4, giving 12.5 and -3.5 with
    // no y. This row is added outside LIMIT, so up to 31 rows appear.
    if (place.matches() && this.currentWorld != null) {
      final double x = Math.floor(Double.parseDouble(place.group(1)));
      final @Nullable Double y =
          place.group(2) == null ? null : Math.floor(Double.parseDouble(place.group(2)));
      final double z = Math.floor(Double.parseDouble(place.group(3)));
      found.add(
          new Result(
              Component.translatable("taerra.search.go_to", typed).getString(),
              null,
              null,
              null,
              null,
              0xFF48494A,
              new Target(this.currentWorld, x + 0.5, y, z + 0.5, null)));
    }
    final @NotNull List<Result> candidates = this.candidates();
    // An empty query lists the first 30 candidates, in candidate order.
    if (needle.isEmpty()) {
      found.addAll(candidates.subList(0, Math.min(LIMIT, candidates.size())));
    } else {
      final @NotNull List<Ranked> ranked = new ArrayList<>();
      for (int i = 0; i < candidates.size(); i += 1) {
        final @NotNull Result result = candidates.get(i);
        int rank = score(result.label(), needle);
        // A match only in the description ranks 3, below every label match.
        if (rank < 0 && result.description() != null && fold(result.description()).contains(needle)) {
          rank = 3;
        }
        if (rank >= 0) {
          // Keeps the candidate index so that equal ranks keep the candidate order.
          ranked.add(new Ranked(result, rank, i));
        }
      }
      ranked.sort(Comparator.comparingInt(Ranked::rank).thenComparingInt(Ranked::order));
      // The limit applies after sorting, so the 30 best matches are kept.
      ranked.stream().limit(LIMIT).forEach(entry -> found.add(entry.result));
    }
    results.show(found, top);
  }

  @Override
  public void extractRenderState(
      final @NotNull GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    // The title is drawn above the box.
    graphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
    final @Nullable Results results = this.results;
    // Shows the empty-list message when no row matched, the coordinate row included.
    if (results != null && results.children().isEmpty()) {
      graphics.centeredText(
          this.font, Component.translatable("taerra.search.empty"), this.width / 2, TOP + 34, 0xFFA0A0A0);
    }
  }

  /** What a result jumps to. */
  public record Target(
      @NotNull String world,
      double x,
      @Nullable Double y,
      double z,
      @Nullable String player) {}

  /** @param tag the world of a result outside the open one */
  private record Result(
      @NotNull String label,
      @Nullable String description,
      @Nullable Component detail,
      @Nullable Component tag,
      @Nullable Player player,
      int color,
      @NotNull Target target) {}

  /**
   * Couples a result with its score and its candidate index, which serves as the tie-breaker.
   */
  private record Ranked(@NotNull Result result, int rank, int order) {}

  /** The best matches, a row each, one click or enter away. */
  private final class Results extends ObjectSelectionList<Results.Row> {

    private Results(final int x, final int y, final int height) {
      // The list gets a fixed width, the given height and top, and ROW-high entries; its x is set
      // separately.
      super(Minecraft.getInstance(), WIDTH, height, y, ROW);
      this.setX(x);
    }

    /** Keeps the selection and the scroll position, unless told to start from the top. */
    private void show(final @NotNull List<Result> found, final boolean top) {
      // Taken before the rows are replaced, while the old selection and scroll are still
      // available.
      final @Nullable Row selected = this.getSelected();
      final double scroll = this.scrollAmount();
      this.replaceEntries(found.stream().map(Row::new).toList());
      // select(0) does nothing on an empty list, which leaves nothing selected.
      if (top || selected == null) {
        this.select(0);
        this.setScrollAmount(0);
        return;
      }
      // Keep both the place on the page and the selected result.
      this.setScrollAmount(scroll);
      // Players are matched by uuid because their coordinates move; other results are matched by
      // their Target record, which compares every component. With no match the selection is
      // cleared.
      final @NotNull Object key = Results.key(selected.result);
      this.setSelected(
          this.children().stream().filter(row -> key(row.result).equals(key)).findFirst().orElse(null));
    }

    private static @NotNull Object key(final @NotNull Result result) {
      return result.player() != null ? result.player().uuid() : result.target();
    }

    private void select(final int index) {
      // Out-of-range indexes are ignored.
      if (index >= 0 && index < this.children().size()) {
        final @NotNull Row row = this.children().get(index);
        this.setSelected(row);
        this.scrollToEntry(row);
      }
    }

    @Override
    public int getRowWidth() {
      return WIDTH - 12;
    }

    @Override
    protected int scrollBarX() {
      // Puts the scroll bar 6 pixels inside the list's right edge.
      return this.getRight() - 6;
    }

    private final class Row extends ObjectSelectionList.Entry<Row> {

      private final @NotNull Result result;

      private Row(final @NotNull Result result) {
        this.result = result;
      }

      @Override
      public void extractContent(
          final @NotNull GuiGraphicsExtractor graphics,
          final int mouseX,
          final int mouseY,
          final boolean hovered,
          final float partialTick) {
        final @NotNull Font font = Minecraft.getInstance().font;
        // The 16-pixel icon is centered vertically in the row.
        final int x = this.getContentX() + 2;
        final int y = this.getContentYMiddle() - 8;
        final @Nullable Player player = this.result.player();
        if (player != null) {
          // Without a tab-list entry for the player, the default skin's face is drawn.
          final @Nullable PlayerInfo info = PlayerInfos.find(player.uuid());
          PlayerFaceExtractor.extractRenderState(
              graphics, info != null ? info.getSkin() : DefaultPlayerSkin.getDefaultSkin(), x, y, 16);
        } else {
          // Other results get a dark 16-pixel frame around a square in the result's color.
          graphics.fill(x, y, x + 16, y + 16, 0xFF1E1E1F);
          graphics.fill(x + 2, y + 2, x + 14, y + 14, this.result.color());
        }
        // Width left for text after the icon and its gap, since text starts at x + 20.
        int room = this.getContentWidth() - 22;
        // The tag sits at the right edge and takes its room from the label.
        final @Nullable Component tag = this.result.tag();
        if (tag != null) {
          // The tag box is its text plus 3 pixels of padding on each side; the label loses that
          // width plus a 6-pixel gap.
          final int width = font.width(tag) + 6;
          final int tagX = this.getContentRight() - 2 - width;
          graphics.fill(tagX, y + 2, tagX + width, y + 14, 0xFF1E1E1F);
          graphics.text(font, tag, tagX + 3, y + 4, 0xFFA0A0A0, false);
          room -= width + 6;
        }
        // A label with no detail is centered on its own; otherwise the label sits on top and the
        // detail 9 pixels below.
        final int line = this.result.detail() == null ? y + 4 : y;
        graphics.text(
            font,
            font.substrByWidth(Component.literal(this.result.label()), room).getString(),
            x + 20,
            line,
            hovered ? 0xFFFFFF55 : 0xFFFFFFFF,
            true);
        if (this.result.detail() != null) {
          graphics.text(
              font,
              font.substrByWidth(this.result.detail(), room).getString(),
              x + 20,
              y + 9,
              0xFFA0A0A0,
              false);
        }
      }

      @Override
      public @NotNull Component getNarration() {
        return Component.literal(this.result.label);
      }

      @Override
      public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // A single click picks the row straight away; it is not just selected.
        AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
        SearchScreen.this.pick(this.result);
        return true;
      }
    }
  }
}
