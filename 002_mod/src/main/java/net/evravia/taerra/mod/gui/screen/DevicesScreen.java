/*
 * Lists the devices reported by the web map, one row each with a name, a last-seen time and, for
 * other devices, a logout button. The first init requests the list through the map's devices
 * callback. That callback caches the result, marks it loaded and fills the list widget, and later
 * inits reuse the cache. Until the answer arrives, or when it carries no list, a centered message
 * stands in its place. A logout disables its button, asks the map to log that device out and
 * refetches the list when it completes.
 */
package net.evravia.taerra.mod.gui.screen;

import java.time.Duration;
import java.util.List;

import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Device;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DevicesScreen extends Screen {

  // Device manager layout.
  private static final int ROW = 26;
  /**
   * Row and logout button widths in pixels; ROW is the height of each row.
   */
  private static final int ROW_WIDTH = 300;
  private static final int BUTTON_WIDTH = 70;

  @NotNull private final Screen parent;
  @NotNull private final WebMap map;
  private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
  @Nullable private DeviceList list;
  @Nullable private List<Device> devices;
  /**
   * Set once the devices callback has answered, even with null. Devices then stays null and the
   * unavailable message shows.
   */
  private boolean loaded;

  public DevicesScreen(@NotNull final Screen parent, @NotNull final WebMap map) {
    super(Component.translatable("taerra.devices"));
    this.parent = parent;
    this.map = map;
  }

  // The game has a fixed name; other devices are named by browser and operating system.
  @NotNull
  static Component name(@NotNull final Device device) {
    if (device.game()) {
      return Component.translatable("taerra.devices.game");
    }
    final Component browser = device.browser() == null
      ? Component.translatable("taerra.devices.browser")
      : Component.literal(device.browser());
    return device.os() == null
      ? browser
      : Component.translatable("taerra.devices.on", browser, device.os());
  }

  // When the device was last seen: here, now, or minutes, hours or days ago.
  @NotNull
  static Component seen(@NotNull final Device device) {
    if (device.game()) {
      return Component.translatable("taerra.devices.here");
    }
    // The clamp turns a last-seen time in the future into zero elapsed time, which reads as now.
    final Duration since = Duration.ofMillis(
      Math.max(0, System.currentTimeMillis() - device.seen()));
    // Duration parts truncate, so the largest whole unit wins: 150 seconds gives 2 minutes, 90
    // minutes gives 1 hour, and 30 hours gives 1 day.
    if (since.toMinutes() < 1) {
      return Component.translatable("taerra.devices.now");
    }
    if (since.toHours() < 1) {
      return Component.translatable("taerra.devices.minutes", since.toMinutes());
    }
    return since.toDays() < 1
      ? Component.translatable("taerra.devices.hours", since.toHours())
      : Component.translatable("taerra.devices.days", since.toDays());
  }

  @Override
  protected void init() {
    this.layout.addTitleHeader(this.title, this.font);
    this.list = this.layout.addToContents(new DeviceList());
    this.layout.addToFooter(Button
      .builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
    this.layout.visitWidgets(this::addRenderableWidget);
    // Elements are arranged and the list sized before any entries are shown.
    repositionElements();
    // On a later init an already fetched list is shown from the cache rather than requested again.
    if (this.loaded) {
      this.list.show(this.devices);
    } else {
      refresh();
    }
  }

  @Override
  protected void repositionElements() {
    this.layout.arrangeElements();
    if (this.list != null) {
      this.list.updateSize(this.width, this.layout);
    }
  }

  @Override
  public void onClose() {
    this.minecraft.setScreenAndShow(this.parent);
  }

  @Override
  public void extractRenderState(@NotNull final GuiGraphicsExtractor graphics, final int mouseX,
    final int mouseY, final float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    // A loading or unavailability message while there is no device list.
    if (!this.loaded || this.devices == null) {
      // Loaded with no devices means the fetch answered null, which shows as unavailable.
      graphics.centeredText(this.font, Component
          .translatable(this.loaded ? "taerra.devices.unavailable" : "taerra.devices.loading"),
        this.width / 2, this.height / 2 - 4, 0xFFA0A0A0);
    }
  }

  // Reloads the device list from the web map.
  private void refresh() {
    // The result is stored first, so a list widget created afterwards by init can show it from the
    // cache.
    this.map.devices(devices -> {
      this.devices = devices;
      this.loaded = true;
      if (this.list != null) {
        this.list.show(devices);
      }
    });
  }

  private final class DeviceList extends ContainerObjectSelectionList<DeviceList.Entry> {

    private DeviceList() {
      // Width, height and top start at zero and are set by updateSize in repositionElements.
      super(Minecraft.getInstance(), 0, 0, 0, ROW);
    }

    private void show(@Nullable final List<Device> devices) {
      // A null list leaves the widget empty.
      replaceEntries(devices == null
        ? List.of()
        : devices.stream().map(device -> new Entry(
          device)).toList());
    }

    @Override
    public int getRowWidth() {
      return ROW_WIDTH;
    }

    private final class Entry extends ContainerObjectSelectionList.Entry<Entry> {

      @NotNull private final Component name;
      @NotNull private final Component seen;
      @Nullable private final Button logout;

      private Entry(@NotNull final Device device) {
        // Both texts are built once per entry, so the last-seen time stays fixed until the list is
        // refilled.
        this.name = name(device);
        this.seen = seen(device);
        // The game and the current device get no logout button.
        this.logout = device.game() || device.current() ? null
          : Button.builder(Component.translatable("taerra.devices.logout"), button -> {
            // Disabling blocks repeated clicks while the logout is pending. The refetch afterwards
            // replaces every entry, including this button.
            button.active = false;
            DevicesScreen.this.map.logOutDevice(device.id(), ignored -> refresh());
          }).width(BUTTON_WIDTH).build();
      }

      @Override
      public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX,
        final int mouseY, final boolean hovered, final float partialTick) {
        final Font font = Minecraft.getInstance().font;
        // The name and last-seen lines form a block around the row's middle, with the second line
        // one pixel below the first.
        final int top = getContentYMiddle() - font.lineHeight;
        graphics.text(font, this.name, getContentX(), top, 0xFFFFFFFF, true);
        graphics.text(font, this.seen, getContentX(), top + font.lineHeight + 1, 0xFFA0A0A0, true);
        if (this.logout != null) {
          // The button is placed on every draw because the row's position changes. It is
          // right-aligned and vertically centered in the row.
          this.logout.setPosition(getContentRight() - BUTTON_WIDTH,
            getContentYMiddle() - this.logout.getHeight() / 2);
          this.logout.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
      }

      @NotNull
      @Override
      public List<? extends GuiEventListener> children() {
        // Returning the button as a child lets it receive input, and rows without one have no
        // children.
        return this.logout == null ? List.of() : List.of(this.logout);
      }

      @NotNull
      @Override
      public List<? extends NarratableEntry> narratables() {
        // The button is likewise the only element that is narrated.
        return this.logout == null ? List.of() : List.of(this.logout);
      }
    }
  }
}
