/*
 * Builds the minimap options page from the Settings values. Each option's callback writes straight
 * into Settings, and the values are saved when the screen is removed. When the map has an account,
 * the plain footer is replaced by rows of buttons leading to the devices and server settings
 * screens. Because those rows depend on the width, init records the width it laid out, and
 * repositionElements rebuilds the whole screen when the window width has changed.
 */
package net.evravia.taerra.mod.gui.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.evravia.taerra.mod.config.MinimapInfo;
import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.gui.hud.Minimap;
import net.evravia.taerra.mod.gui.widget.FooterRows;
import net.evravia.taerra.mod.web.WebMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The minimap options, laid out like vanilla's own options screens. */
public final class SettingsScreen extends OptionsSubScreen {

  /**
   * Gives each option its starting value, is changed by every option's callback, and is saved in
   * removed.
   */
  private final Settings settings;
  /** Gives the zoom range and the account buttons of the footer; may be {@code null}. */
  private final @Nullable WebMap map;

  /** The width the footer was laid out for, to lay out anew when the window resized. */
  private int footerWidth;

  public SettingsScreen(
      final @NotNull Screen lastScreen, final Settings settings, final @Nullable WebMap map) {
    // Hands the game's option object to the base class.
    super(lastScreen, Minecraft.getInstance().options, Component.translatable("taerra.options"));
    this.settings = settings;
    this.map = map;
  }

  @Override
  protected void init() {
    // Clears the layout so that a rebuild does not add the footer twice.
    this.layout.removeChildren();
    // Recorded here so that a later repositionElements can tell whether the width changed since
    // this layout was built.
    this.footerWidth = this.width;
    super.init();
  }

  @Override
  protected void repositionElements() {
    // A new width needs the footer rows laid out anew.
    if (this.footerWidth != this.width) {
      // rebuildWidgets runs init again, which clears the layout and lays the footer out for the
      // new width.
      this.rebuildWidgets();
    } else {
      // The width is unchanged, so the existing layout only needs moving.
      super.repositionElements();
    }
  }

  @Override
  protected void addFooter() {
    final @Nullable WebMap map = this.map;
    // Without an account, the usual footer.
    if (map == null || map.account() == null) {
      super.addFooter();
      return;
    }
    final @NotNull List<Button> buttons = new ArrayList<>();
    // A devices button is always present when there is an account.
    buttons.add(
        Button.builder(
                Component.translatable("taerra.devices.open"),
                button -> this.minecraft.setScreenAndShow(new DevicesScreen(this, map)))
            .build());
    // The server settings button appears only when the account's config flag is set.
    if (map.account() != null && map.account().config()) {
      buttons.add(
          Button.builder(
                  Component.translatable("taerra.settings.open"),
                  button -> this.minecraft.setScreenAndShow(new ServerSettingsScreen(this, map)))
              .build());
    }
    buttons.add(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose()).build());
    // The collected buttons, always ending with Done, are handed to FooterRows with the screen
    // width and the default footer height.
    FooterRows.add(this.layout, this.width, HeaderAndFooterLayout.DEFAULT_HEADER_AND_FOOTER_HEIGHT, buttons);
  }

  @Override
  protected void addOptions() {
    final Settings settings = this.settings;
    // The zoom bounds come from the map, which may be null. The farthest zoom is the lower end of
    // the slider's range.
    final int closest = Minimap.closestZoom(this.map);
    final int farthest = Minimap.farthestZoom(this.map);
    // The stored zoom is clamped into the slider's range, so a value saved under other bounds
    // still fits: with a range of 0 to 3, a stored 5 starts at 3. The size slider is fixed at 64
    // to 192.
    this.list.addSmall(
        OptionInstance.createBoolean(
            "taerra.options.minimap", settings.minimap(), settings::setMinimap),
        OptionInstance.createBoolean(
            "taerra.options.rotates",
            OptionInstance.cachedConstantTooltip(Component.translatable("taerra.options.rotates.tooltip")),
            settings.minimapRotates(),
            settings::setMinimapRotates),
        new OptionInstance<>(
            "taerra.options.size",
            OptionInstance.noTooltip(),
            Options::genericValueLabel,
            new OptionInstance.IntRange(64, 192),
            settings.minimapSize(),
            settings::setMinimapSize),
        new OptionInstance<>(
            "taerra.options.zoom",
            OptionInstance.noTooltip(),
            Options::genericValueLabel,
            new OptionInstance.IntRange(farthest, closest),
            Math.clamp(settings.minimapZoom(), farthest, closest),
            settings::setMinimapZoom),
        OptionInstance.createBoolean(
            "taerra.options.side",
            OptionInstance.noTooltip(),
            (component, left) ->
                Component.translatable(
                    left ? "taerra.options.side.left" : "taerra.options.side.right"),
            settings.minimapLeft(),
            settings::setMinimapLeft),
        OptionInstance.createBoolean(
            "taerra.options.offmap",
            OptionInstance.cachedConstantTooltip(Component.translatable("taerra.options.offmap.tooltip")),
            (component, direction) ->
                Component.translatable(
                    direction ? "taerra.options.offmap.direction" : "taerra.options.offmap.edge"),
            settings.offMapDirection(),
            settings::setOffMapDirection),
        OptionInstance.createBoolean(
            "taerra.options.colors",
            OptionInstance.noTooltip(),
            (component, gray) ->
                Component.translatable(
                    gray ? "taerra.options.colors.gray" : "taerra.options.colors.color"),
            settings.grayMap(),
            settings::setGrayMap),
        OptionInstance.createBoolean(
            "taerra.options.waypoints",
            OptionInstance.cachedConstantTooltip(
                Component.translatable("taerra.options.waypoints.tooltip")),
            settings.waypointLabels(),
            settings::setWaypointLabels));
    // Starts the section of info toggles shown with the minimap.
    this.list.addHeader(Component.translatable("taerra.options.info"));
    // The small-info toggle comes first, then one toggle for each MinimapInfo value, keyed by its
    // id. A tooltip is added only when the language has a matching key. The stream is turned into
    // an array for the list's varargs.
    this.list.addSmall(
        Stream.concat(
                Stream.of(
                    OptionInstance.createBoolean(
                        "taerra.options.info.size",
                        OptionInstance.cachedConstantTooltip(
                            Component.translatable("taerra.options.info.size.tooltip")),
                        (component, small) ->
                            Component.translatable(
                                small
                                    ? "taerra.options.info.size.small"
                                    : "taerra.options.info.size.normal"),
                        settings.smallInfo(),
                        settings::setSmallInfo)),
                Arrays.stream(MinimapInfo.values())
                    .map(
                        info ->
                            OptionInstance.createBoolean(
                                "taerra.options.info." + info.id(),
                                Language.getInstance()
                                        .has("taerra.options.info." + info.id() + ".tooltip")
                                    ? OptionInstance.cachedConstantTooltip(
                                        Component.translatable(
                                            "taerra.options.info." + info.id() + ".tooltip"))
                                    : OptionInstance.noTooltip(),
                                settings.minimapInfo(info),
                                shown -> settings.setMinimapInfo(info, shown))))
            .toArray(OptionInstance<?>[]::new));
  }

  @Override
  public void removed() {
    // Saves the settings on leaving the screen.
    this.settings.save();
    // The settings are saved before the base class's own cleanup.
    super.removed();
  }
}
