/*
 * Client screen that edits the web map's server settings in tabs, loading a snapshot from the
 * WebMap and keeping three maps over it: base (the fetched revision), draft (the user's edits) and
 * conflicts (other editors' values that clash with a local edit). Every control writes through
 * set, which records the value, clears that field's conflict and recomputes the status line and
 * the Save button; edits that change which rows exist or how they look call refill, which rebuilds
 * every tab's rows from the maps. When the WebMap reports a newer revision, refresh fetches it and
 * rebase merges it into the draft, turning clashes into ConflictRow entries. Save sends only the
 * fields that differ from base, together with the base revision, and rebases on the server's
 * answer. The constructor registers the screen as a listener and removed unregisters it, so pushes
 * only arrive while the screen is shown.
 */
package net.evravia.taerra.mod.gui.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.evravia.taerra.mod.util.PlayerInfos;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.WebMapListener;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.ServerSettings;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In-game editor for the map's server settings, organised in tabs: worlds, limits,
 * layers and the remaining settings.
 * <p>
 * The screen edits a draft over the last revision it fetched. When another editor
 * saves while the screen is open, the new revision is rebased into the draft; a
 * field carrying an unsaved edit of its own that was changed elsewhere becomes a
 * conflict the user resolves by taking theirs or keeping mine.
 */
public final class ServerSettingsScreen extends Screen implements WebMapListener {

    /**
     * Reads a save answer into a ServerSettings snapshot; the save callback passes it to rebase.
     */
    private static final Gson GSON = new Gson();
    /** Characters a name may not contain. */
    private static final Pattern NOT_NAME = Pattern.compile("[^\\p{L}\\p{N} _.,:'&()#!?+-]");
    /**
     * Number settings accept digits only, so a minus sign can never be typed. With the
     * nine-character limit the largest value is 999999999, which Integer.parseInt reads without
     * overflow.
     */
    private static final Pattern NOT_DIGIT = Pattern.compile("\\D");
    /** Characters a coordinate may not contain; a minus sign is kept anywhere. */
    private static final Pattern NOT_COORDINATE = Pattern.compile("[^0-9-]");
    /**
     * The values the shape button cycles through, in this order. shapeOf also treats any shape
     * outside this list as "none".
     */
    private static final List<String> SHAPES = List.of("none", "circle", "square", "rectangle");
    /** The largest absolute coordinate a limit may use. */
    private static final int MAX_COORDINATE = 30000000;
    /**
     * Draft and base key that holds the array of enabled world ids in drawing order. rebase,
     * changes, updateStatus, label and format each treat it separately from the other fields.
     */
    private static final String ORDER = "order";

    /**
     * Upper bound for a row's width; rowWidth uses width - 24 on narrower windows, and every wrap
     * width and control size is derived from it.
     */
    private static final int ROW_WIDTH = 380;
    private static final int TAB_PADDING = 20;
    /**
     * Minimum width kept for a setting's control column, and the width a read-only value is cut
     * down to before an ellipsis is added.
     */
    private static final int CONTROL_WIDTH = 120;
    /**
     * Room kept to the right of a control for its unit label, when the setting has one.
     */
    private static final int UNIT_WIDTH = 44;
    /**
     * How far a shown-by-default row is shifted right under the enabled row it depends on.
     */
    private static final int INDENT = 14;

    /**
     * Colours are ARGB with alpha in the top byte, so the slabs are translucent black and the rest
     * are opaque.
     */
    private static final int SLAB = 0x66000000;
    private static final int SLAB_HOVER = 0x80000000;
    private static final int MUTED = 0xFFA0A0A0;
    private static final int ACCENT = 0xFFD4732F;
    private static final int GOLD = 0xFFFFCF3F;
    private static final int GREEN = 0xFF52A535;
    private static final int RED = 0xFFE34A4A;
    private static final int TEXT = 0xFFE0E0E0;
    /**
     * How long a timedStatus message stays before extractRenderState clears it.
     */
    private static final long STATUS_MILLIS = 6000L;
    /**
     * How long a field changed by another editor flashes after a rebase.
     */
    private static final long FLASH_MILLIS = 1800L;

    /**
     * The tabs and the setting keys each one lists. {@code worlds} and {@code limits}
     * build their own rows from the worlds.
     */
    private static final List<Section> SECTIONS = List.of(new Section("worlds", List.of()),
            new Section("limits", List.of()),
            new Section("map", List.of("web.name", "web.public-url", "join-hint.interval-days")),
            new Section("layers", List.of(
                    "markers.worldborder.enabled", "markers.worldborder.shown-by-default",
                    "markers.worldguard.enabled", "markers.worldguard.shown-by-default",
                    "markers.loaded-chunks.enabled", "markers.loaded-chunks.shown-by-default")),
            new Section("rendering", List.of(
                    "rendering.update-interval", "rendering.render-threads",
                    "cache.max-tiles", "cache.max-chunks")),
            new Section("web", List.of("web.port", "web.host")));

    /**
     * The screen shown again when this one closes.
     */
    private final @NotNull Screen parent;
    /**
     * Supplies snapshots, push notifications and the save call. The constructor registers this
     * screen on it and removed unregisters it.
     */
    private final @NotNull WebMap map;
    /**
     * Header holds the tab bar and footer holds Cancel and Save; repositionElements sets both
     * heights.
     */
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    /**
     * The manager shows the open tab's widgets through addRenderableWidget and takes the previous
     * tab's away through removeWidget.
     */
    private final TabManager tabManager =
            new TabManager(this::addRenderableWidget, this::removeWidget);
    /**
     * One tab per entry of SECTIONS, rebuilt on every init. refill walks this list to fill each
     * tab's rows.
     */
    private final List<SectionTab> tabs = new ArrayList<>();

    /** The values of the last fetched revision; changes are diffed against it. */
    private final Map<String, JsonElement> base = new LinkedHashMap<>();
    /**
     * The edited copy of base, under the same keys: "setting:<key>", "world:<id>:<part>",
     * "layer:<id>" and "order". A field is an unsaved change while its value here differs from
     * base by same.
     */
    private final Map<String, JsonElement> draft = new LinkedHashMap<>();
    /**
     * Field to the other editor's value. While it is non-empty Save stays disabled; a ConflictRow
     * resolves each entry.
     */
    private final Map<String, Conflict> conflicts = new LinkedHashMap<>();
    /**
     * Field to the time in milliseconds until which its row flashes; rebase writes it and Row.slab
     * reads it.
     */
    private final Map<String, Long> flashing = new HashMap<>();
    /**
     * Text fields keyed by the field they edit, so focus and cursor can move to the
     * rebuilt box after a refill.
     */
    private final Map<String, EditBox> boxes = new HashMap<>();
    /**
     * World ids in the order the worlds tab shows them, disabled worlds included; fixOrder derives
     * the draft's order from the enabled ones in this sequence.
     */
    private final List<String> display = new ArrayList<>();

    /**
     * People currently editing, shown as heads in the footer; replaced by each snapshot and by
     * settingsEditors pushes.
     */
    private List<ServerSettings.Editor> editors = List.of();
    private @Nullable MenuTabBar bar;
    private @Nullable Button save;
    private @Nullable Button cancel;
    /** With unsaved changes the first close only arms the discard; the second one closes. */
    private boolean discardArmed;
    /**
     * The latest snapshot; it stays null until a fetch succeeds, and while it is null rows are not
     * built and pushes are ignored.
     */
    private @Nullable ServerSettings view;
    /**
     * Set once the first fetch answers, even with null, so the screen shows "unavailable" instead
     * of "loading".
     */
    private boolean loaded;
    /**
     * True while a save request is in flight; save refuses to start another and updateStatus keeps
     * Save disabled.
     */
    private boolean saving;
    /**
     * True while a refresh fetch is in flight, so pushes that arrive meanwhile only set
     * refreshAgain.
     */
    private boolean refreshing;
    /** A push arrived while a snapshot was in flight; the snapshot is already stale. */
    private boolean refreshAgain;
    /**
     * The message drawn centred above the footer buttons, in statusColor.
     */
    private @NotNull Component status = Component.empty();
    private int statusColor = MUTED;
    /** Zero keeps the message until the status is set again. */
    private long statusUntil;
    /**
     * Index of the open tab; SectionTab.doLayout writes it so that init can reopen the same tab
     * after a resize.
     */
    private int selected;
    /**
     * The screen width the rows were last built for; repositionElements rebuilds them when the
     * width differs.
     */
    private int rowsWidth;

    /**
     * Registers for push events and marks the settings as open on the map; removed undoes both
     * when the screen goes away.
     */
    public ServerSettingsScreen(final @NotNull Screen parent, final @NotNull WebMap map) {
        super(Component.translatable("taerra.settings"));
        this.parent = parent;
        this.map = map;
        map.addListener(this);
        map.setSettingsOpen(true);
    }

    /** The translation when this build has one, the given fallback otherwise. */
    private static @NotNull Component text(final @NotNull String key, final @NotNull String fallback) {
        // Used for labels whose translation key is built from server data, such as a setting key
        // or a layer id, where a key may have no entry.
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(fallback);
    }

    /**
     * Null when the key has no translation, so callers leave the hint, unit or intro out entirely
     * instead of showing a raw key.
     */
    private static @Nullable Component optional(final @NotNull String key) {
        return Language.getInstance().has(key) ? Component.translatable(key) : null;
    }

    /** The colour a world's row uses for its dimension. */
    private static int environmentColor(final @Nullable String environment) {
        // A string switch throws on null, so a world with no environment is mapped to the empty
        // string and gets the grey default.
        return switch (environment == null ? "" : environment) {
            case "NORMAL" -> GREEN;
            case "NETHER" -> RED;
            case "THE_END" -> 0xFFA77BFF;
            default -> 0xFF58585A;
        };
    }

    /**
     * For example key "web.port" becomes "setting:web.port", the form used in draft, base and the
     * saved changes.
     */
    private static @NotNull String settingField(final @NotNull String key) {
        return "setting:" + key;
    }

    /**
     * For example id "minecraft:overworld" and part "name" give "world:minecraft:overworld:name";
     * label and problem split it at the last colon.
     */
    private static @NotNull String worldField(final @NotNull String id, final @NotNull String part) {
        return "world:" + id + ":" + part;
    }

    /**
     * A layer's private flag is stored under "layer:" plus the layer id.
     */
    private static @NotNull String layerField(final @NotNull String id) {
        return "layer:" + id;
    }

    /** A missing value and an explicit null count as the same. */
    private static boolean same(final @Nullable JsonElement a, final @Nullable JsonElement b) {
        // Gson elements compare structurally, so two separately parsed equal values match; mapping
        // null to JsonNull makes a field absent on one side equal to an explicit null on the
        // other.
        return Objects.equals(a == null ? JsonNull.INSTANCE : a, b == null ? JsonNull.INSTANCE : b);
    }

    /**
     * A missing or non-array order yields an empty list, so callers can always iterate the result.
     */
    private static @NotNull List<String> ids(final @Nullable JsonElement order) {
        final List<String> ids = new ArrayList<>();
        if (order != null && order.isJsonArray()) {
            order.getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
        }
        return ids;
    }

    /**
     * Turns display ids back into the JSON array stored under ORDER.
     */
    private static @NotNull JsonArray array(final @NotNull List<String> ids) {
        final JsonArray array = new JsonArray();
        ids.forEach(array::add);
        return array;
    }

    /** Compares only the relative order of the ids both lists contain. */
    private static boolean sameOrder(final @Nullable JsonElement a, final @Nullable JsonElement b) {
        // Ids present in only one list are dropped before comparing. For [A, B, C] against [B, A,
        // D] both filter to A and B, giving [A, B] and [B, A], so the order differs; [A, B, C]
        // against [A, D, B] gives [A, B] twice and counts as the same order.
        final List<String> first = ids(a);
        final List<String> second = ids(b);
        return first.stream().filter(second::contains).toList().equals(
                second.stream().filter(first::contains).toList());
    }

    /**
     * Only a JSON boolean true counts; a missing value, JSON null or the string "true" all read as
     * off.
     */
    private static boolean on(final @Nullable JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    /**
     * Missing and JSON null both read as the empty string, which editors show as their hint and
     * format shows as the default.
     */
    private static @NotNull String string(final @Nullable JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The name of whoever last changed the field, if the server knows it. */
    private static @Nullable String author(final @NotNull ServerSettings next, final @NotNull String field) {
        // The snapshot's authors map may be absent as a whole, and a field may have no entry in
        // it; both give null.
        final ServerSettings.Author author = next.authors() == null ? null : next.authors().get(field);
        return author == null ? null : author.name();
    }

    /**
     * Strips the dropped characters from the box, typed or pasted; only a clean value
     * is passed on.
     */
    private static void clean(final @NotNull EditBox box, final @NotNull Pattern drop, final @NotNull Consumer<String> then) {
        // Setting the cleaned text calls this responder again with the cleaned value, which then
        // matches and is passed to then. A paste of "ab$c" through NOT_NAME is first rewritten to
        // "abc" and only "abc" reaches the draft.
        box.setResponder(value -> {
            final String cleaned = drop.matcher(value).replaceAll("");
            if (cleaned.equals(value)) {
                then.accept(value);
            } else {
                box.setValue(cleaned);
            }
        });
    }

    /** Whether a number setting's value is missing, fractional or outside its bounds. */
    private static boolean outOfRange(final ServerSettings.@Nullable SettingInfo setting, final @Nullable JsonElement value) {
        // Only settings of kind "number" are checked; a missing setting info or any other kind is
        // never out of range.
        if (setting == null || !setting.kind().equals("number")) {
            return false;
        }
        // A missing, null or non-numeric value counts as out of range, so a cleared number box
        // that differs from base blocks Save.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return true;
        }
        // For example 2.5 fails the rint test; 40 with max 30 fails the upper bound. The bounds
        // are compared after intValue, so a fractional bound is cut toward zero.
        final double number = value.getAsDouble();
        return number != Math.rint(number)
                || (setting.min() != null && number < setting.min().intValue())
                || (setting.max() != null && number > setting.max().intValue());
    }

    /**
     * Matches "world:<id>:limit" fields only, whatever colons the id itself holds.
     */
    private static boolean isLimit(final @NotNull String field) {
        return field.startsWith("world:") && field.endsWith(":limit");
    }

    /**
     * Anything that is not an object with a listed shape string reads as "none", including a
     * missing value.
     */
    private static @NotNull String shapeOf(final @Nullable JsonElement value) {
        return value != null && value.isJsonObject()
                && value.getAsJsonObject().get("shape") instanceof JsonPrimitive shape
                && SHAPES.contains(shape.getAsString())
                ? shape.getAsString() : "none";
    }

    /**
     * Gives null for a missing, non-numeric or fractional bound: 10.0 reads as 10, 10.5 as null,
     * so badLimit treats the latter as an unset bound.
     */
    private static @Nullable Integer bound(final @Nullable JsonElement value, final @NotNull String key) {
        if (value == null || !value.isJsonObject()) {
            return null;
        }
        final JsonElement bound = value.getAsJsonObject().get(key);
        return bound != null && bound.isJsonPrimitive()
                && bound.getAsJsonPrimitive().isNumber()
                && bound.getAsDouble() == Math.rint(bound.getAsDouble())
                ? bound.getAsInt() : null;
    }

    /** A limit value; unset bounds stay {@code null}. */
    private static @NotNull JsonObject limit(final @NotNull String shape, final @Nullable Integer minX, final @Nullable Integer minZ,
                                             final @Nullable Integer maxX, final @Nullable Integer maxZ) {
        // A "none" limit carries only its shape and no bounds; other shapes always get all four
        // keys, with JSON null for each one that is unset.
        final JsonObject value = new JsonObject();
        value.addProperty("shape", shape);
        if (!shape.equals("none")) {
            final String[] keys = {"minX", "minZ", "maxX", "maxZ"};
            final Integer[] bounds = {minX, minZ, maxX, maxZ};
            for (int i = 0; i < keys.length; i++) {
                value.add(keys[i], bounds[i] == null ? JsonNull.INSTANCE : new JsonPrimitive(bounds[i]));
            }
        }
        return value;
    }

    /**
     * Whether a limit with a shape is unusable: a bound is missing or past
     * {@link #MAX_COORDINATE}, the box is inverted, or a round shape is too narrow.
     */
    private static boolean badLimit(final @Nullable JsonElement value) {
        // For example a circle from minX 0 to maxX 1 has width 1 and is unusable, while a
        // rectangle of the same width is allowed.
        final String shape = shapeOf(value);
        if (shape.equals("none")) {
            return false;
        }
        final Integer minX = bound(value, "minX");
        final Integer minZ = bound(value, "minZ");
        final Integer maxX = bound(value, "maxX");
        final Integer maxZ = bound(value, "maxZ");
        if (minX == null || minZ == null || maxX == null || maxZ == null) {
            return true;
        }
        // The largest absolute bound decides, so -30000001 on any axis marks the limit unusable.
        if (Math.max(Math.max(Math.abs(minX), Math.abs(minZ)),
                Math.max(Math.abs(maxX), Math.abs(maxZ))) > MAX_COORDINATE) {
            return true;
        }
        // Width and depth may be zero for a rectangle; a negative value means min and max were
        // swapped.
        final int width = maxX - minX;
        return width < 0 || maxZ - minZ < 0
                || (!shape.equals("rectangle") && width < 2);
    }

    /**
     * The area of {@code value} expressed with {@code shape}. An unset or invalid limit
     * starts from a box from -1000 to 1000 on both axes.
     */
    private static @NotNull JsonObject reshape(final @Nullable JsonElement value, final @NotNull String shape) {
        // Only a usable limit with a shape supplies its own bounds; otherwise the box from -1000
        // to 1000 on both axes is the starting area.
        final boolean known = !shapeOf(value).equals("none") && !badLimit(value);
        final int minX = known ? bound(value, "minX") : -1000;
        final int minZ = known ? bound(value, "minZ") : -1000;
        final int maxX = known ? bound(value, "maxX") : 1000;
        final int maxZ = known ? bound(value, "maxZ") : 1000;
        if (shape.equals("circle") || shape.equals("square")) {
            // Centred on the old area, with half its larger side as the radius.
            final int radius = Math.max(1, Math.round(Math.max(maxX - minX, maxZ - minZ) / 2f));
            // For example a rectangle from (0, 0) to (10, 3) turned into a square gets radius
            // round(10 / 2) = 5 and centre (5, floorDiv(3, 2) = 1), giving (0, -4) to (10, 6). The
            // default box gives radius 1000 around (0, 0).
            final int x = Math.floorDiv(minX + maxX, 2);
            final int z = Math.floorDiv(minZ + maxZ, 2);
            return limit(shape, x - radius, z - radius, x + radius, z + radius);
        }
        return limit(shape, minX, minZ, maxX, maxZ);
    }

    /**
     * A lone "-" or "1-2", which NOT_COORDINATE lets through, reads as null and so leaves the
     * limit with an unset bound.
     */
    private static @Nullable Integer coordinate(final @NotNull String text) {
        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Unset limits show the "unset" text, unusable ones only their shape name; usable ones show
     * their corners, or for round shapes the radius and centre.
     */
    private static @NotNull Component describeLimit(final @Nullable JsonElement value) {
        final String shape = shapeOf(value);
        if (shape.equals("none") || badLimit(value)) {
            return Component.translatable(shape.equals("none")
                    ? "taerra.settings.limit.unset" : "taerra.settings.limit." + shape);
        }
        final int minX = bound(value, "minX");
        final int minZ = bound(value, "minZ");
        final int maxX = bound(value, "maxX");
        final int maxZ = bound(value, "maxZ");
        return shape.equals("rectangle")
                ? Component.translatable("taerra.settings.limit.box", minX, minZ, maxX, maxZ)
                : Component.translatable("taerra.settings.limit.round",
                Component.translatable("taerra.settings.limit." + shape),
                (maxX - minX) / 2, Math.floorDiv(minX + maxX, 2), Math.floorDiv(minZ + maxZ, 2));
    }

    /**
     * Whole minutes since the given epoch millisecond, clamped at zero. For example 90 minutes ago
     * shows as 1 hour, and 3000 minutes as 2 days.
     */
    private static @NotNull Component since(final long at) {
        final long minutes = Math.max(0L, (System.currentTimeMillis() - at) / 60000L);
        if (minutes < 1L) {
            return Component.translatable("taerra.devices.now");
        }
        if (minutes < 60L) {
            return Component.translatable("taerra.devices.minutes", minutes);
        }
        return minutes < 1440L
                ? Component.translatable("taerra.devices.hours", minutes / 60L)
                : Component.translatable("taerra.devices.days", minutes / 1440L);
    }


    /**
     * Runs on first show and again on every resize, so tabs, bar and buttons are rebuilt each time
     * while the maps and flags persist.
     */
    @Override
    protected void init() {
        tabs.clear();
        for (final Section section : SECTIONS) {
            tabs.add(new SectionTab(section));
        }
        bar = MenuTabBar.builder(tabManager, width).addTabs(tabs.toArray(Tab[]::new)).build();
        addRenderableWidget(bar);

        // Cancel and Save, each 120 wide with 8 pixels between them, centred in the footer;
        // extractEditors keeps the heads clear of this 248 pixel group.
        final LinearLayout footer = layout.addToFooter(LinearLayout.horizontal().spacing(8));
        cancel = footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose()).width(120).build());
        // Re-applies the Discard caption if the discard was armed before the re-init.
        updateCancel();
        save = footer.addChild(Button.builder(Component.translatable("taerra.settings.save"), b -> save())
                .width(120).build());
        layout.visitWidgets(this::addRenderableWidget);

        // Reopens the tab that was selected before the screen was re-initialised.
        bar.selectTab(selected, false);
        repositionElements();
        // After the first load the maps already hold the data, so a re-init only rebuilds rows;
        // otherwise the first fetch is started and opened fills them when it answers.
        if (loaded) {
            refill();
        } else {
            map.settings(this::opened);
        }
        updateStatus();
    }

    /**
     * The tab bar height decides the header height, and the tabs' area is what remains between the
     * header and the 52 pixel footer.
     */
    @Override
    protected void repositionElements() {
        if (bar == null) {
            return;
        }
        bar.arrangeElements(width);
        fitTabs();
        final int top = bar.getRectangle().bottom();
        layout.setHeaderHeight(top);
        layout.setFooterHeight(52);
        layout.arrangeElements();
        tabManager.setTabArea(new ScreenRectangle(0, top, width, height - layout.getFooterHeight() - top));
        // Wrapped texts and the label gutter follow the width.
        if (loaded && rowsWidth != width) {
            refill();
        }
    }

    /**
     * Spreads the tabs evenly over a centred bar of at least their captions' width,
     * up to 400 pixels less the margins. Captions wider than the window leave the
     * bar's own layout in place.
     */
    private void fitTabs() {
        // With a window 854 wide and captions plus padding totalling 300, total is min(826,
        // max(372, 300)) = 372, each of the six tabs gets (372 - 300) / 6 = 12 more pixels, and
        // the bar starts at x = (854 - 372) / 2 = 241.
        final List<TabButton> buttons = bar.children().stream().map(TabButton.class::cast).toList();
        final int[] widths = buttons.stream().mapToInt(b -> font.width(b.getMessage()) + TAB_PADDING).toArray();
        final int natural = Arrays.stream(widths).sum();
        final int total = Math.min(width - 28, Math.max(Math.min(400, width) - 28, natural));
        // Only happens when width - 28 is below the captions' width, so the bar's own arrangement
        // stays.
        if (natural > total) {
            return;
        }
        final int extra = (total - natural) / buttons.size();
        int x = (width - total) / 2;
        for (int i = 0; i < buttons.size(); i++) {
            final TabButton button = buttons.get(i);
            button.setWidth(widths[i] + extra);
            button.setX(x);
            x += button.getWidth();
        }
    }

    /**
     * Used by every row for wrap widths and control sizes, and by the list as its row width.
     */
    private int rowWidth() {
        return Math.min(ROW_WIDTH, width - 24);
    }

    @Override
    public void onClose() {
        // With unsaved changes the first close only turns Cancel into Discard.
        if (!discardArmed && !changes().isEmpty()) {
            discardArmed = true;
            updateCancel();
            return;
        }
        // A second close, or a close with nothing unsaved, returns to the parent screen.
        minecraft.setScreenAndShow(parent);
    }

    /**
     * Called on every edit and on save, so after further edits the next close arms the discard
     * again.
     */
    private void disarm() {
        discardArmed = false;
        updateCancel();
    }

    /**
     * The button may not exist yet when the flag changes before init.
     */
    private void updateCancel() {
        if (cancel != null) {
            cancel.setMessage(discardArmed
                    ? Component.translatable("taerra.settings.discard").withStyle(ChatFormatting.RED)
                    : CommonComponents.GUI_CANCEL);
        }
    }

    /**
     * Undoes the constructor's registration, so the map stops sending pushes to a screen that is
     * no longer shown.
     */
    @Override
    public void removed() {
        map.setSettingsOpen(false);
        map.removeListener(this);
        super.removed();
    }

    /**
     * Before the first snapshot, view is null and pushes are ignored; the initial fetch already
     * brings a current revision.
     */
    @Override
    public void settingsChanged(final long revision) {
        if (view != null && revision > view.revision()) {
            refresh();
        }
    }

    /**
     * The copy keeps the footer unaffected by later changes to the caller's list.
     */
    @Override
    public void settingsEditors(final @NotNull List<ServerSettings.Editor> editors) {
        this.editors = List.copyOf(editors);
    }

    /**
     * Besides drawing, this expires a timed status once its moment has passed and lets
     * updateStatus show the counts or conflicts again.
     */
    @Override
    public void extractRenderState(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (statusUntil > 0L && System.currentTimeMillis() > statusUntil) {
            statusUntil = 0L;
            status = Component.empty();
            updateStatus();
        }
        // With no snapshot nothing else fills the tabs, so loading or unavailable is drawn in the
        // middle.
        if (!loaded || view == null) {
            graphics.centeredText(font,
                    Component.translatable(loaded ? "taerra.settings.unavailable" : "taerra.settings.loading"),
                    width / 2, height / 2 - 4, MUTED);
        }
        // The status sits 4 pixels into the footer and the heads 25 pixels in, below it.
        final int footerTop = height - layout.getFooterHeight();
        graphics.centeredText(font, status, width / 2, footerTop + 4, statusColor);
        extractEditors(graphics, mouseX, mouseY, footerTop);
    }

    /**
     * The heads of everyone editing the settings, in the footer's left half. This
     * player's own in-game session is skipped.
     */
    private void extractEditors(final @NotNull GuiGraphicsExtractor graphics, final int mouseX,
                                final int mouseY, final int footerTop) {
        // The account may be missing, in which case no editor is skipped or shown as "you".
        final Account account = map.account();
        final @Nullable String me = account == null ? null : account.uuid();
        int x = 8;
        final int y = footerTop + 25;
        for (final ServerSettings.Editor editor : editors) {
            // Only this player's in-game session is hidden; the same player in a browser is still
            // shown, labelled as "you".
            if (editor.uuid().equals(me) && editor.client().equals("mod")) {
                continue;
            }
            final @Nullable PlayerInfo info = PlayerInfos.find(editor.uuid());
            final @NotNull Component name = editor.uuid().equals(me)
                    ? Component.translatable("taerra.settings.you") : Component.literal(editor.name());
            final int pip = 12;
            // A head is 12 pixels plus 4 of gap, the name, and 6 of padding. Heads stop before
            // they reach width / 2 - 130, which keeps them 6 pixels left of the 248 pixel button
            // group centred in the footer.
            final int width = pip + 4 + font.width(name) + 6;
            if (x + width > this.width / 2 - 130) {
                break;
            }
            // A one-pixel frame around the head: ACCENT for in-game editors, GREEN for browser
            // editors.
            graphics.fill(x - 1, y - 1, x + pip + 1, y + pip + 1,
                    editor.client().equals("mod") ? ACCENT : GREEN);
            PlayerFaceExtractor.extractRenderState(graphics,
                    info != null ? info.getSkin() : DefaultPlayerSkin.getDefaultSkin(), x, y, pip);
            graphics.text(font, name, x + pip + 4, y + 2, -1, true);
            if (mouseX >= x && mouseX < x + width && mouseY >= y - 1 && mouseY < y + pip + 1) {
                graphics.setTooltipForNextFrame(font, Component.translatable("taerra.settings.editing",
                        name, Component.translatable(editor.client().equals("mod")
                                ? "taerra.settings.in_game" : "taerra.settings.in_browser")), mouseX, mouseY);
            }
            x += width + 6;
        }
    }

    /**
     * Answers the first fetch. A null answer leaves view unset, so the screen shows unavailable.
     */
    private void opened(final @Nullable ServerSettings next) {
        loaded = true;
        if (next == null) {
            return;
        }
        accept(next);
        base.clear();
        draft.clear();
        conflicts.clear();
        // base keeps the server's elements, and draft gets deep copies so that edits never change
        // base.
        next.values().entrySet().forEach(entry -> base.put(entry.getKey(), entry.getValue()));
        base.forEach((field, value) -> draft.put(field, value.deepCopy()));
        display.clear();
        // display is emptied first, so the worlds in the saved order come first and every other
        // known world follows.
        arrange(ids(draft.get(ORDER)));
        refill();
        updateStatus();
    }

    /**
     * Stores the snapshot and takes its editor list; rebase calls it before arrange so that newly
     * added worlds are known.
     */
    private void accept(final @NotNull ServerSettings next) {
        view = next;
        editors = next.editors() == null ? List.of() : List.copyOf(next.editors());
    }

    /**
     * At most one fetch runs at a time. A push during a fetch is remembered, and one more fetch
     * starts when the current one answers, since that answer may predate the push.
     */
    private void refresh() {
        if (refreshing) {
            refreshAgain = true;
            return;
        }
        refreshing = true;
        map.settings(next -> {
            refreshing = false;
            // A failed fetch is dropped; the next push starts another.
            if (next != null && view != null) {
                rebase(next);
            }
            if (refreshAgain) {
                refreshAgain = false;
                refresh();
            }
        });
    }

    /**
     * Moves the draft onto a newer revision. Untouched fields take the new value and
     * flash when it changed; a field edited here and changed differently there becomes
     * a conflict.
     */
    private void rebase(final @NotNull ServerSettings next) {
        // now holds the new revision's values, compared with the old base and the draft below
        // before base is replaced.
        final Map<String, JsonElement> now = new LinkedHashMap<>();
        next.values().entrySet().forEach(entry -> now.put(entry.getKey(), entry.getValue()));
        // Every field known to either revision or the draft is visited once.
        final Set<String> fields = new LinkedHashSet<>(base.keySet());
        fields.addAll(now.keySet());
        fields.addAll(draft.keySet());
        final Set<String> changed = new LinkedHashSet<>();
        for (final String field : fields) {
            // A field the new revision no longer has is dropped from the draft and its conflict is
            // cleared.
            if (!now.containsKey(field)) {
                draft.remove(field);
                conflicts.remove(field);
                continue;
            }
            // The order is merged after the loop by relative order, not by plain equality.
            if (field.equals(ORDER)) {
                continue;
            }
            final JsonElement mine = draft.get(field);
            // A field counts as edited here only when the draft holds a value different from base.
            final boolean touched = draft.containsKey(field) && !same(mine, base.get(field));
            if (!touched) {
                // New fields that base did not have are taken without a flash; known fields flash
                // when the other side changed them.
                if (base.containsKey(field) && !same(mine, now.get(field))) {
                    changed.add(field);
                }
                draft.put(field, now.get(field).deepCopy());
                conflicts.remove(field);
            } else if (same(mine, now.get(field))) {
                conflicts.remove(field);
            } else if (!same(base.get(field), now.get(field))) {
                conflicts.put(field, new Conflict(now.get(field).deepCopy(), author(next, field)));
            }
        }
        // view must be the new snapshot before arrange, which reads its world list.
        accept(next);
        // The order only conflicts when both sides changed its relative order.
        if (same(draft.get(ORDER), base.get(ORDER))) {
            if (!sameOrder(draft.get(ORDER), now.get(ORDER))) {
                changed.add(ORDER);
            }
            draft.put(ORDER, now.get(ORDER).deepCopy());
            conflicts.remove(ORDER);
        } else if (same(draft.get(ORDER), now.get(ORDER))) {
            conflicts.remove(ORDER);
        } else if (!sameOrder(base.get(ORDER), now.get(ORDER))) {
            conflicts.put(ORDER, new Conflict(now.get(ORDER).deepCopy(), author(next, ORDER)));
        }
        // The set of worlds may have changed too.
        arrange(ids(draft.get(ORDER)));
        // The draft's order is rebuilt from display and the drafted enabled flags, which may just
        // have changed.
        fixOrder();
        // base is replaced only after every comparison above has used the old revision.
        base.clear();
        base.putAll(now);
        // Every changed field gets the same deadline, so their rows fade together.
        final long until = System.currentTimeMillis() + FLASH_MILLIS;
        changed.forEach(field -> flashing.put(field, until));
        refill();
        if (!changed.isEmpty()) {
            final Set<String> names = new LinkedHashSet<>();
            changed.forEach(field -> {
                final @Nullable String name = author(next, field);
                if (name != null) {
                    names.add(name);
                }
            });
            // One known author is named; several authors, or none known, show as "someone".
            final @NotNull Component who = names.size() == 1
                    ? Component.literal(names.iterator().next())
                    : Component.translatable("taerra.settings.someone");
            timedStatus(Component.translatable(
                    changed.size() == 1 ? "taerra.settings.live_changed.one" : "taerra.settings.live_changed.other",
                    who, changed.size()), ACCENT);
        }
        updateStatus();
    }

    /**
     * Rebuilds the display list: the slots of worlds named in {@code order} are filled
     * in that order, other known worlds keep their place, and worlds not shown yet go
     * to the end.
     */
    private void arrange(final @NotNull List<String> order) {
        // For example with display [A, B, C, D], order [C, A] and known worlds A to E, the wanted
        // slots of A and C are filled with C then A, giving [C, B, A, D], and the unseen world E
        // is appended: [C, B, A, D, E].
        if (view == null) {
            return;
        }
        final Set<String> known = new LinkedHashSet<>();
        view.worlds().forEach(world -> known.add(world.id()));
        // Ids in the order that the snapshot does not list are ignored.
        final List<String> wanted = order.stream().filter(known::contains).toList();
        final List<String> queue = new ArrayList<>(wanted);
        final LinkedHashSet<String> next = new LinkedHashSet<>();
        for (final String id : display) {
            // Ids of worlds that no longer exist drop out here.
            if (known.contains(id)) {
                next.add(wanted.contains(id) ? queue.removeFirst() : id);
            }
        }
        next.addAll(queue);
        next.addAll(known);
        display.clear();
        display.addAll(next);
    }

    /** The draft's order lists the enabled worlds in display order. */
    private void fixOrder() {
        // Disabled worlds keep their place in display but are left out of the saved order, so
        // enabling one inserts it where it stands in the list.
        draft.put(ORDER, array(display.stream()
                .filter(id -> on(draft.get(worldField(id, "enabled")))).toList()));
    }

    /**
     * Every edit passes through here: the draft takes the value, a pending conflict on it counts
     * as resolved with this value, and the discard is disarmed.
     */
    private void set(final @NotNull String field, final @NotNull JsonElement value) {
        draft.put(field, value);
        conflicts.remove(field);
        disarm();
        updateStatus();
    }

    /**
     * Rebuilds all tabs, not only the visible one, so a tab opened later already shows current
     * rows and conflicts.
     */
    private void refill() {
        rowsWidth = width;
        // Rebuilding replaces every row and its widgets. Remember the field the focus
        // sat in and move focus and cursor into the new box for it.
        @Nullable GuiEventListener focus = focusedLeaf();
        @Nullable String field = null;
        int cursor = 0;
        // Only a text box has a cursor worth keeping; the loop finds the field key the box was
        // registered under.
        if (focus instanceof EditBox box) {
            for (final Map.Entry<String, EditBox> entry : boxes.entrySet()) {
                if (entry.getValue() == box) {
                    field = entry.getKey();
                    cursor = box.getCursorPosition();
                }
            }
        }
        // Row constructors register their new boxes in this map while the tabs fill.
        boxes.clear();
        for (final SectionTab tab : tabs) {
            tab.list.fill(tab.section);
        }
        // A field whose row is gone after the rebuild, such as the limit of a world just disabled,
        // leaves the focus where it was.
        @Nullable EditBox keep = field == null ? null : boxes.get(field);
        if (keep == null) {
            return;
        }
        for (final SectionTab tab : tabs) {
            for (final Row row : tab.list.children()) {
                if (row.children().contains(keep)) {
                    // Focus is set down the chain from screen to list to row to box, so keyboard
                    // input reaches the new box.
                    setFocused(tab.list); tab.list.setFocused(row); row.setFocused(keep);
                    // The cursor is clamped in case the value is shorter now, and the highlight is
                    // set to the cursor so nothing appears selected.
                    keep.setCursorPosition(Math.min(cursor, keep.getValue().length()));
                    keep.setHighlightPos(keep.getCursorPosition());
                }
            }
        }
    }

    /** The leaf the focus rests on: rows and sections are containers too. */
    private @Nullable GuiEventListener focusedLeaf() {
        // Descends through containers that have a focused child; a container with none is returned
        // itself.
        GuiEventListener focus = getFocused();
        while (focus instanceof ContainerEventHandler container && container.getFocused() != null) {
            focus = container.getFocused();
        }
        return focus;
    }

    /**
     * Null without a snapshot or when the snapshot lists no setting with this key; fill and
     * SettingRow skip such keys.
     */
    private ServerSettings.@Nullable SettingInfo setting(final @NotNull String key) {
        return view == null ? null : view.settings().stream()
                .filter(setting -> setting.key().equals(key)).findFirst().orElse(null);
    }

    /**
     * Null without a snapshot or for an id the snapshot does not list.
     */
    private ServerSettings.@Nullable WorldInfo world(final @NotNull String id) {
        return view == null ? null : view.worlds().stream()
                .filter(world -> world.id().equals(id)).findFirst().orElse(null);
    }

    /** The drafted name of a world, else its default name, else its id. */
    private @NotNull String worldName(final @NotNull String id) {
        // A blank drafted name falls back to the default name, so clearing the name box shows the
        // default in labels and rows.
        final @NotNull String name = string(draft.get(worldField(id, "name")));
        final ServerSettings.@Nullable WorldInfo world = world(id);
        return !name.isBlank() ? name : world == null ? id : world.defaultName();
    }

    /** A field's name, translated where this build has a translation. */
    private @NotNull Component label(final @NotNull String field) {
        // Names fields in conflict rows, the range message and the invalid message after a refused
        // save.
        if (field.equals(ORDER)) {
            return Component.translatable("taerra.settings.order");
        }
        if (field.startsWith("world:")) {
            // World ids may contain ':', so the part is split off at the last one.
            final @NotNull String id = field.substring("world:".length(), field.lastIndexOf(':'));
            return Component.literal(worldName(id) + ": ")
                    .append(Component.translatable("taerra.settings.world." + field.substring(field.lastIndexOf(':') + 1)));
        }
        if (field.startsWith("layer:")) {
            // The layer's own label from the snapshot is the fallback when no translation exists,
            // and the id when the layer is unknown.
            final @NotNull String id = field.substring("layer:".length());
            final @NotNull String label = view == null ? id : view.layers().stream()
                    .filter(layer -> layer.id().equals(id))
                    .map(ServerSettings.LayerInfo::label).findFirst().orElse(id);
            return text("taerra.layer." + id, label);
        }
        // A field without a known prefix is used as the key itself.
        final @NotNull String key = field.startsWith("setting:") ? field.substring("setting:".length()) : field;
        return text("taerra.settings." + key, key);
    }

    /** A value as the user reads it. */
    private @NotNull Component format(final @NotNull String field, final @Nullable JsonElement value) {
        // The order reads as world names joined by arrows, each resolved through the draft's
        // names.
        if (field.equals(ORDER)) {
            return Component.literal(String.join(" → ", ids(value).stream().map(this::worldName).toList()));
        }
        if (isLimit(field)) {
            return describeLimit(value);
        }
        // An empty string and a missing value both read as the default, matching how the editors
        // store a cleared box.
        if (value == null || value.isJsonNull() || string(value).isEmpty()) {
            return Component.translatable("taerra.settings.default");
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return Component.translatable(value.getAsBoolean() ? "taerra.settings.on" : "taerra.settings.off");
        }
        // Strings are quoted and numbers shown plainly.
        return Component.literal(value.getAsJsonPrimitive().isNumber() ? value.getAsString() : "“" + value.getAsString() + "”");
    }

    /** Who changed a field and how long ago. */
    private @Nullable Component changedBy(final @NotNull String field) {
        // Null without a snapshot, without an authors map, without an entry for the field, or
        // without a name on it.
        final ServerSettings.Author author = view == null || view.authors() == null
                ? null : view.authors().get(field);
        return author == null || author.name() == null ? null
                : Component.translatable("taerra.settings.changed_by", author.name(), since(author.at()));
    }

    /**
     * Rebuilt from the draft on every call, so it always reflects the current edits; the order is
     * kept as soon as it differs from base in any way.
     */
    private @NotNull JsonObject changes() {
        final @NotNull JsonObject changes = new JsonObject();
        draft.forEach((field, value) -> {
            if (field.equals(ORDER)) {
                if (!same(value, base.get(ORDER))) {
                    changes.add(ORDER, value);
                }
                return;
            }
            if (same(value, base.get(field))) {
                return;
            }
            // Settings that are not editable are never sent.
            final ServerSettings.@Nullable SettingInfo setting = field.startsWith("setting:")
                    ? setting(field.substring("setting:".length())) : null;
            // Only setting fields are checked; world, layer and order fields are included whenever
            // they differ.
            if (setting == null || setting.editable()) {
                changes.add(field, value);
            }
        });
        return changes;
    }

    /** The first reason the changes cannot be saved. */
    private @Nullable Component problem(final @NotNull JsonObject changes) {
        // Range problems are reported before limit problems, in the order the fields appear in the
        // changes.
        for (final String field : changes.keySet()) {
            final ServerSettings.@Nullable SettingInfo setting = field.startsWith("setting:")
                    ? setting(field.substring("setting:".length())) : null;
            if (setting != null && outOfRange(setting, changes.get(field))) {
                return Component.translatable("taerra.settings.range", label(field),
                        String.valueOf(setting.min()), String.valueOf(setting.max()));
            }
        }
        // Each changed limit is checked, and after that the number of changed limits.
        final List<String> limits = changes.keySet().stream().filter(ServerSettingsScreen::isLimit).toList();
        for (final String field : limits) {
            if (badLimit(changes.get(field))) {
                return Component.translatable("taerra.settings.limit_invalid",
                        worldName(field.substring("world:".length(), field.lastIndexOf(':'))));
            }
        }
        // Only one limit may change per save.
        return limits.size() > 1 ? Component.translatable("taerra.settings.limit_one") : null;
    }

    /**
     * Shows conflicts, the first problem or the change count, and enables Save only
     * for changes without conflicts or problems.
     */
    private void updateStatus() {
        // Called after every edit, rebase and save state change, so the Save button and the status
        // line always match the draft.
        final @NotNull JsonObject pending = changes();
        // An order that only gained or lost worlds is still sent but not counted. Enabling a world
        // changes its enabled flag and the order; the count is 1, not 2.
        final int count = pending.size() - (pending.has(ORDER) && sameOrder(pending.get(ORDER), base.get(ORDER)) ? 1 : 0);
        final @Nullable Component problem = problem(pending);
        if (save != null) {
            // A save in flight keeps the button disabled until its answer arrives.
            save.active = count > 0 && conflicts.isEmpty() && problem == null && !saving;
        }
        if (!conflicts.isEmpty()) {
            setStatus(Component.translatable(
                    conflicts.size() == 1 ? "taerra.settings.conflicts.one" : "taerra.settings.conflicts.other",
                    conflicts.size()), GOLD);
        } else if (problem != null) {
            setStatus(problem, GOLD);
        } else if (count > 0) {
            setStatus(Component.translatable(
                    count == 1 ? "taerra.settings.unsaved.one" : "taerra.settings.unsaved.other", count), GOLD);
        } else if (statusUntil == 0L && statusColor != RED) {
            setStatus(Component.empty(), MUTED);
        }
    }

    /**
     * A plain status stays until something sets another one.
     */
    private void setStatus(final @NotNull Component status, final int color) {
        this.status = status;
        statusColor = color;
        statusUntil = 0L;
    }

    /**
     * extractRenderState clears this message once the deadline passes.
     */
    private void timedStatus(final @NotNull Component status, final int color) {
        this.status = status;
        statusColor = color;
        statusUntil = System.currentTimeMillis() + STATUS_MILLIS;
    }

    /** Sends the changes against the base revision and rebases on the answer. */
    private void save() {
        // The same checks as the Save button's state, repeated because the draft can change
        // between the click and this call.
        final @NotNull JsonObject changes = changes();
        if (changes.isEmpty() || saving || !conflicts.isEmpty()
                || problem(changes) != null || view == null) {
            return;
        }
        disarm();
        final @NotNull JsonObject body = new JsonObject();
        // The server receives the revision the changes were made against, so it can tell whether
        // they are based on its current state.
        body.addProperty("base", view.revision());
        body.add("changes", changes);
        saving = true;
        updateStatus();
        // Whatever the answer, saving is cleared first so that updateStatus enables the button
        // again where the draft allows it.
        map.saveSettings(body, (status, response) -> {
            saving = false;
            @Nullable ServerSettings next = null;
            // Both the accepted answer and the conflict answer carry a snapshot; a body that fails
            // to parse leaves next null and ends in the failed message.
            if ((status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CONFLICT) && response != null) {
                try {
                    next = GSON.fromJson(response, ServerSettings.class);
                } catch (final RuntimeException ignored) {
                    next = null;
                }
            }
            if (status == HttpURLConnection.HTTP_OK && next != null) {
                // Writing the sent values into base first makes those fields untouched, so rebase
                // adopts the server's values for them without conflicts; any value stored
                // differently from what was sent flashes.
                changes.entrySet().forEach(entry -> base.put(entry.getKey(), entry.getValue()));
                rebase(next);
                timedStatus(Component.translatable(
                        changes.keySet().stream().anyMatch(ServerSettingsScreen::isLimit)
                                ? "taerra.settings.saved_limit" : "taerra.settings.saved"), GREEN);
                updateStatus();
                return;
            } else if (status == HttpURLConnection.HTTP_CONFLICT && next != null) {
                // The server's newer revision is merged like a push: local edits stay, clashing
                // fields become conflicts, and the user can save again.
                rebase(next);
                // response is known to be non-null here, since next could only be parsed from it.
                if (JsonParser.parseString(response).getAsJsonObject().has("busy")) {
                    setStatus(Component.translatable("taerra.settings.limit_busy"), RED);
                }
                return;
            } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                // The answer may name the refused field.
                @Nullable String invalid = null;
                // A missing or unreadable answer leaves invalid null, and the message then names
                // the empty field.
                try {
                    invalid = JsonParser.parseString(Objects.requireNonNullElse(response, "{}"))
                            .getAsJsonObject().get("invalid").getAsString();
                } catch (final RuntimeException ignored) {
                }
                setStatus(Component.translatable("taerra.settings.invalid", label(
                        Objects.requireNonNullElse(invalid, ""))), RED);
            } else {
                // 401 and 403 read as denied; every other status reads as failed.
                setStatus(Component.translatable(status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN
                        ? "taerra.settings.denied" : "taerra.settings.failed"), RED);
            }
            // A refused or failed save keeps the draft, so the button is enabled for another
            // attempt.
            if (save != null) {
                save.active = true;
            }
        });
    }

    /**
     * A world's limit: the shape and, for a shape, the centre and radius or the two
     * corners of the box.
     */
    private final class LimitRow extends Row {
        /**
         * The world whose limit this row edits; its id builds the field and its name heads the
         * row.
         */
        private final ServerSettings.@NotNull WorldInfo world;
        private final @NotNull String field;
        private final @NotNull CycleButton<String> shape;
        /**
         * One box per coordinate, in the order of keys; empty for a world without a shape.
         */
        private final @NotNull List<EditBox> inputs = new ArrayList<>();
        /**
         * The short marks drawn to the left of each box, parallel to inputs.
         */
        private final @NotNull List<String> labels = new ArrayList<>();

        /**
         * The row is rebuilt by refill after structural edits, so the constructor always reads the
         * current draft.
         */
        private LimitRow(final ServerSettings.@NotNull WorldInfo world) {
            this.world = world;
            field = worldField(world.id(), "limit");
            final @Nullable JsonElement value = draft.get(field);
            final @NotNull String current = shapeOf(value);
            final @NotNull Font font = Minecraft.getInstance().font;
            // Choosing a shape rewrites the limit through reshape, keeping the current area, and
            // rebuilds the rows so the right boxes appear.
            shape = CycleButton.builder(name -> Component.translatable("taerra.settings.limit." + name), current)
                    .withValues(SHAPES).displayOnlyValue()
                    .create(0, 0, 100, 20, Component.translatable("taerra.settings.limit"), (b, chosen) -> {
                        set(field, reshape(draft.get(field), chosen));
                        refill();
                    });
            // A world without a shape needs no coordinate boxes, and the row stays at its short
            // height.
            if (current.equals("none")) {
                return;
            }
            // Circles and squares are edited as centre and radius, rectangles as corners.
            final boolean round = !current.equals("rectangle");
            final Integer minX = bound(value, "minX");
            final Integer minZ = bound(value, "minZ");
            final Integer maxX = bound(value, "maxX");
            final Integer maxZ = bound(value, "maxZ");
            final @NotNull List<String> keys = round
                    ? List.of("x", "z", "radius") : List.of("from_x", "from_z", "to_x", "to_z");
            // Round shapes show centre and radius. For minX -50 and maxX 50 the centre is 0 and
            // the radius 50; a missing bound leaves the dependent boxes empty.
            final @Nullable Integer[] numbers = round
                    ? new Integer[] { minX != null && maxX != null ? Math.floorDiv(minX + maxX, 2) : null,
                    minZ != null && maxZ != null ? Math.floorDiv(minZ + maxZ, 2) : null,
                    minX != null && maxX != null ? (maxX - minX) / 2 : null }
                    : new Integer[] { minX, minZ, maxX, maxZ };
            final @NotNull List<String> marks = round
                    ? List.of("X", "Z", "R") : List.of("X", "Z", "→ X", "Z");
            final int labels = marks.stream().mapToInt(mark -> font.width(mark) + 4).sum();
            // The boxes share the row's width after the marks and 10 pixel gaps, each kept between
            // 36 and 64 pixels.
            final int width = Math.clamp((rowWidth() - 8 - labels - 10 * (keys.size() - 1)) / keys.size(), 36, 64);
            for (int i = 0; i < keys.size(); i++) {
                final @NotNull Component name = Component.translatable("taerra.settings.limit." + keys.get(i));
                final @NotNull EditBox box = new EditBox(font, width, 18, name);
                // Nine characters bound the typed value: 999999999 fits in an int, and even with
                // the radius added or subtracted the result stays within int.
                box.setMaxLength(9);
                box.setValue(numbers[i] == null ? "" : String.valueOf(numbers[i]));
                box.setTooltip(Tooltip.create(name));
                // Keys such as "world:<id>:limit:x", so refill can put the focus back into the
                // same coordinate box.
                boxes.put(field + ":" + keys.get(i), box);
                inputs.add(box);
                this.labels.add(marks.get(i));
            }
            // Any box change rebuilds the whole limit from all boxes, not only the edited
            // coordinate.
            inputs.forEach(box -> clean(box, NOT_COORDINATE, text -> update(current, round)));
            paint();
        }

        /**
         * Round: centre (10, 20) with radius 5 becomes minX 5, minZ 15, maxX 15, maxZ 25.
         * Rectangle: from_x 10 and to_x -5 become minX -5 and maxX 10, so corners can be typed in
         * either order. Any empty or unreadable box leaves the bounds that depend on it unset.
         */
        private void update(final @NotNull String current, final boolean round) {
            final @Nullable Integer[] n = inputs.stream()
                    .map(box -> coordinate(box.getValue())).toArray(Integer[]::new);
            set(field, round ? limit(current,
                    n[0] != null && n[2] != null ? n[0] - n[2] : null,
                    n[1] != null && n[2] != null ? n[1] - n[2] : null,
                    n[0] != null && n[2] != null ? n[0] + n[2] : null,
                    n[1] != null && n[2] != null ? n[1] + n[2] : null)
                    : limit(current,
                    n[0] != null && n[2] != null ? Math.min(n[0], n[2]) : null,
                    n[1] != null && n[3] != null ? Math.min(n[1], n[3]) : null,
                    n[0] != null && n[2] != null ? Math.max(n[0], n[2]) : null,
                    n[1] != null && n[3] != null ? Math.max(n[1], n[3]) : null));
            paint();
        }

        /**
         * True while the drafted limit differs from the fetched one.
         */
        private boolean changed() {
            return !same(draft.get(field), base.get(field));
        }

        /**
         * An unusable limit that was only fetched stays in the normal colour; the red marks edits
         * made here.
         */
        private void paint() {
            // Only a changed, unusable limit is marked red.
            final boolean bad = changed() && badLimit(draft.get(field));
            inputs.forEach(box -> box.setTextColor(bad ? RED : TEXT));
        }

        private @NotNull List<AbstractWidget> widgets() {
            final @NotNull List<AbstractWidget> widgets = new ArrayList<>();
            widgets.add(shape);
            widgets.addAll(inputs);
            return widgets;
        }

        /**
         * 30 pixels hold the name and id; 54 add the line of coordinate boxes.
         */
        @Override
        int height() {
            // A world without a shape has no coordinate boxes under its name.
            return inputs.isEmpty() ? 30 : 54;
        }

        @Override
        @NotNull List<String> fields() {
            return List.of(field);
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            return widgets();
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return widgets();
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX,
                                   final int mouseY, final boolean hovered, final float partialTick) {
            slab(graphics, 0, hovered, mouseX, mouseY);

            final Font font = Minecraft.getInstance().font;
            final int left = getContentX() + 4;
            // The name may use the row's width left of the shape button, with 8 pixels to spare.
            final int room = getContentRight() - 6 - shape.getWidth() - 8 - left;
            final @NotNull String name = worldName(world.id());
            // A name wider than the room is cut to fit together with a trailing ellipsis.
            graphics.text(font, font.width(name) <= room ? name
                            : font.plainSubstrByWidth(name, room - font.width("…")) + "…", left, getY() + 6, -1, true);
            graphics.text(font, world.id(), left, getY() + 17, MUTED, false);

            // Widgets are positioned on each draw, since the list decides where the row is.
            shape.setPosition(getContentRight() - 6 - shape.getWidth(), getY() + 5);
            shape.extractRenderState(graphics, mouseX, mouseY, partialTick);

            // Each box follows its mark, and the next mark starts 10 pixels after the box.
            int x = left;
            for (int i = 0; i < inputs.size(); i++) {
                final @NotNull String label = labels.get(i);
                graphics.text(font, label, x, getY() + 36, MUTED, false);
                x += font.width(label) + 4;
                final @NotNull EditBox box = inputs.get(i);
                box.setPosition(x, getY() + 31);
                box.extractRenderState(graphics, mouseX, mouseY, partialTick);
                x += box.getWidth() + 10;
            }
        }
    }

    /** A world's name, visibility, privacy and place in the order. */
    private final class WorldRow extends Row {
        /**
         * The world this row edits; its environment picks the strip colour.
         */
        private final ServerSettings.@NotNull WorldInfo world;
        /**
         * Place in display, counting disabled worlds; the arrows move the world by this index.
         */
        private final int index;
        /**
         * Place among enabled worlds, counted from 1; 0 marks a world not on the map.
         */
        private final int rank;
        private final @NotNull EditBox name;
        private final @NotNull CycleButton<Boolean> enabled;
        private final @NotNull CycleButton<Boolean> restricted;
        private final @NotNull Button up;
        private final @NotNull Button down;

        /**
         * count is the length of display, used to disable the down arrow on the last row.
         */
        private WorldRow(final ServerSettings.@NotNull WorldInfo world, final int index, final int count, final int rank) {
            this.world = world;
            this.index = index;
            this.rank = rank;
            final @NotNull Font font = Minecraft.getInstance().font;

            final @NotNull String nameField = worldField(world.id(), "name");
            // The name box takes what the right-hand controls leave, between 60 and 130 pixels; at
            // the full row width of 380 it gets min(166, 130) = 130.
            name = new EditBox(font, Math.clamp(rowWidth() - 214, 60, 130), 18,
                    Component.translatable("taerra.settings.world_name", world.defaultName()));
            name.setMaxLength(32);
            name.setValue(string(draft.get(nameField)));
            name.setHint(Component.literal(world.defaultName()).withStyle(ChatFormatting.DARK_GRAY));
            // A name box that is cleared stores an empty string, not null, which worldName and
            // format treat as the default name.
            clean(name, NOT_NAME, text -> set(nameField, new JsonPrimitive(text)));
            boxes.put(nameField, name);

            final @NotNull String enabledField = worldField(world.id(), "enabled");
            // Toggling visibility rewrites the order, since it lists only enabled worlds, and
            // rebuilds the rows so ranks and limit rows follow.
            enabled = CycleButton.booleanBuilder(
                            Component.translatable("taerra.settings.on_map").withStyle(ChatFormatting.GREEN),
                            Component.translatable("taerra.settings.off_map").withStyle(ChatFormatting.GRAY),
                            on(draft.get(enabledField)))
                    .displayOnlyValue()
                    .create(0, 0, 78, 20, Component.translatable("taerra.settings.on_map"), (b, on) -> {
                        set(enabledField, new JsonPrimitive(on));
                        fixOrder();
                        refill();
                    });
            final @NotNull String privateField = worldField(world.id(), "private");
            // Stored under the world's "private" field; refill redraws the row's state.
            restricted = CycleButton.booleanBuilder(
                            Component.translatable("taerra.settings.private").withStyle(ChatFormatting.GOLD),
                            Component.translatable("taerra.settings.public"),
                            on(draft.get(privateField)))
                    .displayOnlyValue()
                    .create(0, 0, 56, 20, Component.translatable("taerra.settings.private"), (b, on) -> {
                        set(privateField, new JsonPrimitive(on));
                        refill();
                    });

            up = Button.builder(Component.literal("▲"), b -> move(-1)).size(16, 20)
                    .tooltip(Tooltip.create(Component.translatable("taerra.settings.move.up"))).build();
            down = Button.builder(Component.literal("▼"), b -> move(1)).size(16, 20)
                    .tooltip(Tooltip.create(Component.translatable("taerra.settings.move.down"))).build();
            // The first row cannot move up and the last cannot move down, so move always stays
            // inside display.
            up.active = index > 0;
            down.active = index < count - 1;
        }

        /**
         * Moving reorders display, rewrites the draft order from it, and counts as resolving an
         * order conflict with the local order.
         */
        private void move(final int by) {
            final @NotNull List<String> display = ServerSettingsScreen.this.display;
            final int target = index + by;
            // The inner set stores this world at the target and returns the world that was there,
            // which the outer set puts at this index. Moving index 2 up in [A, B, C] gives [A, C,
            // B].
            display.set(index, display.set(target, display.get(index)));
            fixOrder();
            conflicts.remove(ORDER);
            updateStatus();
            refill();
        }

        @Override
        int height() {
            return 46;
        }

        @Override
        @NotNull List<String> fields() {
            return List.of(worldField(world.id(), "enabled"), worldField(world.id(), "private"),
                    worldField(world.id(), "name"));
        }

        private @NotNull List<AbstractWidget> widgets() {
            return List.of(name, enabled, restricted, up, down);
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            return widgets();
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return widgets();
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            slab(graphics, 0, hovered, mouseX, mouseY);

            final Font font = Minecraft.getInstance().font;
            // A strip on the left in the dimension's colour.
            final int color = environmentColor(world.environment());
            // A two pixel strip at the row's left edge in the environment colour.
            graphics.fill(getX(), getY() + 1, getX() + 2, getY() + getHeight() - 1, color);
            // The rank in the drawing order; a dash for worlds not on the map.
            final boolean on = rank > 0;
            graphics.centeredText(font, on ? String.valueOf(rank) : "–",
                    getX() + 12, getY() + getHeight() / 2 - 4, on ? -1 : MUTED);

            final int left = getX() + 24;
            name.setPosition(left, getY() + 5);
            name.extractRenderState(graphics, mouseX, mouseY, partialTick);

            // The dimension and the id under the name box; the id is left out when it
            // does not fit.
            final @NotNull Component environment = world.environment() == null
                    ? Component.translatable("taerra.settings.not_loaded")
                    : Component.translatable("taerra.env." + world.environment());
            final @NotNull Component about = Component.empty().append(environment)
                    .append(Component.literal("  " + world.id()).withStyle(ChatFormatting.DARK_GRAY));
            // The four right-hand widgets take 176 pixels: 16 and 16 for the arrows, 56 and 78 for
            // the toggles, plus gaps of 2, 6 and 2.
            final int room = getX() + getWidth() - 6 - 176 - left - 4;
            graphics.text(font, font.width(about) <= room ? about : environment,
                    left + 1, getY() + 28, color, false);

            int right = getX() + getWidth() - 6;
            // Laid out from the right edge leftwards, so down is rightmost and enabled leftmost.
            for (final AbstractWidget widget : List.of(down, up, restricted, enabled)) {
                right -= widget.getWidth();
                widget.setPosition(right, getY() + getHeight() / 2 - widget.getHeight() / 2);
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                // A wider gap between the arrows and the toggles.
                right -= widget == up ? 6 : 2;
            }
        }
    }

    /** A setting's label, hint and control, or its value when it is read-only. */
    private final class SettingRow extends Row {
        /**
         * The server's description of the setting: key, kind, editable flag and bounds.
         */
        private final ServerSettings.@NotNull SettingInfo setting;
        private final @NotNull String field;
        private final @NotNull Component label;
        private final @NotNull List<FormattedCharSequence> hint;
        private final @Nullable AbstractWidget control;
        private final @Nullable Component unit;
        /**
         * The enabled field of the same layer when this is a shown-by-default setting, null
         * otherwise.
         */
        private final @Nullable String parent;

        private SettingRow(final ServerSettings.@NotNull SettingInfo setting) {
            this.setting = setting;
            field = settingField(setting.key());
            // For example "markers.worldborder.shown-by-default" depends on
            // "setting:markers.worldborder.enabled".
            parent = setting.key().endsWith(".shown-by-default")
                    ? settingField(setting.key().replaceFirst("shown-by-default$", "enabled")) : null;
            label = ServerSettingsScreen.this.label(field);

            final @NotNull Font font = Minecraft.getInstance().font;
            // Editable settings show an optional hint; read-only ones show a locked text when the
            // key has one, else the generic read-only text, with the config command for the key as
            // its argument.
            final @Nullable Component hintText = setting.editable()
                    ? optional("taerra.settings." + setting.key() + ".hint")
                    : Component.translatable(Language.getInstance().has("taerra.settings." + setting.key() + ".locked")
                    ? "taerra.settings." + setting.key() + ".locked" : "taerra.settings.read_only",
                    "/taerra config " + setting.key());
            unit = optional("taerra.settings." + setting.key() + ".unit");
            control = control(font);
            // The hint wraps beside the control column and the indent of a nested row.
            final int controlWidth = Math.max(CONTROL_WIDTH, control == null ? 0 : control.getWidth());
            hint = hintText == null ? List.of() : font.split(hintText,
                    rowWidth() - controlWidth - 24 - (parent == null ? 0 : INDENT));
        }

        /**
         * Returns null for read-only settings, which then show their value as text instead.
         */
        private @Nullable AbstractWidget control(final @NotNull Font font) {
            final @Nullable JsonElement value = draft.get(field);
            if (!setting.editable()) {
                return null;
            }
            return switch (setting.kind()) {
                // Toggles write a JSON boolean and rebuild the rows, so dependent shown-by-default
                // rows change their state.
                case "toggle" -> CycleButton.onOffBuilder(on(value)).displayOnlyValue()
                        .create(0, 0, 60, 20, label, (b, on) -> {
                            set(field, new JsonPrimitive(on));
                            refill();
                        });
                // A cleared number box stores JSON null; digits are parsed as an int and the text
                // turns red while the edited value is out of range.
                case "number" -> {
                    final @NotNull EditBox box = new EditBox(font, 64, 18, label);
                    box.setMaxLength(9);
                    box.setValue(value == null || value.isJsonNull() ? "" : value.getAsString());
                    clean(box, NOT_DIGIT, text -> {
                        set(field, text.isEmpty() ? JsonNull.INSTANCE
                                : new JsonPrimitive(Integer.parseInt(text)));
                        box.setTextColor(invalidNow() ? RED : TEXT);
                    });
                    // Colours the box for the value it starts with, before any typing.
                    box.setTextColor(invalidNow() ? RED : TEXT);
                    boxes.put(field, box);
                    yield box;
                }
                default -> {
                    // Text settings: the map name is cleaned by NOT_NAME and limited to 32
                    // characters; every other text setting is taken as typed, up to 256
                    // characters.
                    final boolean name = setting.key().equals("web.name");
                    final @NotNull Component placeholder = Component.literal(name ? "TAERRA" : "https://map.example.com")
                            .withStyle(ChatFormatting.DARK_GRAY);
                    // The box is at least wide enough to show its placeholder hint.
                    final @NotNull EditBox box = new EditBox(font, Math.max(CONTROL_WIDTH, font.width(placeholder) + 10), 18, label);
                    box.setMaxLength(name ? 32 : 256);
                    box.setValue(string(value));
                    box.setHint(placeholder);
                    final @NotNull Consumer<String> changed = text -> set(field, new JsonPrimitive(text));
                    if (name) {
                        clean(box, NOT_NAME, changed);
                    } else {
                        box.setResponder(changed);
                    }
                    boxes.put(field, box);
                    yield box;
                }
            };
        }

        /** Whether the drafted value was changed and is out of range. */
        private boolean invalidNow() {
            // A value that came from the server as it is stays uncoloured even when out of range.
            final @Nullable JsonElement value = draft.get(field);
            return !same(value, base.get(field)) && outOfRange(setting, value);
        }

        @Override
        int height() {
            // Two lines of hint give 22 + 20 = 42 pixels; no hint keeps the minimum of 30.
            return Math.max(30, 22 + hint.size() * 10);
        }

        @Override
        @NotNull List<String> fields() {
            return List.of(field);
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            return control == null ? List.of() : List.of(control);
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return control == null ? List.of() : List.of(control);
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            // Nested rows move their background, strip and text right by INDENT.
            final int indent = parent == null ? 0 : INDENT;
            // A shown-by-default setting is greyed out and inactive while its layer is
            // disabled; its value stays in the draft.
            final boolean inactive = parent != null && !on(draft.get(parent));
            // The control's state is refreshed on every draw, since the parent toggle can change
            // between draws.
            if (control != null) {
                control.active = !inactive;
            }
            // Hover highlights only rows with a usable control.
            slab(graphics, indent, hovered && control != null && !inactive, mouseX, mouseY);
            if (parent != null) {
                graphics.fill(getX() + indent, getY() + 1, getX() + indent + 2, getY() + getHeight() - 1, 0xFF48494A);
            }

            final Font font = Minecraft.getInstance().font;
            final int top = getY() + 6;
            final int left = getContentX() + 4 + indent;
            graphics.text(font, label, left, top,
                    control == null || inactive ? MUTED : -1, true);
            for (int i = 0; i < hint.size(); i++) {
                graphics.text(font, hint.get(i), left, top + 11 + i * 10,
                        inactive ? 0xFF6E6E70 : MUTED, false);
            }

            final int right = getContentRight() - 6;
            final int middle = getY() + getHeight() / 2;
            // Read-only settings show their value right-aligned, cut with an ellipsis beyond
            // CONTROL_WIDTH, or an italic not-set text when empty.
            if (control == null) {
                final @NotNull String value = string(draft.get(field));
                final @NotNull Component shown = value.isEmpty()
                        ? Component.translatable("taerra.settings.not_set").withStyle(ChatFormatting.ITALIC)
                        : Component.literal(font.width(value) <= CONTROL_WIDTH ? value
                        : font.plainSubstrByWidth(value, CONTROL_WIDTH - font.width("…")) + "…");
                graphics.text(font, shown, right - font.width(shown), middle - 4, MUTED, false);
            } else {
                int controlRight = right;
                // With a unit the control moves left by UNIT_WIDTH and the unit is drawn in that
                // space.
                if (unit != null) {
                    controlRight = right - UNIT_WIDTH;
                    graphics.text(font, unit, controlRight + 6, middle - 4, MUTED, false);
                }
                control.setPosition(controlRight - control.getWidth(), middle - control.getHeight() / 2);
                control.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** A bold caption above a group of rows. */
    private final class HeadingRow extends Row {
        /**
         * The caption with bold added on a copy, leaving the passed component unchanged.
         */
        private final @NotNull Component text;

        private HeadingRow(final @NotNull Component text) {
            this.text = text.copy().withStyle(ChatFormatting.BOLD);
        }

        @Override
        int height() {
            return 22;
        }

        @Override
        @NotNull List<String> fields() {
            return List.of();
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            graphics.text(Minecraft.getInstance().font, text, getContentX(), getContentYMiddle() - 2, ACCENT);
        }
    }

    /**
     * Another editor's value for a field the draft also changed, with no default
     * choice: the user takes theirs or keeps mine.
     */
    private final class ConflictRow extends Row {
        /**
         * The field in conflict; the row lists it in fields so its background marks follow the
         * field's state.
         */
        private final @NotNull String field;
        private final @NotNull List<FormattedCharSequence> lines;
        private final @NotNull Button theirs;
        private final @NotNull Button mine;

        /**
         * The text and the two choices are fixed when the row is built; refill rebuilds the row
         * after either choice.
         */
        private ConflictRow(final @NotNull String field, final @NotNull Conflict conflict) {
            this.field = field;
            final @NotNull Component who = conflict.by() == null
                    ? Component.translatable("taerra.settings.someone") : Component.literal(conflict.by());
            // The message wraps to the row's width less 140 pixels, which keep the two 64 pixel
            // buttons and their gaps clear.
            lines = Minecraft.getInstance().font.split(Component.translatable("taerra.settings.conflict_named",
                    who, label(field), format(field, conflict.theirs())), rowWidth() - 140);
            // Taking theirs copies the other value into the draft; for the order the display is
            // rearranged from it before the order is rewritten from the drafted enabled flags.
            theirs = Button.builder(Component.translatable("taerra.settings.use_theirs"), b -> {
                draft.put(field, conflict.theirs().deepCopy());
                conflicts.remove(field);
                if (field.equals(ORDER)) {
                    arrange(ids(conflict.theirs()));
                }
                // The draft's order array follows whenever the order or a world's
                // visibility changed.
                if (field.equals(ORDER) || field.endsWith(":enabled")) {
                    fixOrder();
                }
                refill();
                updateStatus();
            }).size(64, 18).build();
            // Keeping mine only drops the conflict; the draft value stays and is sent with the
            // next save.
            mine = Button.builder(Component.translatable("taerra.settings.keep_mine"), b -> {
                conflicts.remove(field);
                refill();
                updateStatus();
            }).size(64, 18).build();
        }

        @Override
        int height() {
            // At least 26 pixels, otherwise 10 per text line plus 8.
            return Math.max(26, lines.size() * 10 + 8);
        }

        @Override
        @NotNull List<String> fields() {
            return List.of(field);
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            return List.of(theirs, mine);
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return List.of(theirs, mine);
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            // A translucent gold wash with an opaque gold strip at the left edge.
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight() - 1, 0x33FFCF3F);
            graphics.fill(getX(), getY(), getX() + 2, getY() + getHeight() - 1, GOLD);

            final Font font = Minecraft.getInstance().font;
            // The text block is centred vertically, 5 pixels per line above and below the middle.
            final int top = getY() + getHeight() / 2 - lines.size() * 5;
            for (int i = 0; i < lines.size(); i++) {
                graphics.text(font, lines.get(i), getX() + 8, top + i * 10 + 1, 0xFFD0D1D4, false);
            }

            // Buttons are 18 high, so middle - 9 centres them; mine is rightmost and theirs sits 4
            // pixels to its left.
            final int middle = getY() + getHeight() / 2 - 9;
            mine.setPosition(getX() + getWidth() - 4 - mine.getWidth(), middle);
            theirs.setPosition(mine.getX() - 4 - theirs.getWidth(), middle);
            theirs.extractRenderState(graphics, mouseX, mouseY, partialTick);
            mine.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** A marker layer with its permission hint and a private/public toggle. */
    private final class LayerRow extends Row {
        /**
         * The layer's private flag under "layer:<id>".
         */
        private final @NotNull String field;
        private final @NotNull Component label;
        private final @NotNull List<FormattedCharSequence> hint;
        private final @NotNull CycleButton<Boolean> toggle;

        private LayerRow(final ServerSettings.@NotNull LayerInfo layer) {
            field = layerField(layer.id());
            label = ServerSettingsScreen.this.label(field);
            // A present layer shows the permission that opens it, built from its id with colons
            // turned into dots; a layer the server no longer has shows the gone text.
            hint = Minecraft.getInstance().font.split(layer.present()
                    ? Component.translatable("taerra.settings.layer_permission",
                    "taerra.web.layer." + layer.id().replace(':', '.'))
                    : Component.translatable("taerra.settings.layer_gone"), rowWidth() - 90);
            // On means private, stored as a JSON boolean; the rows are rebuilt after each change.
            toggle = CycleButton.booleanBuilder(
                            Component.translatable("taerra.settings.private").withStyle(ChatFormatting.GOLD),
                            Component.translatable("taerra.settings.public"),
                            on(draft.get(field)))
                    .displayOnlyValue()
                    .create(0, 0, 60, 20, label, (b, on) -> {
                        set(field, new JsonPrimitive(on));
                        refill();
                    });
        }

        @Override
        int height() {
            return Math.max(30, 22 + hint.size() * 10);
        }

        @Override
        @NotNull List<String> fields() {
            return List.of(field);
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            return List.of(toggle);
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return List.of(toggle);
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            slab(graphics, 0, hovered, mouseX, mouseY);

            final Font font = Minecraft.getInstance().font;
            graphics.text(font, label, getContentX() + 4, getY() + 6, -1, true);
            for (int i = 0; i < hint.size(); i++) {
                graphics.text(font, hint.get(i), getContentX() + 4, getY() + 17 + i * 10, MUTED, false);
            }
            toggle.setPosition(getContentRight() - 6 - toggle.getWidth(), getY() + getHeight() / 2 - toggle.getHeight() / 2);
            toggle.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Another editor's value for a field and their name, if known. */
    private record Conflict(@NotNull JsonElement theirs, @Nullable String by) {
    }

    /**
     * A tab's id, used for its title and intro translation keys, and the setting keys it lists in
     * this order.
     */
    private record Section(@NotNull String id, @NotNull List<String> keys) {
    }

    /**
     * Ties a section to its own list of rows; the TabManager shows the list widget while the tab
     * is open.
     */
    private final class SectionTab implements Tab {
        private final @NotNull Section section;
        private final @NotNull SettingsList list = new SettingsList();
        /**
         * An empty layout; the tab's only widget is the list, sized in doLayout.
         */
        private final @NotNull Layout layout = LinearLayout.vertical();

        private SectionTab(final @NotNull Section section) {
            this.section = section;
        }

        @Override
        public @NotNull Component getTabTitle() {
            return Component.translatable("taerra.settings.section." + section.id());
        }

        @Override
        public @NotNull Component getTabExtraNarration() {
            return Component.empty();
        }

        @Override
        public void visitChildren(final @NotNull Consumer<AbstractWidget> consumer) {
            // The list is the only widget the tab manager adds to the screen for this tab.
            consumer.accept(list);
        }

        @Override
        public void doLayout(final @NotNull ScreenRectangle area) {
            // The list fills the tab area that repositionElements gave the tab manager.
            list.updateSizeAndPosition(area.width(), area.height(), area.left(), area.top());
            // Remembers the open tab across re-inits.
            selected = tabs.indexOf(this);
        }

        @Override
        public @NotNull Layout getLayout() {
            return layout;
        }
    }

    /**
     * A scrolling list of rows for one tab; fill clears and rebuilds it from the screen's maps.
     */
    private final class SettingsList extends ContainerObjectSelectionList<Row> {
        private SettingsList() {
            // Size and position are set later by doLayout; 30 is the default row height passed to
            // the list.
            super(Minecraft.getInstance(), 0, 0, 0, 30);
        }

        /**
         * Each row supplies its own height, so rows of different sizes share one list.
         */
        private void add(final @NotNull Row row) {
            addEntry(row, row.height());
        }

        /**
         * The scroll position is read before clearing and restored at the end, so a rebuild does
         * not jump back to the top.
         */
        private void fill(final @NotNull Section section) {
            final double scroll = scrollAmount();
            clearEntries();
            final @Nullable ServerSettings view = ServerSettingsScreen.this.view;
            // Without a snapshot the tab stays empty.
            if (view == null) {
                return;
            }
            final @Nullable Component intro = optional("taerra.settings.section." + section.id() + ".hint");
            if (intro != null) {
                add(new IntroRow(intro));
            }

            // An order conflict is shown at the top of the worlds tab, and each world's conflicts
            // follow right under its row.
            if (section.id().equals("worlds")) {
                // Worlds on the map are numbered by their place in the order.
                conflict(ORDER);
                final @NotNull List<String> display = ServerSettingsScreen.this.display;
                int rank = 0;
                // rank counts only enabled worlds, while index counts every entry of display; ids
                // missing from the snapshot are skipped.
                for (int index = 0; index < display.size(); index++) {
                    final ServerSettings.@Nullable WorldInfo world = world(display.get(index));
                    if (world == null) {
                        continue;
                    }
                    final boolean on = ServerSettingsScreen.on(draft.get(worldField(world.id(), "enabled")));
                    add(new WorldRow(world, index, display.size(), on ? ++rank : 0));
                    for (final String part : List.of("enabled", "private", "name")) {
                        conflict(worldField(world.id(), part));
                    }
                }
            }

            // Limit rows follow the worlds tab's order and list only enabled worlds, each followed
            // by its conflict row.
            if (section.id().equals("limits")) {
                // Only worlds on the map get a limit row, in display order.
                for (final String id : display) {
                    final ServerSettings.@Nullable WorldInfo world = world(id);
                    if (world == null
                            || !ServerSettingsScreen.on(draft.get(worldField(id, "enabled")))) {
                        continue;
                    }
                    add(new LimitRow(world));
                    conflict(worldField(id, "limit"));
                }
            }

            // Keys the snapshot does not describe are skipped, so a tab may show fewer rows than
            // its section lists.
            for (final String key : section.keys()) {
                final ServerSettings.@Nullable SettingInfo setting = setting(key);
                if (setting == null) {
                    continue;
                }
                add(new SettingRow(setting));
                conflict(settingField(key));
            }

            // The layers tab adds a heading and one row per layer after its settings, only when
            // the snapshot lists layers.
            if (section.id().equals("layers") && !view.layers().isEmpty()) {
                add(new HeadingRow(Component.translatable("taerra.settings.private_layers")));
                for (final ServerSettings.LayerInfo layer : view.layers()) {
                    add(new LayerRow(layer));
                    conflict(layerField(layer.id()));
                }
            }
            // A scroll position beyond the new content is limited by the list itself.
            setScrollAmount(scroll);
        }

        /**
         * Adds the conflict row for a field right after the row that edits it, when that field is
         * in conflict.
         */
        private void conflict(final @NotNull String field) {
            final @Nullable Conflict conflict = conflicts.get(field);
            if (conflict != null) {
                add(new ConflictRow(field, conflict));
            }
        }

        /**
         * Rows take the screen's row width, so list and row sizes follow the window.
         */
        @Override
        public int getRowWidth() {
            return ServerSettingsScreen.this.rowWidth();
        }
    }

    /** Wrapped hint text at the top of a tab. */
    private final class IntroRow extends Row {
        /**
         * The hint text wrapped to the row width less 8 pixels, built once per refill.
         */
        private final @NotNull List<FormattedCharSequence> lines;

        private IntroRow(final @NotNull Component text) {
            lines = Minecraft.getInstance().font.split(text, rowWidth() - 8);
        }

        @Override
        int height() {
            // 10 pixels per line plus 10 of padding.
            return lines.size() * 10 + 10;
        }

        @Override
        @NotNull List<String> fields() {
            return List.of();
        }

        @Override
        public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final boolean hovered, final float partialTick) {
            final Font font = Minecraft.getInstance().font;
            for (int i = 0; i < lines.size(); i++) {
                graphics.text(font, lines.get(i), getContentX(), getContentY() + 2 + i * 10, MUTED, false);
            }
        }
    }

    /**
     * Base of all rows in the lists; each row names the fields it shows so slab can mark them.
     */
    private abstract class Row extends ContainerObjectSelectionList.Entry<Row> {
        /**
         * The height the row is added to the list with.
         */
        abstract int height();

        /**
         * Draft keys shown by this row; headings and intros return none and are never marked.
         */
        abstract @NotNull List<String> fields();

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            return List.of();
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        /**
         * The background of a field row, with a fading flash for fields changed
         * elsewhere, an outline for conflicts, a strip for unsaved changes and, when
         * hovered, a tooltip naming who last changed a field.
         */
        void slab(final @NotNull GuiGraphicsExtractor graphics, final int indent,
                  final boolean hovered, final int mouseX, final int mouseY) {
            // The fill starts at the indent, so a nested row's background leaves the space on its
            // left open.
            final int left = getX() + indent;
            final int top = getY() + 1;
            final int right = getX() + getWidth();
            final int bottom = getY() + getHeight() - 1;
            graphics.fill(left, top, right, bottom, hovered ? SLAB_HOVER : SLAB);
            final long now = System.currentTimeMillis();
            // The latest deadline among the row's fields decides the flash, so a row with several
            // fields flashes while any of them does.
            final long until = fields().stream()
                    .mapToLong(field -> flashing.getOrDefault(field, 0L)).max().orElse(0L);
            if (until > now) {
                // Opacity stays at 112 until 1125 milliseconds remain and then falls linearly.
                // With 900 milliseconds left the factor is 0.5 × 1.6 = 0.8 and the alpha 89.
                final int alpha = (int) (112 * Math.min(1.0, (until - now) / (double) FLASH_MILLIS * 1.6));
                graphics.fill(left, top, right, bottom, (alpha << 24) | 0x5E2A0A);
            }
            // A gold outline marks a row with any field in conflict, on top of any flash.
            if (fields().stream().anyMatch(conflicts::containsKey)) {
                graphics.outline(left, top, right - left, bottom - top, GOLD);
            }
            // A strip on the right marks unsaved changes.
            if (fields().stream().anyMatch(field -> !same(draft.get(field), base.get(field)))) {
                graphics.fill(right - 2, top, right, bottom, ACCENT);
            }
            // The tooltip names the author of the first of the row's fields with a known author.
            if (hovered) {
                for (final String field : fields()) {
                    final @Nullable Component changed = changedBy(field);
                    if (changed != null) {
                        graphics.setTooltipForNextFrame(Minecraft.getInstance().font, changed, mouseX, mouseY);
                        break;
                    }
                }
            }
        }
    }
}
