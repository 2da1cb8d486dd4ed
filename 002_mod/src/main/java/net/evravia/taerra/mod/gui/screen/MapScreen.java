/*
 * Runs the full-screen web map: it draws the map view between a header and a footer, with optional
 * player and layer panels and a column of zoom, compass and sky controls drawn over the map's
 * top-right corner. Mouse and key input is routed in a fixed order: the world picker first, then
 * an open popup menu, then the drawing mode, then map panning, zooming and shortcuts. A non-null
 * selection puts the screen into drawing mode, where kind and tool decide whether clicks paint
 * chunk cells into the ChunkSelection or edit the vertex list in path, and every edit is pushed to
 * the view through selectionChanged. init recreates every widget from the screen's fields, so most
 * state changes call rebuildWidgets to refresh the footer and controls. The WebMap listener is
 * attached in added and detached in removed, and server requests report back through callbacks
 * that receive HTTP status codes.
 */
package net.evravia.taerra.mod.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evravia.taerra.mod.TaerraClient;
import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.gui.widget.CompassButton;
import net.evravia.taerra.mod.gui.widget.IconButton;
import net.evravia.taerra.mod.gui.widget.LayerList;
import net.evravia.taerra.mod.gui.widget.PanelList;
import net.evravia.taerra.mod.gui.widget.PlaceMenu;
import net.evravia.taerra.mod.gui.widget.PlayerList;
import net.evravia.taerra.mod.gui.widget.RenderProgressOverlay;
import net.evravia.taerra.mod.gui.widget.SkyButton;
import net.evravia.taerra.mod.gui.widget.WorldPicker;
import net.evravia.taerra.mod.input.TaerraKeys;
import net.evravia.taerra.mod.map.ChunkSelection;
import net.evravia.taerra.mod.map.Drawing;
import net.evravia.taerra.mod.map.MapView;
import net.evravia.taerra.mod.map.MarkerHover;
import net.evravia.taerra.mod.map.Place;
import net.evravia.taerra.mod.navigation.Navigation;
import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.util.Toasts;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.WebMapListener;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.evravia.taerra.mod.web.model.Marker;
import net.evravia.taerra.mod.web.model.Player;
import net.evravia.taerra.mod.web.model.Progress;
import net.evravia.taerra.mod.web.model.Waypoint;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Top-level screen: chrome, map and panels. */
public final class MapScreen extends Screen {
  /**
   * Tiled 32-pixel texture drawn behind the map area and behind the scope strip under the players
   * panel.
   */
  private static final Identifier LIST_BACKGROUND =
      Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");
  /** Width of the footer buttons. */
  private static final int BUTTON_WIDTH = 74;
  /** Width of the two panel buttons flanking the title. */
  private static final int PANEL_BUTTON_WIDTH = 74;
  /**
   * Width shared by the search and spawn header buttons; it also enters the title-room calculation
   * in init.
   */
  private static final int SPAWN_BUTTON_WIDTH = 50;
  /** Gap kept between the flanking buttons and the title. */
  private static final int TITLE_GAP = 6;
  /** Narrowest title worth showing. */
  private static final int MIN_TITLE = 24;

  /**
   * Height of the strip under the players panel that holds the scope button; the players list is
   * shortened by this much.
   */
  private static final int SCOPE_HEIGHT = 24;
  /** Travel allowed between press and release for the press to still count as a click. */
  private static final double CLICK_SLOP = 3;
  /**
   * Inset of the control column from the map's top and right edges.
   */
  private static final int COMPASS_MARGIN = 6;
  /** Zoom an action settles at when the view is further out than this. */
  private static final int NEAR_ZOOM = 2;

  /** View sentinel for top-down projection, outside the range of compass rotations. */
  private static final int TOP_DOWN = -1;
  /** How long a status stays on screen after a selection command. */
  private static final long STATUS_MILLIS = 4000;

  /** How long a cursor readout survives after its last sample lost the ground. */
  private static final long CURSOR_HOLD_MILLIS = 500;
  /** Narrowest width a selection footer button is given. */
  private static final int MIN_SELECTION_BUTTON = 40;

  /**
   * Its header and footer heights set mapTop and mapBottom, so the map area grows or shrinks when
   * the footer wraps into two rows.
   */
  private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
  private final @NotNull WebMap map;
  private final @NotNull MapView view;
  /**
   * Persisted settings; the scope button and the colour shortcut change them and save at once.
   */
  private final Settings settings;
  /**
   * Left-hand panel; choosing a player in it calls follow, which toggles following.
   */
  private final @NotNull PlayerList players;
  private final @NotNull LayerList layers;

  /**
   * Popup list of worlds fed by map.worlds; choosing an entry calls pickWorld.
   */
  private final @NotNull WorldPicker worldPicker;
  /**
   * Attached only between added and removed. A change to the worlds rebuilds the whole screen
   * because the footer's world button and the picker depend on them, while marker changes refresh
   * the layer panel only for the world on show.
   */
  private final WebMapListener listener = new WebMapListener() {
    @Override
    public void worldsChanged() {
      rebuildWidgets();
    }

    @Override
    public void playersChanged() {
      refreshPlayers();
    }

    @Override
    public void markersChanged(final @NotNull String world) {
      if (world.equals(view.world())) {
        layers.refresh(world);
      }
    }
  };
  /**
   * Null while no world is known or while drawing; openWorlds and init use that to keep the picker
   * closed when there is no button to open it from.
   */
  private @Nullable Button worldButton;
  private @Nullable Button playersButton;
  /**
   * The scope button and the map controls are recreated by every init and stay null until the
   * first one.
   */
  private @Nullable CycleButton<Boolean> scope;
  private @Nullable CompassButton compass;

  private @Nullable SkyButton sky;
  private @Nullable IconButton zoomIn;
  private @Nullable IconButton zoomOut;
  /**
   * Survive rebuilds; setPanels applies them to the panels, the scope button and the map bounds.
   */
  private boolean playersOpen;
  private boolean layersOpen;
  /**
   * A map pan in progress, started by the left or right button when no selection owns the click.
   */
  private boolean dragging;

  /**
   * Total pointer travel of the current pan; a release at or under CLICK_SLOP counts as a click
   * instead of a drag.
   */
  private double dragDistance;
  /**
   * Pointer speed in pixels per second, blended over samples and handed to view.glide when the
   * drag ends.
   */
  private double dragVelocityX;
  private double dragVelocityY;
  /**
   * System.nanoTime of the last drag sample; a release more than 50 ms later means the pointer had
   * come to rest, so no glide follows.
   */
  private long lastDrag;
  /**
   * At most one popup at a time; it is registered as a widget while open and removed again by
   * closeMenu.
   */
  private @Nullable PlaceMenu menu;

  /**
   * Uuid of the followed player; while set, keepFollowing recentres the view on every frame.
   */
  private @Nullable String followed;
  /**
   * Waypoint waiting for a map click that sets its new position; escape, a right click or a world
   * switch clears it.
   */
  private @Nullable Waypoint moving;

  /** Lasso polygon being traced. */
  private final List<double[]> lasso = new ArrayList<>();
  /** Path being edited. */
  private final List<double[]> path = new ArrayList<>();
  /**
   * Saved waypoint whose shape is being redrawn, null for a new drawing; save starts from it,
   * heightAt reads its heights and delete needs its previous name.
   */
  private @Nullable Waypoint editing;
  /** What a selection draws. */
  private enum Kind { CHUNKS, AREA, LINE }

  /**
   * Chooses the tool set, the footer buttons and what save produces; startDrawing sets it.
   */
  private @NotNull Kind kind = Kind.CHUNKS;

  /**
   * The position of a tool in tools() is also its number key: the key handler maps key codes from
   * 30 upward onto that list, and the tooltips show ordinal plus one.
   */
  private enum SelectionTool {
    BRUSH, RECTANGLE, LASSO, POINTS;

    /**
     * Builds the translation key from the lower-cased name, so RECTANGLE gives
     * "taerra.selection.tool.rectangle".
     */
    private @NotNull String key() {
      return "taerra.selection.tool." + name().toLowerCase(Locale.ROOT);
    }
  }

  /** Last tool other than points, reused by the next drawing. */
  private @NotNull SelectionTool lastTool = SelectionTool.BRUSH;

  /**
   * Only lines are saved smooth; save passes it on only when kind is LINE.
   */
  private boolean smooth;

  /** The save button, kept so a changed path can enable it in place. */
  private @Nullable Button saveButton;

  /** Id of the waypoint being re-edited. */
  private @Nullable String editingId;

  /** Confirmation state of the delete button. */
  private boolean deleteArmed;
  /** Colour of the drawing. */
  private @NotNull String color = "#3ab3da";
  /** Path vertex being dragged. */
  private int vertex = -1;
  /**
   * Whether the grabbed vertex existed before the press; with vertexMoved still false on release,
   * that vertex is removed, so a plain click on a vertex deletes it.
   */
  private boolean vertexExisting;

  private boolean vertexMoved;
  /**
   * Non-null exactly while drawing. It holds painted chunk cells, and for areas and lines it also
   * marks drawing mode while path holds the vertices.
   */
  private @Nullable ChunkSelection selection;
  private @NotNull SelectionTool tool = SelectionTool.BRUSH;
  /**
   * Left button held in a brush, rectangle or lasso stroke; erasing, anchor and reach are fixed or
   * updated for the length of the stroke.
   */
  private boolean stroking;

  private boolean erasing;
  /**
   * anchor is the cell where the stroke began and reach the last cell reached; together they are
   * the corners of the rectangle tool.
   */
  private @Nullable Place anchor;
  private @Nullable Place reach;
  /**
   * Last place that had a height and the time it was read; cursorPlace keeps showing it for a
   * short while.
   */
  private @Nullable Place cursor;
  private long cursorAt;
  /**
   * Status line shown under the hints until selectionStatusUntil; selectionFailed picks red over
   * green. Every selectionChanged clears it.
   */
  private @Nullable Component selectionStatus;
  private boolean selectionFailed;
  private long selectionStatusUntil;
  /**
   * True while an area request is in flight; action buttons are built inactive and area returns
   * early until the answer arrives.
   */
  private boolean sending;

  /**
   * Button that started the pan; only releasing that same button ends it.
   */
  private int dragButton;
  /**
   * Width the footer was laid out for; repositionElements rebuilds when the width differs, because
   * whether the footer wraps depends on it.
   */
  private int footerWidth;
  /**
   * Red line shown for three seconds when not drawing, set by notice after a failed waypoint move.
   */
  private @Nullable Component notice;
  private long noticeUntil;

  public MapScreen(final @NotNull WebMap map, final @NotNull MapView view, final Settings settings) {
    super(title(map.config()));
    this.map = map;
    this.view = view;
    this.settings = settings;
    this.players = new PlayerList(map, settings, view::world, this::worldName, this::follow);
    this.layers = new LayerList(map);
    this.worldPicker = new WorldPicker(map::worlds, view::world, map::sky, this::pickWorld);
    // A fresh map opens where we stand instead of wherever the map last was.
    final @Nullable MapConfig config = map.config();
    // The view is recentred only when the config is known, the player's current dimension is a
    // world of this map and a player exists; otherwise it keeps the world and position it had.
    final @NotNull String current = Dimensions.current();
    final @NotNull Minecraft minecraft = Minecraft.getInstance();
    if (config != null && map.world(current) != null && minecraft.player != null) {
      final @NotNull Vec3 position = minecraft.player.position();
      view.setWorld(current);
      view.centerOn(config, position.x, position.y, position.z);
    }
  }

  /**
   * TOP_DOWN picks the top-view key; a rotation r picks "taerra.map.view.isometric." followed by
   * r, so rotation 2 gives "taerra.map.view.isometric.2".
   */
  private static @NotNull Component viewName(final int view) {
    return Component.translatable(
        view == TOP_DOWN ? "taerra.map.view.top" : "taerra.map.view.isometric." + view);
  }

  private static @NotNull Component viewTooltip() {
    return Component.translatable("taerra.map.view.tooltip",
        TaerraKeys.TOP_DOWN.getTranslatedKeyMessage(),
        TaerraKeys.ISOMETRIC.getTranslatedKeyMessage(),
        TaerraKeys.ROTATE.getTranslatedKeyMessage(),
        TaerraKeys.COLORS.getTranslatedKeyMessage(),
        TaerraKeys.PANELS.getTranslatedKeyMessage());
  }

  /**
   * Drawing order matters: following is updated first so the view is centred for this frame, then
   * background, map, panels, separators and overlay, then the regular widgets, and last a new
   * stratum with the menu and picker above everything.
   */
  @Override
  public void extractRenderState(final @NotNull GuiGraphicsExtractor graphics, final int mouseX,
      final int mouseY, final float partialTick) {
    keepFollowing(partialTick);
    final int top = mapTop();
    final int bottom = mapBottom();
    graphics.blit(RenderPipelines.GUI_TEXTURED, LIST_BACKGROUND, 0, top, 0, 0, width, bottom - top,
        32, 32);
    final boolean hovering = overMap(mouseX, mouseY);
    // Outside the map the view is given -1 coordinates, so no marker shows a hover.
    view.draw(graphics, map, 0, top, width, bottom, hovering ? mouseX : -1, hovering ? mouseY : -1, partialTick);
    if (playersOpen) {
      players.extractRenderState(graphics, mouseX, mouseY, partialTick);
      // The scope button sits on its own background strip.
      graphics.blit(RenderPipelines.GUI_TEXTURED, LIST_BACKGROUND, 0, bottom - SCOPE_HEIGHT, 0, 0,
          PanelList.WIDTH, SCOPE_HEIGHT, 32, 32);
    }
    if (layersOpen) {
      layers.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    graphics.blit(RenderPipelines.GUI_TEXTURED, INWORLD_HEADER_SEPARATOR, 0, top - 2, 0, 0, width, 2, 32, 2);
    graphics.blit(RenderPipelines.GUI_TEXTURED, INWORLD_FOOTER_SEPARATOR, 0, bottom, 0, 0,
        width, 2, 32, 2);
    drawOverlay(graphics, mouseX, mouseY, partialTick, hovering);
    // Widgets under an open menu or the world list do not see the mouse.
    final boolean covered = (menu != null && menu.isMouseOver(mouseX, mouseY))
        || overWorlds(mouseX, mouseY);
    // Passing -1 keeps buttons beneath the menu or picker from highlighting or showing tooltips.
    super.extractRenderState(graphics, covered ? -1 : mouseX, covered ? -1 : mouseY, partialTick);
    if (menu != null || worldPicker.isOpen()) {
      graphics.nextStratum();
    }
    if (menu != null) {
      menu.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    // Above the other widgets, filter field on top of its list.
    if (worldPicker.isOpen()) {
      // Laid out on each frame because the world button's position can change after a rebuild or
      // resize.
      layoutWorlds();
      worldPicker.render(graphics, mouseX, mouseY, partialTick);
    }
  }

  @Override
  public boolean keyPressed(final KeyEvent event) {
    // The filter field takes the keys before anything can close the screen.
    if (worldPicker.isOpen()) {
      // While the picker is open, escape closes only the picker and leaves the screen up.
      if (event.isEscape()) {
        openWorlds(false);
        return true;
      }
      // Enter picks the first entry of the filtered list; with no entries the key is still
      // consumed.
      if (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_NUMPADENTER) {
        final @Nullable World first = worldPicker.first();
        if (first != null) {
          pickWorld(first);
        }
        return true;
      }
      // Other keys go to the screen's normal handling, which reaches the focused filter field.
      return super.keyPressed(event);
    }
    if (menu != null) {
      // Tab is taken as well, so focus cannot wander away from an open menu.
      if (event.isEscape() || event.isCycleFocus()) {
        closeMenu();
        return true;
      }
      // Keys the menu does not use fall through to the checks below.
      if (menu.keyPressed(event)) {
        return true;
      }
    }
    if (moving != null && event.isEscape()) {
      moving = null;
      return true;
    }
    if (selection != null && event.isEscape()) {
      stopSelecting();
      return true;
    }
    // Key codes 30 and up select tools by position: for areas codes 30 to 33 pick the four tools,
    // for chunks 30 to 32, and lines have no tools so nothing matches.
    if (selection != null
        && event.key() >= 30 && event.key() < 30 + tools().size()) {
      setTool(tools().get(event.key() - 30));
      return true;
    }
    // Enter saves only areas and lines and only with no widget focused, so Enter on a focused
    // button still presses that button.
    if (selection != null && kind != Kind.CHUNKS
        && (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_NUMPADENTER)
        && getFocused() == null) {
      save();
      return true;
    }
    // Backspace undoes the last vertex; like Enter above, an open selection owns the
    // key before anything downstream sees it.
    if (selection != null && tool == SelectionTool.POINTS
        && event.key() == InputConstants.KEY_BACKSPACE && !path.isEmpty()) {
      // Removes the last entry of the list; a vertex inserted into a middle segment is not the
      // last entry, so it is not what this undoes.
      path.removeLast();
      selectionChanged();
      return true;
    }
    // Search is not available while drawing, and Alt combinations are left to other handlers.
    if (selection == null && TaerraKeys.SEARCH.matches(event) && !event.hasAltDown()) {
      openSearch();
      return true;
    }
    // The open-map key toggles back; an open selection or menu owns escape before this.
    if (TaerraKeys.OPEN_MAP.matches(event)) {
      // Reached only after the picker, menu, waypoint move and drawing mode have had their chance
      // at the key.
      onClose();
      return true;
    }
    // Shortcuts come before the default handling so their keys never reach focused widgets.
    if (shortcut(event)) {
      return true;
    }
    return super.keyPressed(event);
  }

  private static @NotNull Component title(final @Nullable MapConfig config) {
    // A missing or blank map name falls back to the plain title.
    return config != null && config.name() != null && !config.name().isBlank()
        ? Component.translatable("taerra.map.named", config.name())
        : Component.translatable("taerra.map");
  }

  /**
   * Runs on every rebuild: clears the layout and rebuilds header, footer and controls from the
   * screen's fields, so anything shown must be stored in a field to survive.
   */
  @Override
  protected void init() {
    layout.removeChildren();
    // Grows when the footer has to wrap into two rows.
    layout.setFooterHeight(HeaderAndFooterLayout.DEFAULT_HEADER_AND_FOOTER_HEIGHT);
    // Records the width this footer was built for so repositionElements can tell when to rebuild.
    footerWidth = width;
    // Fall back to the first world while the shown one is unknown.
    final List<World> worlds = map.worlds();
    // Happens during init, so selectWorld's reset of drawing state and recentring take effect
    // before the footer is built.
    if (map.world(view.world()) == null && !worlds.isEmpty()) {
      selectWorld(worlds.getFirst());
    }
    // Room left between the groups of buttons on both sides: width minus twice the 86 offset, the
    // spawn width and the gap. At width 400 that is 400 - 284 = 116; below width 308 the room
    // falls under MIN_TITLE and the title is left out.
    final int titleRoom = width - 2 * (86 + SPAWN_BUTTON_WIDTH + TITLE_GAP);
    if (titleRoom >= MIN_TITLE) {
      layout.addToHeader(new StringWidget(title(map.config()), font).setMaxWidth(titleRoom));
    }
    // Each panel button toggles its own side and keeps the other side as it is.
    playersButton = layout.addToHeader(
        Button.builder(Component.translatable("taerra.map.players"),
                button -> setPanels(!playersOpen, layersOpen)).width(PANEL_BUTTON_WIDTH).build(),
        settings -> settings.align(0, 0.5f).paddingLeft(8));
    // Right after the players button.
    layout.addToHeader(
        Button.builder(Component.translatable("taerra.map.search"), button -> openSearch())
            .tooltip(Tooltip.create(
                Component.translatable("taerra.map.search.tooltip", TaerraKeys.SEARCH.getTranslatedKeyMessage())))
            .width(SPAWN_BUTTON_WIDTH)
            .build(),
        settings -> settings.align(0, 0.5f).paddingLeft(86));
    // Mirrors the search button on the right side, inset by the same 86 pixels from the edge.
    layout.addToHeader(
        Button.builder(Component.translatable("taerra.map.spawn"), button -> goToSpawn())
            .tooltip(Tooltip.create(Component.translatable("taerra.map.spawn.tooltip")))
            .width(SPAWN_BUTTON_WIDTH)
            .build(),
        settings -> settings.align(1, 0.5f)
            .paddingRight(86));
    layout.addToHeader(
        Button.builder(Component.translatable("taerra.map.layers"),
                button -> setPanels(playersOpen, !layersOpen)).width(PANEL_BUTTON_WIDTH).build(),
        settings -> settings.align(1, 0.5f).paddingRight(8));
    // Single row with 6-pixel gaps; addRows nests two rows inside it when needed.
    final @NotNull LinearLayout footer = layout.addToFooter(LinearLayout.horizontal().spacing(6));
    final @Nullable World world = map.world(view.world());
    // Reset so a button from an earlier build cannot keep the picker open or catch scrolls.
    worldButton = null;
    if (selection != null) {
      addSelectionButtons(footer);
    } else {
      // Two groups; when they cannot share a line each gets a row of its own.
      final @NotNull List<AbstractWidget> viewButtons = new ArrayList<>();
      if (world == null) {
        // Disabled until a world is known.
        final @NotNull Button loading = Button.builder(Component.translatable("taerra.map.loading"), button -> {
        }).width(BUTTON_WIDTH * 2 + 6).build();
        // Its width, two buttons plus one gap, matches the world and view buttons it stands in
        // for.
        loading.active = false;
        viewButtons.add(loading);
      } else {
        worldButton = Button.builder(world.label(), button -> openWorlds(!worldPicker.isOpen()))
            .tooltip(Tooltip.create(Component.translatable("taerra.map.world.tooltip")))
            .width(BUTTON_WIDTH)
            .build();
        viewButtons.add(worldButton);
        // The view button switches between top-down and isometric; going back to isometric keeps
        // the last rotation.
        viewButtons.add(Button.builder(viewName(this.view.isometric() ? this.view.rotation() : TOP_DOWN),
                button -> {
              this.setView(this.view.isometric() ? TOP_DOWN : this.view.rotation());
              rebuildWidgets();
            })
            .tooltip(Tooltip.create(viewTooltip()))
            .width(BUTTON_WIDTH)
            .build());
        // Turning left adds one to the rotation and turning right subtracts one; both are active
        // only in isometric view.
        final @NotNull IconButton left = iconButton(20, IconButton.COUNTER_CLOCKWISE,
            Component.translatable("taerra.map.rotate.left",
                Component.literal("Shift+").append(TaerraKeys.ROTATE.getTranslatedKeyMessage())),
            () -> rotate(1));
        left.active = this.view.isometric();
        viewButtons.add(left);
        final @NotNull IconButton right = iconButton(20, IconButton.CLOCKWISE,
            Component.translatable("taerra.map.rotate.right", TaerraKeys.ROTATE.getTranslatedKeyMessage()),
            () -> rotate(-1));
        right.active = this.view.isometric();
        viewButtons.add(right);
      }
      final @NotNull List<AbstractWidget> menuButtons = new ArrayList<>();
      final @Nullable Account account = map.account();
      // The waypoint list is offered only to accounts with personal waypoints, the same check
      // openWaypointList makes.
      if (account != null && account.personal()) {
        menuButtons.add(
            Button.builder(Component.translatable("taerra.waypoints"), button -> openWaypointList())
                .tooltip(Tooltip.create(Component.translatable("taerra.waypoints.tooltip",
                    TaerraKeys.WAYPOINT_LIST.getTranslatedKeyMessage())))
                .width(BUTTON_WIDTH)
                .build());
      }
      menuButtons.add(Button.builder(Component.translatable("menu.options"),
              button -> minecraft.setScreenAndShow(new SettingsScreen(this, settings, map)))
          .width(BUTTON_WIDTH).build());
      menuButtons.add(Button.builder(Component.translatable("gui.done"), button -> onClose())
          .width(BUTTON_WIDTH).build());
      // Adds both group widths, the 6-pixel gap between groups and 16 pixels of margin. With four
      // view buttons (206 wide) and three menu buttons (234 wide) the sum is 446, so one row needs
      // a width of at least 462.
      if (wanted(viewButtons) + 6 + wanted(menuButtons) <= width - 16) {
        viewButtons.forEach(footer::addChild);
        menuButtons.forEach(footer::addChild);
      } else {
        addRows(footer, viewButtons, menuButtons);
      }
    }
    // Without the world button the picker has nothing to open from.
    if (worldButton == null && worldPicker.isOpen()) {
      // Closing here keeps an open picker from outliving the button it belongs to.
      worldPicker.setOpen(false);
    }
    final @Nullable EditBox search = worldPicker.createSearch(font, worlds.size());
    // Registered before the list.
    if (search != null) {
      // Added ahead of the list in the child order, which is the order mouse events are offered to
      // children.
      addWidget(search);
    }
    addWidget(worldPicker.list());
    addWidget(players);
    addWidget(layers);
    // True shows players from all worlds; a change is saved at once and the player list refreshed.
    scope = addRenderableWidget(CycleButton.booleanBuilder(
            Component.translatable("taerra.players.all"), Component.translatable("taerra.players.here"),
            settings.allWorldPlayers())
        .displayOnlyValue()
        .create(0, 0, 122, 20, Component.translatable("taerra.players.scope"), (button, all) -> {
          settings.setAllWorldPlayers(all);
          settings.save();
          refreshPlayers();
        }));
    // Controls are added with addWidget and not as renderables, so the screen's own pass skips
    // them and drawOverlay draws them over the map; the compass bearing falls back to 0 while
    // there is no config.
    compass = addWidget(new CompassButton(
        () -> {
          final @Nullable MapConfig config = map.config();
          return config == null ? 0 : this.view.projection(config).bearing(180) + this.view.spin();
        },
        () -> rotate(-1)));
    // Shows the sky of the world on show, or null without one, and toggles the picker when
    // clicked.
    sky = addWidget(new SkyButton(() -> {
      final @Nullable String shown = this.view.world();
      return shown == null ? null : map.sky(shown);
    }, () -> openWorlds(!worldPicker.isOpen())));
    zoomIn = addWidget(zoomButton(IconButton.PLUS, "taerra.map.zoom_in", 1));
    zoomOut = addWidget(zoomButton(IconButton.MINUS, "taerra.map.zoom_out", -1));
    // Header and footer widgets are the ones the screen renders in its own pass.
    layout.visitWidgets(this::addRenderableWidget);
    if (menu != null) {
      // An open menu survives rebuilds; it is registered again because init cleared all children.
      addWidget(menu);
    }
    worldPicker.refresh();
    layers.refresh(view.world());
    refreshPlayers();
    // Applies the stored panel state, which also positions every element through
    // repositionElements.
    setPanels(playersOpen, layersOpen);
    syncCompass();
    if (worldPicker.isOpen() && search != null) {
      // An open picker keeps its filter field focused across rebuilds.
      setFocused(search);
    }
  }

  @Override
  public void tick() {
    // Menus that asked to close after a delay through closeIn are removed here once that delay has
    // passed.
    if (menu != null && menu.expired()) {
      closeMenu();
    }
    // Sent on every tick with the world on show; removed sends null when the screen goes away.
    map.focus(view.world());
  }

  @Override
  public void removed() {
    // Detaching pairs with added, so a closed screen no longer rebuilds on map updates.
    map.removeListener(listener);
    map.focus(null);
    super.removed();
  }

  @Override
  public void added() {
    super.added();
    map.addListener(listener);
  }

  @Override
  public boolean isPauseScreen() {
    // The game keeps running behind the map.
    return false;
  }

  @Override
  protected void repositionElements() {
    // Only a width change can change how the footer wraps, so a height change just rearranges.
    if (footerWidth != width) {
      rebuildWidgets();
    }
    layout.arrangeElements();
    final int height = mapBottom() - mapTop();
    // Players sit on the left above the scope strip; layers sit against the right edge at full map
    // height.
    players.updateSizeAndPosition(PanelList.WIDTH, height - SCOPE_HEIGHT, 0, mapTop());
    layers.updateSizeAndPosition(PanelList.WIDTH, height, width - PanelList.WIDTH, mapTop());
    if (scope != null) {
      scope.setPosition(4, mapBottom() - SCOPE_HEIGHT + 2);
    }
    // Column 21 pixels wide at the map's right edge. With map top T the zoom buttons sit at T+6
    // and T+27, the compass at T+54 and the sky button at T+81.
    final int controlsX = mapRight() - COMPASS_MARGIN - 21;
    if (zoomIn != null && zoomOut != null) {
      zoomIn.setPosition(controlsX, mapTop() + COMPASS_MARGIN);
      zoomOut.setPosition(controlsX, mapTop() + COMPASS_MARGIN + 21);
    }
    if (compass != null) {
      compass.setPosition(controlsX, mapTop() + COMPASS_MARGIN + 42 + 6);
    }
    if (sky != null) {
      sky.setPosition(controlsX, mapTop() + COMPASS_MARGIN + 63 + 12);
    }
  }

  @Override
  public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
    // A click outside the picker closes it and is otherwise ignored.
    if (worldPicker.isOpen() && !overWorlds(event.x(), event.y())
        && (worldButton == null || !worldButton.isMouseOver(event.x(), event.y()))) {
      // A click outside both the picker and its button closes the picker and does nothing else; a
      // click on the button goes on and toggles it.
      openWorlds(false);
      return true;
    }
    if (this.menu != null) {
      if (this.menu.isMouseOver(event.x(), event.y())) {
        // Clicks inside the menu go to the menu and are always consumed.
        this.menu.mouseClicked(event, doubleClick);
        return true;
      }
      this.closeMenu();
      // One click both closes a popup and opens the next.
      if (event.button() != InputConstants.MOUSE_BUTTON_RIGHT || !overMap(event.x(), event.y())) {
        return true;
      }
    }
    // Normal widget handling; true means a button, panel or field took the click.
    if (super.mouseClicked(event, doubleClick)) {
      // Keep the filter focused after clicking the world button.
      final @Nullable EditBox search = worldPicker.search();
      if (worldPicker.isOpen() && search != null && getFocused() == worldButton) {
        setFocused(search);
      }
      return true;
    }
    // Covers controls that did not take the click, such as the inactive compass in top-down view,
    // so such clicks do not start a pan.
    if (overCompass(event.x(), event.y())) {
      return true;
    }
    if (!overMap(event.x(), event.y())) {
      // Returning false lets clicks on the header and footer background fall through.
      return false;
    }
    if (this.selection != null && event.button() == InputConstants.MOUSE_BUTTON_LEFT) {
      // Clicks belong to the stroke, not to whatever button sat underneath.
      setFocused(null);
      // Off the map data the place is null and the click does nothing, but it is still consumed
      // below.
      final @Nullable Place place = view.placeAt(map, event.x(), event.y());
      if (place != null && this.tool == SelectionTool.POINTS) {
        // Grab the vertex under the cursor; shift removes it instead.
        int hit = view.pathPointAt(event.x(), event.y());
        if (event.hasShiftDown()) {
          if (hit >= 0) {
            this.path.remove(hit);
          }
        } else {
          this.vertexExisting = hit >= 0;
          this.vertexMoved = false;
          if (hit < 0) {
            // Insert into the segment under the cursor, otherwise at the end.
            final int segment = view.pathSegmentAt(event.x(), event.y());
            // A hit on segment s, between vertices s and s+1, inserts at s+1: with four vertices
            // and segment 1 the new vertex becomes index 2. With no segment under the cursor it is
            // appended.
            hit = segment < 0 ? this.path.size() : segment + 1;
            // Vertices sit at block centres, hence the half-block offset.
            this.path.add(hit, new double[] {place.x() + 0.5, place.z() + 0.5});
          }
          // The grabbed index is what mouseDragged moves and mouseReleased may remove.
          this.vertex = hit;
        }
        selectionChanged();
      } else if (place != null) {
        this.stroking = true;
        // Decided by the first cell: the whole stroke adds or removes.
        this.erasing = event.hasShiftDown() || this.selection.contains(place.x(), place.z());
        this.anchor = place;
        this.reach = place;
        this.lasso.clear();
        // The lasso is seeded with the first cell so stroke can measure the distance from it.
        this.lasso.add(new double[] {place.x() + 0.5, place.z() + 0.5});
        if (this.tool == SelectionTool.BRUSH) {
          // Only the brush acts on press; the rectangle and lasso are applied once on release.
          this.selection.brush(place.x(), place.z(), this.erasing);
        }
        selectionChanged();
      }
      return true;
    }
    if (this.selection == null && event.button() == InputConstants.MOUSE_BUTTON_RIGHT) {
      // A right click also abandons a pending waypoint move.
      this.moving = null;
      openPlaceMenu(event.x(), event.y());
      return true;
    }
    // Only the left and right buttons pan the map.
    if (event.button() != InputConstants.MOUSE_BUTTON_LEFT && event.button() != InputConstants.MOUSE_BUTTON_RIGHT) {
      return false;
    }
    // Both buttons pan, but only a short left click opens menus on release; while drawing, the
    // right button is the pan button.
    this.dragging = true;
    this.dragButton = event.button();
    this.dragDistance = 0;
    this.dragVelocityX = 0;
    this.dragVelocityY = 0;
    this.lastDrag = System.nanoTime();
    // Stops any glide still running from an earlier fling.
    this.view.stop();
    return true;
  }

  @Override
  public boolean mouseReleased(final MouseButtonEvent event) {
    if (this.vertex >= 0 && event.button() == InputConstants.MOUSE_BUTTON_LEFT) {
      // Clicking an existing vertex without moving it takes it out.
      if (this.vertexExisting && !this.vertexMoved && this.vertex < this.path.size()) {
        this.path.remove(this.vertex);
        selectionChanged();
      }
      // Reset for every left release, so the grab ends even when nothing was removed.
      this.vertex = -1;
      return true;
    }
    if (this.stroking && event.button() == InputConstants.MOUSE_BUTTON_LEFT) {
      this.stroking = false;
      final @Nullable ChunkSelection selection = this.selection;
      if (selection != null && this.anchor != null && this.reach != null) {
        if (this.tool == SelectionTool.RECTANGLE) {
          // Rectangle and lasso change the selection once here, with the erasing mode chosen at
          // the start of the stroke.
          selection.box(this.anchor.x(), this.anchor.z(), this.reach.x(), this.reach.z(), this.erasing);
        } else if (this.tool == SelectionTool.LASSO) {
          selection.lasso(this.lasso.toArray(double[][]::new), this.erasing);
        }
      }
      // Clearing the lasso and stroking together makes outline return null, so the traced outline
      // disappears.
      this.lasso.clear();
      selectionChanged();
      return true;
    }
    if (this.dragging && event.button() == this.dragButton) {
      this.dragging = false;
      // Short travel counts as a click: it places the moving waypoint or opens the menu of the
      // hovered marker.
      if (this.dragDistance <= CLICK_SLOP) {
        final @Nullable MarkerHover hover = view.hover();
        if (this.selection != null) {
          // While selecting, a click on the map does nothing else.
        } else if (this.moving != null) {
          moveWaypoint(event.x(), event.y());
        } else if (hover != null) {
          openMarkerMenu(hover, event.x(), event.y());
        }
      } else if (System.nanoTime() - this.lastDrag < 50_000_000) {
        // A release within 50 ms of the last drag sample keeps the measured velocity as a fling.
        view.glide(this.dragVelocityX, this.dragVelocityY);
      }
      return true;
    }
    return super.mouseReleased(event);
  }

  @Override
  public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
    if (this.vertex >= 0) {
      // Off the map the vertex stays where it is.
      final @Nullable Place place = overMap(event.x(), event.y())
          ? view.placeAt(map, event.x(), event.y()) : null;
      if (place != null && this.vertex < this.path.size()) {
        final double @NotNull [] moved = {place.x() + 0.5, place.z() + 0.5};
        // Only a move to another block counts, so jitter inside one block still leaves a click
        // that deletes the vertex.
        if (!Arrays.equals(moved, this.path.get(this.vertex))) {
          this.path.set(this.vertex, moved);
          this.vertexMoved = true;
          selectionChanged();
        }
      }
      return true;
    }
    if (this.stroking) {
      // The delta covers every cell passed over; sample along it so a fast sweep
      // paints all of them.
      final int steps = this.tool == SelectionTool.BRUSH
              ? (int) Math.ceil(Math.hypot(dragX, dragY) / 2) : 1;
      // The brush samples about every 2 pixels along the drag: a delta of (6, 8) is 10 pixels
      // long, giving 5 samples at fifths of the way from the previous pointer position. Other
      // tools take one sample at the end.
      for (int step = 1; step <= steps; step++) {
        stroke(event.x() - dragX + dragX * step / steps, event.y() - dragY + dragY * step / steps);
      }
      selectionChanged();
      return true;
    }
    if (!this.dragging) {
      return super.mouseDragged(event, dragX, dragY);
    }
    this.dragDistance += Math.hypot(dragX, dragY);
    if (this.dragDistance > CLICK_SLOP) {
      // Dragging the map stops following.
      setFollowed(null);
    }
    // Panning follows the raw pointer delta.
    view.pan(dragX, dragY);
    final long now = System.nanoTime();
    // Clamped to 1 ms so two samples at the same instant cannot divide by zero or give a huge
    // speed.
    final double seconds = Math.max((now - this.lastDrag) / 1e9, 0.001);
    this.lastDrag = now;
    // Blended, so one sloppy sample does not decide the fling.
    this.dragVelocityX = this.dragVelocityX * 0.5 + dragX / seconds * 0.5;
    this.dragVelocityY = this.dragVelocityY * 0.5 + dragY / seconds * 0.5;
    return true;
  }

  @Override
  public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
    // Above the button first, or the wheel zooms the map behind it.
    if (this.worldButton != null && this.worldButton.isMouseOver(mouseX, mouseY) && scrollY != 0) {
      // Scrolling up moves to the previous world in the list, scrolling down to the next.
      cycleWorld(scrollY > 0 ? -1 : 1);
      return true;
    }
    if (overMap(mouseX, mouseY) && scrollY != 0) {
      // Zoom lands where the cursor is.
      closeMenu();
      // Only the sign is used, so one event zooms one step however far the wheel moved.
      view.zoomAt(Math.signum(scrollY), mouseX, mouseY);
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  private @NotNull Component worldName(final String name) {
    // Names the map does not know are shown as they are.
    final @Nullable World world = this.map.world(name);
    return Component.literal(world == null ? name : world.displayName());
  }

  private void refreshPlayers() {
    this.players.refresh();
    if (this.playersButton != null) {
      // The button label carries the current player count.
      this.playersButton.setMessage(Component.translatable("taerra.map.players.count", this.players.count()));
    }
  }

  private void setPanels(final boolean players, final boolean layers) {
    this.playersOpen = players;
    this.layersOpen = layers;
    this.players.visible = players;
    this.layers.visible = layers;
    if (this.scope != null) {
      this.scope.visible = players;
    }
    // Panel sizes and the map's left and right edges depend on these flags, so everything is
    // positioned again.
    repositionElements();
  }

  private void syncCompass() {
    final @Nullable CompassButton compass = this.compass;
    if (compass == null) {
      return;
    }
    // Controls appear only once a config and a known world exist; the zoom buttons share the
    // compass's visibility.
    compass.visible = this.map.config() != null && this.map.world(this.view.world()) != null;
    if (this.zoomIn != null && this.zoomOut != null) {
      this.zoomIn.visible = compass.visible;
      this.zoomOut.visible = compass.visible;
    }
    // Rotating only means something in isometric view, so the compass can be clicked only there.
    compass.active = this.view.isometric();
    compass.setTooltip(Tooltip.create(Component.translatable(
        this.view.isometric() ? "taerra.map.compass.rotate" : "taerra.map.compass")));
  }

  private void setFollowed(final @Nullable String uuid) {
    this.followed = uuid;
    // Keeps the player panel's highlight in step with who is followed.
    this.players.select(uuid);
  }

  /** Zooms in to at least the near zoom level. */
  private void zoomNear() {
    // Only ever raises the zoom: a target of 0 becomes 2, while a target of 5 stays 5.
    view.zoomToward(Math.max(view.targetZoom(), NEAR_ZOOM));
  }

  private void selectWorld(final @NotNull World world) {
    final @Nullable MapConfig config = this.map.config();
    // Clears drawing and move state as well as changing the world.
    switchWorld(world.name());
    // Old coordinates are meaningless in another dimension's scale.
    if (config != null) {
      this.view.centerOn(config, world.spawn().x(), world.spawn().y(), world.spawn().z());
      zoomNear();
    }
  }

  private void switchWorld(final @NotNull String world) {
    this.view.setWorld(world);
    // A path drawn in one world means nothing in another.
    this.moving = null;
    // Callers rebuild afterwards so the footer leaves drawing mode too.
    this.selection = null;
    this.stroking = false;
    this.path.clear();
    this.editing = null;
    // Removes the drawing from the view.
    this.view.select(null);
  }

  private void openSearch() {
    closeMenu();
    // The search screen calls jump with the chosen result.
    minecraft.setScreenAndShow(new SearchScreen(this, this.map, this.view.world(), this::jump));
  }

  /** Moves the map to a search result. */
  void jump(final SearchScreen.@NotNull Target target) {
    // Results in an unknown world, or with no config, are ignored.
    final @Nullable MapConfig config = this.map.config();
    final @Nullable World world = this.map.world(target.world());
    if (config == null || world == null) {
      return;
    }
    setFollowed(null);
    // A player hit follows the player instead of jumping once.
    final @Nullable Player player = target.player() == null ? null : this.map.player(target.player());
    // If the player is not found the result is treated as a plain location.
    if (player != null) {
      follow(player);
      return;
    }
    if (!world.name().equals(this.view.world())) {
      selectWorld(world);
    }
    // Results without a height are centred at height 64.
    this.view.centerOn(config, target.x(), target.y() == null ? 64 : target.y(), target.z());
    zoomNear();
  }

  private void goToSpawn() {
    final @Nullable World world = this.map.world(this.view.world());
    final @Nullable MapConfig config = this.map.config();
    if (world == null || config == null) {
      return;
    }
    setFollowed(null);
    // Uses the spawn of the world on show; following stops first so the next frame does not pull
    // the view back.
    this.view.centerOn(config, world.spawn().x(), world.spawn().y(), world.spawn().z());
    zoomNear();
  }

  private void follow(final @NotNull Player player) {
    // Choosing the followed player again stops following.
    if (player.uuid().equals(this.followed)) {
      setFollowed(null);
      return;
    }
    setFollowed(player.uuid());
    closeMenu();
    zoomNear();
  }

  /** Centers on the followed player's position. */
  private void keepFollowing(final float partialTick) {
    // Called at the start of every frame, so the view tracks the player between server updates.
    final @Nullable MapConfig config = this.map.config();
    if (this.followed == null || config == null) {
      return;
    }
    final @Nullable Player player = this.map.player(this.followed);
    final @Nullable World world = player == null ? null : this.map.world(player.world());
    // A player who vanished or is in an unknown world ends following.
    if (world == null) {
      setFollowed(null);
      return;
    }
    // Switching dimensions with the player is what following is for.
    if (!world.name().equals(this.view.world())) {
      // The footer shows the world, so the screen is rebuilt after the switch.
      switchWorld(world.name());
      rebuildWidgets();
    }
    // The local player is interpolated per frame instead of using the web position.
    final @Nullable LocalPlayer local = this.minecraft.player;
    // Only when the followed player is the local player and is in the world being shown; otherwise
    // the web position is used.
    if (local != null && this.minecraft.player.getUUID().toString().equals(player.uuid())
        && Dimensions.current().equals(world.name())) {
      final @NotNull Vec3 position = local.getPosition(partialTick);
      this.view.centerOn(config, position.x, position.y, position.z);
      return;
    }
    // The map returns the position as x, y and z in that order.
    final double[] position = this.map.position(player);
    this.view.centerOn(config, position[0], position[1], position[2]);
  }

  private void openWorlds(final boolean open) {
    // The picker opens only when a world button exists to hang it from.
    this.worldPicker.setOpen(open && this.worldButton != null);
    closeMenu();
    // The filter field holds the focus while the picker is open.
    if (this.worldPicker.search() != null) {
      // Focus moves to the field when opening and is dropped when closing.
      setFocused(this.worldPicker.isOpen() ? this.worldPicker.search() : null);
    }
  }

  private void pickWorld(final @NotNull World world) {
    openWorlds(false);
    // Picking the world already shown only closes the picker and keeps the view where it is.
    if (world.name().equals(this.view.world())) {
      return;
    }
    setFollowed(null);
    selectWorld(world);
    rebuildWidgets();
  }

  private void cycleWorld(final int step) {
    final List<World> worlds = this.map.worlds();
    final int index = worlds.indexOf(this.map.world(this.view.world()));
    if (index >= 0) {
      // floorMod wraps around both ends: with three worlds, index 0 and step -1 give index 2.
      pickWorld(worlds.get(Math.floorMod(index + step, worlds.size())));
    }
  }

  /** List and field spanning the area beside the button. */
  private void layoutWorlds() {
    // Without a world button the picker is anchored 4 pixels from the left edge.
    this.worldPicker.layout(this.font, this.worldButton == null ? 4 : this.worldButton.getX(),
        width, mapTop(), mapBottom());
  }

  /** The place under the cursor, briefly holding the last one with a known height. */
  private @Nullable Place cursorPlace(final int mouseX, final int mouseY) {
    // A place with a null height counts as a gap in the data.
    final @Nullable Place place = view.placeAt(this.map, mouseX, mouseY);
    final long now = System.currentTimeMillis();
    if (place != null && place.y() != null) {
      this.cursor = place;
      this.cursorAt = now;
      return place;
    }
    // A hole in the data keeps the last readout for a moment.
    return this.cursor != null && now - this.cursorAt < CURSOR_HOLD_MILLIS ? this.cursor : place;
  }

  /** Whether the point lies on the open world picker. */
  private boolean overWorlds(final double x, final double y) {
    // Laid out before testing so the bounds match what is drawn.
    if (!this.worldPicker.isOpen()) {
      return false;
    }
    layoutWorlds();
    return this.worldPicker.contains(x, y);
  }

  private void setView(final int selected) {
    final @Nullable MapConfig config = this.map.config();
    if (config == null) {
      return;
    }
    closeMenu();
    // TOP_DOWN becomes isometric false with rotation 0; any other value is an isometric rotation.
    this.view.setView(config, selected != TOP_DOWN, Math.max(selected, 0));
    syncCompass();
  }

  /** Turns to the next of the four views in a direction. */
  private void rotate(final int turn) {
    // Rotations wrap at four: rotation 0 turned by -1 gives 3. The rebuild updates the view
    // button's label.
    setView(Math.floorMod(this.view.rotation() + turn, 4));
    rebuildWidgets();
  }

  private boolean shortcut(final @NotNull KeyEvent event) {
    // Plain keys only.
    if (event.hasControlDown() || event.hasAltDown() || this.map.config() == null) {
      // Shortcuts also need a config, since every view change goes through it.
      return false;
    }
    if (TaerraKeys.TOP_DOWN.matches(event)) {
      setView(TOP_DOWN);
    } else if (TaerraKeys.ISOMETRIC.matches(event)) {
      // Keeps the current rotation when already isometric.
      setView(this.view.isometric() ? this.view.rotation() : 0);
    } else if (TaerraKeys.ROTATE.matches(event) && this.view.isometric()) {
      // Shift turns the other way, matching the two rotate buttons.
      setView(Math.floorMod(this.view.rotation() + (event.hasShiftDown() ? 1 : -1), 4));
    } else if (TaerraKeys.COLORS.matches(event)) {
      // Changing colours needs no rebuild, so this branch returns directly.
      this.settings.setGrayMap(!this.settings.grayMap());
      this.settings.save();
      return true;
    } else if (TaerraKeys.WAYPOINT_LIST.matches(event)) {
      openWaypointList();
      return true;
    } else if (TaerraKeys.PANELS.matches(event)) {
      // With either panel open both close; with both closed both open.
      final boolean open = !this.playersOpen && !this.layersOpen;
      setPanels(open, open);
      return true;
    } else {
      return false;
    }
    // Only the view shortcuts reach this point; the rebuild refreshes the view button, the rotate
    // buttons and the compass.
    rebuildWidgets();
    return true;
  }

  private int mapTop() {
    return this.layout.getHeaderHeight();
  }

  private int mapBottom() {
    // Leaves two pixels for the footer separator drawn at the map's bottom edge.
    return height - this.layout.getFooterHeight() - 2;
  }

  private int mapLeft() {
    // Panels are PanelList.WIDTH wide and narrow the map on the side they open from.
    return this.playersOpen ? PanelList.WIDTH : 0;
  }

  private int mapRight() {
    // The layer panel narrows the map from the right.
    return width - (this.layersOpen ? PanelList.WIDTH : 0);
  }

  private boolean overMap(final double x, final double y) {
    // Excludes the menu, the controls and the picker, so clicks, hovers and scrolls on them never
    // reach the map.
    return y >= mapTop() && y < mapBottom()
        && x >= mapLeft() && x < mapRight()
        && (this.menu == null || !this.menu.isMouseOver(x, y))
        && !overCompass(x, y)
        // The map yields to the picker stacked above it.
        && !overWorlds(x, y);
  }

  private boolean overCompass(final double x, final double y) {
    return over(this.compass, x, y) || over(this.zoomIn, x, y) || over(this.zoomOut, x, y)
        || over(this.sky, x, y);
  }

  private static boolean over(final @Nullable AbstractWidget control, final double x, final double y) {
    // Invisible controls never count; the right and bottom edges are exclusive.
    return control != null && control.visible && x >= control.getX() && x < control.getRight()
        && y >= control.getY() && y < control.getBottom();
  }

  private @NotNull IconButton zoomButton(final String @NotNull [] icon, final @NotNull String tooltip, final int steps) {
    return iconButton(21, icon, Component.translatable(tooltip), () -> {
      closeMenu();
      // Button zooms are centred on the middle of the screen width and of the map's height.
      view.zoomAt(steps, width / 2.0, (mapTop() + mapBottom()) / 2.0);
    });
  }

  private static @NotNull IconButton iconButton(final int size, final String @NotNull [] icon,
      final @NotNull Component tooltip, final @NotNull Runnable onPress) {
    // The same text is given to the button and set as its tooltip.
    final @NotNull IconButton button = new IconButton(size, icon, tooltip, onPress);
    button.setTooltip(Tooltip.create(tooltip));
    return button;
  }

  private void showMenu(final @NotNull PlaceMenu menu, final double mouseX, final double mouseY) {
    closeMenu();
    // The menu is positioned within the map bounds, which shrink when panels are open.
    menu.place(this.font, mouseX, mouseY, mapLeft(), mapTop(), mapRight(), mapBottom());
    this.menu = addWidget(menu);
    // Focus lets the menu receive keys through keyPressed.
    setFocused(menu);
  }

  private void closeMenu() {
    final @Nullable PlaceMenu menu = this.menu;
    if (menu == null) {
      return;
    }
    // The field is cleared first so nothing sees a half-closed menu; focus is dropped only if the
    // menu held it.
    this.menu = null;
    if (this.getFocused() == menu) {
      setFocused(null);
    }
    removeWidget(menu);
  }

  private void notice(final Component notice) {
    this.notice = notice;
    // Shown for 3000 ms; drawOverlay compares the time on each frame.
    this.noticeUntil = System.currentTimeMillis() + 3000;
  }

  private void drawOverlay(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
      final float partialTick, final boolean hovering) {
    final @Nullable MapConfig config = this.map.config();
    final int top = mapTop();
    final int bottom = mapBottom();
    final int left = mapLeft();
    final int right = mapRight();
    final int middle = (left + right) / 2;
    // Three states: server unreachable, still loading, or the normal overlay with render progress
    // and the cursor readout.
    if (this.map.unreachable()) {
      final int center = (top + bottom) / 2;
      graphics.centeredText(this.font, Component.translatable("taerra.unreachable"), middle, center - 16, 0xFFFFFFFF);
      graphics.centeredText(this.font, Component.translatable("taerra.unreachable.detail", this.map.base()),
          middle, center, 0xFFA0A0A0);
      graphics.centeredText(this.font, Component.translatable("taerra.unreachable.hint"),
          middle, center + 12, 0xFFA0A0A0);
    } else if (this.map.world(this.view.world()) == null || config == null) {
      graphics.centeredText(this.font, Component.translatable("taerra.map.loading"), middle, (top + bottom) / 2,
          0xFFA0A0A0);
    } else {
      RenderProgressOverlay.draw(graphics, this.font, this.map.progress(), this::worldName, middle, top);
      if (hovering) {
        final @Nullable Place place = cursorPlace(mouseX, mouseY);
        if (place != null) {
          // The height is shown as a dash when unknown.
          graphics.text(this.font, Component.translatable("taerra.map.cursor", place.x(),
                  place.y() == null ? "\u2014" : place.y(), place.z()), left + 6,
              bottom - 12, 0xFFFFFFFF, true);
        }
      }
    }
    // Controls under an open menu do not see the mouse.
    final boolean covered = this.menu != null && this.menu.isMouseOver(mouseX, mouseY);
    // The map controls are drawn here, on top of the map.
    if (this.sky != null) {
      // sync may make the sky button visible, but &= keeps it hidden whenever the compass is
      // hidden.
      this.sky.sync();
      this.sky.visible &= this.compass != null && this.compass.visible;
    }
    // These controls were left out of the screen's own pass, so they are drawn here above the map.
    for (final @Nullable AbstractWidget control : new AbstractWidget[] {this.zoomIn, this.zoomOut,
        this.compass, this.sky}) {
      if (control != null && control.visible) {
        control.extractRenderState(graphics, covered ? -1 : mouseX, covered ? -1 : mouseY, partialTick);
      }
    }
    // Only one bottom line is shown: a waypoint move comes first, then the drawing mode, then a
    // recent notice.
    if (this.moving != null) {
      drawHints(graphics, hints("click", Component.translatable("taerra.hint.do.move_waypoint", this.moving.name()),
          "esc", Component.translatable("taerra.hint.do.cancel")), middle, bottom - 24, right - left);
    } else if (this.selection != null) {
      drawHints(graphics, selectionHints(), middle, bottom - 36, right - left);
      // Priority of the line under the hints: a split area, then a recent status, then a full
      // selection, then the vertex count, then empty, then the cell count. Split, full without a
      // status and failed statuses are red, other statuses green, everything else yellow.
      final boolean status = this.selectionStatus != null
          && System.currentTimeMillis() < this.selectionStatusUntil;
      final boolean split = this.kind == Kind.AREA && this.tool != SelectionTool.POINTS
          && this.selection.rings().size() > 1;
      // From ChunkSelection.MAX_CHUNKS chunks on, the count reads as full.
      final boolean full = this.tool != SelectionTool.POINTS
          && this.selection.size() >= ChunkSelection.MAX_CHUNKS;
      // A failure outranks the count beside it.
      graphics.centeredText(this.font,
          split ? Component.translatable("taerra.selection.split") : status ? this.selectionStatus
              : full ? Component.translatable("taerra.selection.full", ChunkSelection.MAX_CHUNKS)
              : this.tool == SelectionTool.POINTS
                  ? Component.translatable("taerra.selection.points", this.path.size())
              : this.selection.isEmpty() ? Component.translatable("taerra.selection.empty")
              : Component.translatable(this.selection.size() == 1
                  ? "taerra.selection.count.one" : "taerra.selection.count", this.selection.size()),
          middle, bottom - 24, split || (full && !status) || (status && this.selectionFailed)
              ? 0xFFFF5555 : status ? 0xFF55FF55 : 0xFFFFFF55);
    } else if (this.notice != null && System.currentTimeMillis() < this.noticeUntil) {
      graphics.centeredText(this.font, this.notice, middle, bottom - 24, 0xFFFF5555);
    }
    // Shown in the bottom right while the config is known and the server reachable but the live
    // connection is down.
    if (config != null && !this.map.unreachable() && !this.map.live()) {
      final @NotNull Component reconnecting = Component.translatable("taerra.map.reconnecting");
      graphics.text(this.font, reconnecting, right - 6 - this.font.width(reconnecting), bottom - 12,
          0xFFA0A0A0, true);
    }
  }

  /** Joins key and action pairs into one reminder line. */
  private static @NotNull Component hints(final Object... pairs) {
    final @NotNull MutableComponent hints = Component.empty();
    // Arguments alternate between a key suffix and a Component, so there must be an even number of
    // them; hints("esc", c) gives the yellow text of "taerra.hint.key.esc", a space and c in gray.
    for (int i = 0; i < pairs.length; i += 2) {
      if (i > 0) {
        hints.append("   ");
      }
      hints.append(Component.translatable("taerra.hint.key." + pairs[i]).withStyle(ChatFormatting.YELLOW))
          .append(" ")
          .append(((Component) pairs[i + 1]).copy().withStyle(ChatFormatting.GRAY));
    }
    return hints;
  }

  private static @NotNull Component action(final @NotNull String action) {
    return Component.translatable("taerra.hint.do." + action);
  }

  /** The reminder follows the active tool. */
  private @NotNull Component selectionHints() {
    // Drawings of chunks are left with exit, areas and lines with cancel.
    final @NotNull Component exit = action(this.kind == Kind.CHUNKS ? "exit" : "cancel");
    return this.tool == SelectionTool.POINTS ? hints("click", action("add"), "drag", action("move"),
        "click_point", action("remove"), "backspace", action("undo"),
        "right_drag", action("pan"), "esc", exit)
            : hints("drag", action("paint"), "shift", action("erase"),
                "right_drag", action("pan"), "esc", exit);
  }

  /** Wraps over as many lines as the reminder needs. */
  private void drawHints(final @NotNull GuiGraphicsExtractor graphics, final @NotNull Component hints,
      final int middle, final int bottom, final int width) {
    // Lines are bottom-aligned 10 pixels apart: with three lines they sit at bottom - 20, bottom -
    // 10 and bottom.
    final @NotNull List<FormattedCharSequence> lines = this.font.split(hints, width - 16);
    for (int i = 0; i < lines.size(); i++) {
      graphics.centeredText(this.font, lines.get(i), middle, bottom - (lines.size() - 1 - i) * 10, 0xFFFFFFFF);
    }
  }

  private void openPlaceMenu(final double mouseX, final double mouseY) {
    closeMenu();
    final @Nullable MapConfig config = this.map.config();
    final @Nullable String world = this.view.world();
    final @Nullable Place place = this.view.placeAt(this.map, mouseX, mouseY);
    // Right clicks that miss the map data open nothing.
    if (config == null || world == null || place == null) {
      return;
    }
    // Standing height for teleports, new waypoints, centring and navigation; when null, centring
    // uses 64 and navigation NaN.
    final @Nullable Integer standing = place.standing();
    final @Nullable Account account = this.map.account();
    final @NotNull PlaceMenu menu = new PlaceMenu(place.describe());
    menu.add(Component.translatable("taerra.menu.coordinates"), item -> copy(menu, item, place.coordinates()));
    if (account != null && account.teleport()) {
      menu.add(Component.translatable("taerra.menu.teleport"),
          item -> teleport(menu, item, world, place.x(), standing, place.z()));
    }
    // Placing waypoints and drawing shapes need either marker or personal waypoint rights.
    final boolean placing = account != null && (account.markers() || account.personal());
    if (placing) {
      menu.add(Component.translatable("taerra.menu.waypoint"), item ->
          this.minecraft.setScreenAndShow(new WaypointScreen(this, this.map,
              Waypoint.create(world, place.x(), standing, place.z()), () -> {
          })));
    }
    if (placing) {
      menu.add(Component.translatable("taerra.menu.area"), item -> {
        closeMenu();
        startDrawing(Kind.AREA, null, null);
      });
      menu.add(Component.translatable("taerra.menu.line"), item -> {
        closeMenu();
        startDrawing(Kind.LINE, null, null);
      });
    }
    // Chunk selection is offered to accounts that may render or hide chunks.
    if (account != null && (account.render() || account.hide())) {
      menu.add(Component.translatable("taerra.menu.select"), item -> {
        closeMenu();
        startDrawing(Kind.CHUNKS, null, null);
      });
    }
    // Cancel swaps in for render while one runs in the clicked world.
    if (account != null && account.render()) {
      final @Nullable Progress progress = this.map.progress();
      final boolean cancel = progress != null && progress.render() != null
          && world.equals(progress.render().world());
      // The two-click state lives in an AtomicBoolean because the lambda needs a final holder it
      // can change.
      final AtomicBoolean armed = new AtomicBoolean();
      menu.add(Component.translatable(cancel ? "taerra.menu.cancel_render" : "taerra.menu.render_world"),
          item -> {
            // The first click only asks for confirmation.
            if (!armed.getAndSet(true)) {
              item.show(Component.translatable(cancel ? "taerra.menu.cancel_confirm" : "taerra.menu.render_confirm",
                  worldName(world)), false);
              return;
            }
            renderWorld(menu, item, world, cancel);
          });
    }
    // The link carries the clicked place, the target zoom, the projection and the rotation.
    menu.add(Component.translatable("taerra.menu.link"),
        item -> copy(menu, item,
            this.map.link(world, place.x(), place.y(), place.z(), this.view.targetZoom(),
                this.view.isometric(), this.view.rotation())));
    menu.add(Component.translatable("taerra.menu.center"), item -> {
      setFollowed(null);
      // Centring on the block centre ends following so the next frame does not undo it.
      this.view.centerOn(config, place.x() + 0.5, standing == null ? 64 : standing, place.z() + 0.5);
      closeMenu();
    });
    menu.add(Component.translatable("taerra.menu.navigate"),
        item -> navigate(new Navigation.Target(place.describe().getString(), world, place.x() + 0.5,
            standing == null ? Double.NaN : standing, place.z() + 0.5, -1, null)));
    final @Nullable Player followed = this.followed == null ? null : this.map.player(this.followed);
    if (followed != null) {
      menu.add(Component.translatable("taerra.menu.navigate_player", followed.displayName()),
          item -> navigate(new Navigation.Target(followed.displayName().getString(), followed.world(),
              followed.x(), followed.y(), followed.z(), 0xFF00_0000 | Colors.argb(followed.color()),
              followed.uuid())));
    }
    // Stopping is offered only while a navigation target is set.
    if (TaerraClient.navigation().target() != null) {
      menu.add(Component.translatable("taerra.menu.stop_navigation"), item -> {
        TaerraClient.navigation().stop();
        closeMenu();
      });
    }
    showMenu(menu, mouseX, mouseY);
  }

  /** Starts navigation and closes the map. */
  private void navigate(final Navigation.@NotNull Target target) {
    // Closing the map after starting leaves the player free to follow the guidance.
    TaerraClient.navigation().start(target);
    onClose();
  }

  private void openMarkerMenu(final @NotNull MarkerHover hover, final double mouseX, final double mouseY) {
    final Marker marker = hover.marker();
    final @Nullable Account account = this.map.account();
    final @Nullable String world = this.view.world();
    final boolean point = "point".equals(marker.type()) && marker.position() != null;
    // Returns when there is no world or label, or when a non-point marker is not a waypoint-layer
    // shape with points.
    if (world == null || marker.label() == null || !point && (!hover.layer().waypoints() || marker.points() == null)) {
      return;
    }
    // Built before the checks below so the menu actions can refer to it.
    final @NotNull Waypoint waypoint = Waypoint.of(world, hover.layer(), marker);
    final @NotNull PlaceMenu menu = new PlaceMenu(Component.literal(marker.label()));
    if (point) {
      menu.add(Component.translatable("taerra.waypoint.navigate"), item ->
          navigate(new Navigation.Target(marker.label(), world, marker.position().get(0),
              marker.position().get(1), marker.position().get(2), 0xFF00_0000 | Colors.argb(marker.color()),
              null)));
    }
    // Markers outside waypoint layers only offer navigation.
    if (account == null || !hover.layer().waypoints()) {
      showMenu(menu, mouseX, mouseY);
      return;
    }
    if (point && account.teleport()) {
      menu.add(Component.translatable("taerra.waypoint.teleport"),
          item -> teleport(menu, item, world, waypoint.x(), waypoint.y(), waypoint.z()));
    }
    // Personal waypoints need personal rights; shared ones need an id starting with "waypoint:"
    // and marker rights.
    if (waypoint.personal() ? account.personal() : marker.id().startsWith("waypoint:") && account.markers()) {
      if (point) {
        menu.add(Component.translatable("taerra.waypoint.move"), item -> {
          closeMenu();
          // The next short click on the map saves the waypoint there, through mouseReleased and
          // moveWaypoint.
          this.moving = waypoint;
        });
      }
      menu.add(Component.translatable("taerra.waypoint.edit_short"), item -> {
        closeMenu();
        editWaypoint(waypoint);
      });
    }
    // A menu left empty is not shown.
    if (!menu.isEmpty()) {
      showMenu(menu, mouseX, mouseY);
    }
  }

  void editWaypoint(final @NotNull Waypoint waypoint) {
    // A point is edited in its form; shapes are redrawn on the map.
    if ("point".equals(waypoint.type())) {
      // The form edits a point waypoint directly; shapes are redrawn on the map instead.
      this.minecraft.setScreenAndShow(new WaypointScreen(this, this.map, waypoint, () -> {
      }));
      return;
    }
    final @Nullable World world = this.map.world(waypoint.world());
    if (world != null && !world.name().equals(this.view.world())) {
      // Shapes are drawn in their own world, so the view switches there first.
      selectWorld(world);
    }
    // The id is the prefix plus the lower-cased name, so a personal waypoint "Home" gives
    // "personal:home".
    startDrawing(waypoint.type().equals("line") ? Kind.LINE : Kind.AREA, waypoint,
        (waypoint.personal() ? "personal:" : "waypoint:") + waypoint.name().toLowerCase(Locale.ROOT));
  }

  public void openWaypointList() {
    final @Nullable Account account = this.map.account();
    if (account != null && account.personal()) {
      closeMenu();
      // Only accounts with personal waypoints can open the list.
      this.minecraft.setScreenAndShow(new WaypointListScreen(this, this.map));
    }
  }

  /**
   * Enters drawing mode with a fresh ChunkSelection. New chunk and area drawings reuse the last
   * painting tool; lines and edits of saved shapes start with points.
   */
  private void startDrawing(final @NotNull Kind kind, final @Nullable Waypoint editing,
      final @Nullable String editingId) {
    this.moving = null;
    this.kind = kind;
    this.editing = editing;
    this.editingId = editingId;
    this.deleteArmed = false;
    this.selection = new ChunkSelection();
    this.path.clear();
    // Editing resumes on the shape that was saved.
    if (editing != null && editing.points() != null) {
      // Saved points are x, y, z lists; the path keeps only x and z.
      editing.points().forEach(point -> this.path.add(new double[] {point.get(0), point.get(2)}));
    }
    this.smooth = editing != null && editing.smooth();
    // New drawings start in the default colour.
    this.color = editing == null ? "#3ab3da" : editing.color();
    // Points is the one tool all shapes share.
    this.tool = editing == null && kind != Kind.LINE ? this.lastTool : SelectionTool.POINTS;
    // Pushes the new drawing to the view before the rebuild swaps the footer to drawing buttons.
    selectionChanged();
    rebuildWidgets();
  }

  private void stopSelecting() {
    // Clears every piece of drawing state, including the save button kept for in-place updates.
    this.selection = null;
    this.stroking = false;
    this.path.clear();
    this.editing = null;
    this.editingId = null;
    this.saveButton = null;
    this.vertex = -1;
    this.view.select(null);
    rebuildWidgets();
  }

  private void setTool(final @NotNull SelectionTool tool) {
    final @Nullable ChunkSelection selection = this.selection;
    // Ignores tools the kind does not offer and the tool already in use.
    if (selection == null || !tools().contains(tool) || tool == this.tool) {
      return;
    }
    // Carry the blob over as its outline vertices instead of dropping the work.
    if (this.kind == Kind.AREA && (tool == SelectionTool.POINTS) != (this.tool == SelectionTool.POINTS)) {
      // Turning painted cells into vertices works only for a single outline.
      if (tool == SelectionTool.POINTS && !selection.isEmpty()) {
        final @NotNull List<int[][]> rings = selection.rings();
        // Two loops cannot fit into one vertex list.
        if (rings.size() != 1) {
          // Refused with a red status; the tool stays as it was.
          showSelectionStatus(Component.translatable("taerra.selection.split"), true);
          return;
        }
        this.path.clear();
        this.path.addAll(ChunkSelection.corners(rings.getFirst()));
        // The cells are dropped once their outline is held as vertices.
        selection.clear();
      } else if (tool != SelectionTool.POINTS && this.path.size() >= 3) {
        // A path of three or more vertices is filled in as selected cells.
        selection.lasso(this.path.toArray(double[][]::new), false);
        this.path.clear();
      }
    }
    this.tool = tool;
    if (tool != SelectionTool.POINTS) {
      // Remembered so the next drawing starts with the same painting tool.
      this.lastTool = tool;
    }
    selectionChanged();
    rebuildWidgets();
  }

  private @NotNull List<SelectionTool> tools() {
    // Chunks get the three painting tools, areas all four, and lines none, so their drawing always
    // uses points.
    return switch (this.kind) {
      case CHUNKS -> List.of(SelectionTool.BRUSH, SelectionTool.RECTANGLE, SelectionTool.LASSO);
      case AREA -> List.of(SelectionTool.values());
      case LINE -> List.of();
    };
  }

  /** The shape to save, or null while there is none. */
  private @Nullable List<double[]> shape() {
    // No drawing means nothing to save.
    final @Nullable ChunkSelection selection = this.selection;
    if (selection == null) {
      return null;
    }
    if (this.kind == Kind.LINE) {
      // Lines need two vertices; point-drawn areas need three.
      return this.path.size() >= 2 ? this.path : null;
    }
    if (this.tool == SelectionTool.POINTS) {
      return this.path.size() >= 3 ? this.path : null;
    }
    // Only a single loop counts as a shape.
    final @NotNull List<int[][]> rings = selection.rings();
    // A painted area saves as the corners of its single outline; several outlines give nothing to
    // save.
    return rings.size() == 1 ? ChunkSelection.corners(rings.getFirst()) : null;
  }

  private void save() {
    final @Nullable List<double[]> shape = shape();
    final @Nullable String world = this.view.world();
    if (shape == null || world == null) {
      return;
    }
    // Vertices keep the height they had; new ones get none.
    final @NotNull List<List<Double>> points = new ArrayList<>();
    // Each vertex becomes an x, y, z list with the height from heightAt in the middle.
    for (final double @NotNull [] point : shape) {
      points.add(Arrays.asList(point[0], heightAt(point[0], point[1]), point[1]));
    }
    // A new shape starts from an empty waypoint.
    final @NotNull Waypoint base = this.editing != null ? this.editing : Waypoint.create(world, 0, null, 0);
    // stopSelecting is handed to the waypoint screen as its callback.
    this.minecraft.setScreenAndShow(new WaypointScreen(this, this.map,
        base.shaped(this.kind == Kind.LINE ? "line" : "area", points, this.kind == Kind.LINE && this.smooth),
        this::stopSelecting));
  }

  private void delete() {
    final @Nullable Waypoint editing = this.editing;
    final @Nullable String world = this.view.world();
    // Only saved waypoints with a previous name can be deleted.
    if (editing == null || editing.previous() == null || world == null) {
      return;
    }
    // Two clicks, not a dialog.
    if (!this.deleteArmed) {
      // The first click arms the button and the rebuild relabels it as a confirmation.
      this.deleteArmed = true;
      rebuildWidgets();
      return;
    }
    this.map.deleteWaypoint(world, editing.previous(), editing.personal(), status -> {
      // 204 No Content ends drawing; any other status disarms the button and reports the failure.
      if (status == HttpURLConnection.HTTP_NO_CONTENT) {
        stopSelecting();
      } else {
        this.deleteArmed = false;
        showSelectionStatus(Component.translatable("taerra.waypoint.failed", editing.previous()), true);
        rebuildWidgets();
      }
    });
  }

  /** The height an existing vertex has; none when the point is new. */
  private @Nullable Double heightAt(final double x, final double z) {
    // Without a waypoint being edited every vertex is new.
    final @Nullable List<List<Double>> points = this.editing == null ? null : this.editing.points();
    if (points == null) {
      return null;
    }
    for (final List<Double> point : points) {
      // Matches on exact x and z, so a moved vertex loses its height: a saved (10.5, 70, 20.5)
      // still at 10.5, 20.5 returns 70.
      if (point.get(0) == x && point.get(2) == z) {
        return point.get(1);
      }
    }
    return null;
  }

  /** Extends the stroke to the cell under the pointer. */
  private void stroke(final double x, final double y) {
    // Samples off the map, or with no drawing, change nothing.
    final @Nullable Place place = overMap(x, y) ? view.placeAt(map, x, y) : null;
    final @Nullable ChunkSelection selection = this.selection;
    if (place == null || selection == null) {
      return;
    }
    this.reach = place;
    if (this.tool == SelectionTool.BRUSH) {
      selection.brush(place.x(), place.z(), this.erasing);
    } else if (this.tool == SelectionTool.LASSO) {
      // Corners under a block apart add nothing.
      final double @NotNull [] last = this.lasso.getLast();
      // Adds a vertex only one block or more away in summed x and z distance: from 10.5, 20.5 the
      // cell at 11, 20 has centre 11.5, 20.5, a distance of 1, so it is added.
      if (Math.abs(last[0] - place.x() - 0.5) + Math.abs(last[1] - place.z() - 0.5) >= 1) {
        this.lasso.add(new double[] {place.x() + 0.5, place.z() + 0.5});
      }
    }
  }

  private void showSelectionStatus(final @NotNull Component status, final boolean failed) {
    // Set after selectionChanged would clear it, so it shows until its time is up.
    this.selectionStatus = status;
    this.selectionFailed = failed;
    this.selectionStatusUntil = System.currentTimeMillis() + STATUS_MILLIS;
  }

  /** Hands the drawing to the map view and updates the save button. */
  private void selectionChanged() {
    // Any edit wipes a previous status.
    this.selectionStatus = null;
    this.selectionFailed = false;
    final @Nullable ChunkSelection selection = this.selection;
    // The view gets a fresh Drawing each time with a copy of the path; chunk drawings carry no
    // colour.
    this.view.select(selection == null ? null
        : new Drawing(selection, outline(), this.erasing, List.copyOf(this.path),
            this.kind == Kind.AREA, this.smooth,
            this.kind == Kind.CHUNKS ? null : Colors.argb(this.color), this.editingId));
    if (this.saveButton != null) {
      // The save button is updated in place instead of rebuilding the footer.
      this.saveButton.active = shape() != null;
    }
  }

  /** The rectangle or lasso being traced, in block coordinates; null otherwise. */
  private double @Nullable [] @Nullable [] outline() {
    final @Nullable Place anchor = this.anchor;
    final @Nullable Place reach = this.reach;
    // Only a stroke in progress has an outline.
    if (!this.stroking || anchor == null || reach == null) {
      return null;
    }
    return switch (this.tool) {
      case RECTANGLE -> {
        final int[] box = ChunkSelection.boxChunks(anchor.x(), anchor.z(), reach.x(), reach.z());
        // Snaps to whole chunks of 16 blocks: chunks 1 to 2 along x give x0 = 16 and x1 = 48, the
        // far edge of chunk 2.
        final int x0 = box[0] << 4;
        final int z0 = box[1] << 4;
        final int x1 = (box[2] + 1) << 4;
        final int z1 = (box[3] + 1) << 4;
        yield new double[][] {
            {x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
      }
      case LASSO -> this.lasso.toArray(double[][]::new);
      case BRUSH, POINTS -> null;
    };
  }

  private void addSelectionButtons(final @NotNull LinearLayout footer) {
    final @Nullable Account account = this.map.account();
    final @NotNull List<Button> tools = new ArrayList<>();
    // One button per tool, in tools() order, which matches the number keys.
    for (final SelectionTool tool : tools()) {
      final Button button = Button.builder(Component.translatable(tool.key()), b -> setTool(tool))
          .tooltip(Tooltip.create(Component.translatable(tool.key() + ".tooltip", tool.ordinal() + 1)))
          .build();
      // The active tool is shown disabled.
      button.active = tool != this.tool;
      tools.add(button);
    }
    final @NotNull List<AbstractWidget> actions = new ArrayList<>();
    // Chunk drawings get server actions allowed by the account and a done button; areas and lines
    // get smooth, delete, cancel and save.
    if (this.kind == Kind.CHUNKS) {
      if (account != null && account.render()) {
        actions.add(actionButton("render"));
      }
      if (account != null && account.hide()) {
        actions.add(actionButton("hide"));
        actions.add(actionButton("reveal"));
      }
      actions.add(Button.builder(Component.translatable("taerra.selection.done"), b -> stopSelecting()).build());
    } else {
      if (this.kind == Kind.LINE) {
        actions.add(CycleButton.onOffBuilder(this.smooth)
            .create(0, 0, 0, 20, Component.translatable("taerra.selection.smooth"), (b, value) -> {
              this.smooth = value;
              selectionChanged();
            }));
      }
      if (this.editing != null) {
        actions.add(Button.builder(Component.translatable(this.deleteArmed
                ? "taerra.waypoint.confirm_delete" : "taerra.waypoint.delete").withStyle(ChatFormatting.RED),
            b -> delete()).build());
      }
      actions.add(Button.builder(Component.translatable("gui.cancel"), b -> stopSelecting()).build());
      // Kept in a field so selectionChanged can enable it without a rebuild.
      this.saveButton = Button.builder(Component.translatable("taerra.selection.save"), b -> save()).build();
      this.saveButton.active = shape() != null;
      actions.add(this.saveButton);
    }
    final @NotNull List<AbstractWidget> all = new ArrayList<>(tools);
    all.addAll(actions);
    // One row when the buttons fit at their label widths.
    if (fit(all)) {
      all.forEach(footer::addChild);
      return;
    }
    // Too wide for one row: tools and actions get a row each.
    fit(tools);
    // Each row is sized on its own before both are placed one above the other.
    fit(actions);
    addRows(footer, tools, actions);
  }

  private void addRows(final @NotNull LinearLayout footer, final @NotNull List<? extends AbstractWidget> first,
      final @NotNull List<? extends AbstractWidget> second) {
    // A vertical layout holding one horizontal row per group.
    final @NotNull LinearLayout rows = footer.addChild(LinearLayout.vertical().spacing(4));
    // Each group gets its own horizontal row inside the vertical layout.
    first.forEach(rows.addChild(LinearLayout.horizontal().spacing(6))::addChild);
    second.forEach(rows.addChild(LinearLayout.horizontal().spacing(6))::addChild);
    // Makes room for two rows; init resets the height on the next build.
    this.layout.setFooterHeight(57);
  }

  private static int wanted(final @NotNull List<? extends AbstractWidget> row) {
    // Sum of widths plus 6-pixel gaps: three 74-wide buttons want 222 + 12 = 234.
    return row.stream().mapToInt(AbstractWidget::getWidth).sum() + 6 * Math.max(0, row.size() - 1);
  }

  /** Sizes the buttons to their labels, shrinking them into one row; tells whether they fit unshrunk. */
  private boolean fit(final @NotNull List<? extends AbstractWidget> row) {
    // Room is the width minus 16 pixels of margin and the gaps between buttons.
    final int room = width - 16 - 6 * (row.size() - 1);
    int wanted = 0;
    for (final @NotNull AbstractWidget button : row) {
      // Label width plus 12, at least MIN_SELECTION_BUTTON.
      button.setWidth(Math.max(MIN_SELECTION_BUTTON, this.font.width(button.getMessage()) + 12));
      wanted += button.getWidth();
    }
    if (wanted > room) {
      for (final @NotNull AbstractWidget button : row) {
        // Shrunk in proportion: with 300 of room and 400 wanted, a 100-wide button becomes 75.
        button.setWidth(button.getWidth() * room / wanted);
      }
    }
    return wanted <= room;
  }

  private @NotNull Button actionButton(final @NotNull String action) {
    final @NotNull Button button = Button.builder(
            Component.translatable("taerra.selection." + action), b -> area(action)).build();
    // Built inactive while a request is in flight; area rebuilds once the answer arrives.
    button.active = !this.sending;
    return button;
  }

  private void area(final @NotNull String action) {
    final @Nullable ChunkSelection selection = this.selection;
    final @Nullable String world = this.view.world();
    if (selection == null || world == null || this.sending) {
      return;
    }
    // An empty selection is not sent; a red status says so.
    if (selection.isEmpty()) {
      showSelectionStatus(Component.translatable("taerra.selection.empty"), true);
      return;
    }
    this.sending = true;
    rebuildWidgets();
    // Sends a copy of the chunk set, so later edits do not change what was sent.
    this.map.area(action, world, Set.copyOf(selection.chunks()), status -> {
      this.sending = false;
      // A stale answer must not clear or claim a newer selection.
      if (selection == this.selection) {
        // 202 Accepted clears the sent cells; 409 Conflict reports busy; anything else reports
        // failure.
        if (status == HttpURLConnection.HTTP_ACCEPTED) {
          selection.clear();
          selectionChanged();
        }
        showSelectionStatus(Component.translatable(status == HttpURLConnection.HTTP_ACCEPTED
            ? "taerra.selection.started." + action
            : status == HttpURLConnection.HTTP_CONFLICT ? "taerra.selection.busy" : "taerra.selection.failed"),
            status != HttpURLConnection.HTTP_ACCEPTED);
      }
      rebuildWidgets();
    });
  }

  private void copy(final @NotNull PlaceMenu menu, final PlaceMenu.@NotNull Item item, final @NotNull String text) {
    // The menu shows the copied confirmation and closes after 700 ms.
    this.minecraft.keyboardHandler.setClipboard(text);
    item.show(Component.translatable("taerra.menu.copied"), true);
    menu.closeIn(700);
  }

  /** Moves a saved waypoint to the clicked spot and saves it there. */
  private void moveWaypoint(final double mouseX, final double mouseY) {
    final @Nullable Waypoint waypoint = this.moving;
    final @Nullable Place place = this.view.placeAt(this.map, mouseX, mouseY);
    if (waypoint == null || place == null || this.view.world() == null) {
      return;
    }
    // Cleared before the request, so the move ends whatever the answer.
    this.moving = null;
    this.map.saveWaypoint(waypoint.at(place.x(), place.standing(), place.z()), false, status -> {
      // Anything other than 204 No Content shows a red notice naming the waypoint.
      if (status != HttpURLConnection.HTTP_NO_CONTENT) {
        notice(Component.translatable("taerra.waypoint.failed", waypoint.name()));
      }
    });
  }

  private void renderWorld(final @NotNull PlaceMenu menu, final PlaceMenu.@NotNull Item item, final @NotNull String world, final boolean cancel) {
    item.show(item.getMessage(), true);
    this.map.render(cancel ? "cancel" : "full", world, status -> {
      // 202 Accepted and 204 No Content both count as done; 409 Conflict means busy when starting
      // and idle when cancelling.
      final boolean done = status == HttpURLConnection.HTTP_ACCEPTED
              || status == HttpURLConnection.HTTP_NO_CONTENT;
      item.show(Component.translatable(done
          ? cancel ? "taerra.menu.render_canceled" : "taerra.menu.render_started"
          : status == HttpURLConnection.HTTP_CONFLICT ? cancel ? "taerra.menu.render_idle" : "taerra.menu.render_busy"
          : "taerra.selection.failed"), false);
      menu.closeIn(done ? 1200 : 2500);
    });
  }

  private void teleport(final @NotNull PlaceMenu menu, final PlaceMenu.@NotNull Item item, final String world,
      final int x, final @Nullable Integer y, final int z) {
    item.show(Component.translatable("taerra.menu.teleport"), true);
    this.map.teleport(world, x, y, z, status -> {
      // 204 No Content closes the map and shows a toast with the x and z; 409 Conflict reports
      // offline, any other status failure.
      if (status == HttpURLConnection.HTTP_NO_CONTENT) {
        this.onClose();
        Toasts.show(Component.translatable("taerra.teleported"),
            Component.translatable("taerra.teleported.detail", x, z));
      } else {
        item.show(Component.translatable(status == HttpURLConnection.HTTP_CONFLICT
            ? "taerra.menu.offline" : "taerra.menu.failed"), false);
        menu.closeIn(2000);
      }
    });
  }

}
