/*
 * Shows the account's personal waypoints, fetched through WebMap, as a filterable and sortable
 * list with per-row actions and a footer for batch delete, export and import. init builds the
 * tools row, then the footer (whose wrapped row count sizes the list), then the list; the first
 * init calls load, whose callback stores the waypoints and calls rebuildWidgets, which reruns init
 * and fills the list through refresh. Filter text, world, sort order, marks, armed deletes and a
 * pending import live in fields, so they outlast each rebuild while every widget is recreated.
 * Every change sent to the server answers through a callback that reloads or posts a timed status
 * line.
 */
package net.evravia.taerra.mod.gui.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.evravia.taerra.mod.TaerraClient;
import net.evravia.taerra.mod.gui.widget.IconButton;
import net.evravia.taerra.mod.navigation.Navigation;
import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.util.Distances;
import net.evravia.taerra.mod.util.FileDialogs;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.PersonalWaypoint;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The personal waypoint list: filter by name and description, pick a world, sort by distance or by name, and act
 * per row — hide or show, show on the map, navigate, teleport, edit and delete.
 *
 * <p>Checkboxes mark a selection; the footer deletes or exports it, or exports everything when nothing is marked.
 * Waypoints are exported to a `.json` file through the save dialog and imported from one through the open dialog
 * or by dropping a `.json` onto the window, then added to or replacing the existing ones.
 */
public final class WaypointListScreen extends Screen {
    /**
     * Builds the export document and turns the chosen waypoints into a JSON tree; the written file
     * is indented.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    /**
     * FORMAT and VERSION go into the export header; read accepts any bare array or object with a
     * "waypoints" array and does not look at them.
     */
    private static final String FORMAT = "taerra-waypoints";
    private static final int VERSION = 1;

    /** The waypoint cap shown in the title and in the import result. */
    private static final int MAX = 100;

    /**
     * ROW is the list row height, ICON the square size of each row button, TOOLS_Y the top of the
     * tools row and also the list's bottom margin, FOOTER_ROW the vertical step between wrapped
     * footer rows.
     */
    private static final int ROW = 26, ICON = 16, TOOLS_Y = 24, FOOTER_ROW = 24;
    /**
     * How long a status line stays visible; read extends a pending-import notice to Long.MAX_VALUE
     * instead.
     */
    private static final long STATUS_MILLIS = 6_000;
    /** The cycle value meaning every world — empty, so no display name can ever collide with it. */
    private static final String ALL = "";

    /**
     * Each icon is eight strings of eight characters, handed as is to IconButton with ICON as the
     * button size; SHOWN or HIDDEN is picked from the waypoint's hidden flag.
     */
    private static final String[] SHOWN = {
            "........", "........", "..####..", ".#.##.#.",
            "#..##..#", ".#....#.", "..####..", "........"};
    private static final String[] HIDDEN = {
            "#.......", ".#......", "..#.##..", ".#.#..#.",
            "#...#..#", ".#...#..", "..###.#.", ".......#"};
    /** A crosshair. */
    private static final String[] ON_MAP = {
            "...##...", "...##...", "........", "##.##.##",
            "##.##.##", "........", "...##...", "...##..."};
    /** An arrow. */
    private static final String[] NAVIGATE = {
            "......##", "....####", "..#####.", "#######.",
            "....##..", "....##..", "....#...", "....#..."};
    private static final String[] TELEPORT = {
            "..####..", ".#....#.", "#..##..#", "#.#..#.#",
            "#.#..#.#", "#..##..#", ".#....#.", "..####.."};
    private static final String[] EDIT = {
            "......##", ".....#.#", "....#.#.", "...#.#..",
            "..#.#...", ".#.#....", "###.....", "##......"};
    private static final String[] DELETE = {
            "..####..", "########", ".#....#.", ".#.##.#.",
            ".#.##.#.", ".#.##.#.", ".#....#.", "..####.."};

    /**
     * The map screen that onClose, showOnMap and edit return to.
     */
    private final @NotNull MapScreen parent;
    private final @NotNull WebMap map;
    /** Marked waypoints by lower-cased name. */
    private final @NotNull Set<String> selected = new HashSet<>();

    /**
     * Replaced as a whole by each load, never changed in place; an empty list both before the
     * first answer and after a failed one.
     */
    private @NotNull List<PersonalWaypoint> waypoints = List.of();
    /**
     * False until the first load answers: init then fetches instead of refreshing, and the
     * renderer shows the loading text.
     */
    private boolean loaded;

    /**
     * Both outlive rebuilds; init seeds the filter box from query and resets world when that world
     * is no longer offered.
     */
    private @NotNull String query = "", world = ALL;
    private boolean byDistance;
    /** The lower-cased name whose Delete is armed — null when nothing waits for confirmation. */
    private @Nullable String armed;
    /** Whether the footer's selection Delete is armed. */
    private boolean armedSelection;

    /** A read file awaiting import, or null — the footer shows the import choices while it holds one. */
    private @Nullable Incoming incoming;

    /**
     * The status line is drawn while the clock is before statusUntil; setting statusUntil to 0
     * hides it at once.
     */
    private @Nullable Component status;
    private boolean statusFailed;
    private long statusUntil;

    /**
     * Recreated by every init; null only before the first one, which refresh guards against.
     */
    private @Nullable WaypointList list;
    /**
     * Remembered from addFooter so the renderer can lift the status line above every footer row.
     */
    private int footerRows = 1;

    public WaypointListScreen(final @NotNull MapScreen parent, final @NotNull WebMap map) {
        super(Component.translatable("taerra.waypoints"));
        this.parent = parent;
        this.map = map;
    }

    /**
     * Lower-casing in the root locale makes "Home" and "home" one selection key and keeps the
     * result independent of the default locale.
     */
    private static @NotNull String key(final @NotNull String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** NFD and the combining marks gone — "Stadt" finds "Städtly". */
    private static @NotNull String fold(final @NotNull String text) {
        // "Städtly" decomposes to "Sta" plus a combining diaeresis plus "dtly", the regex drops
        // the mark and lower-casing gives "städtly" without the umlaut, "stadtly", which contains
        // "stadt".
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private int rowWidth() {
        // A 24-pixel margin, capped at 460: a 400-wide screen gives 376, a 1000-wide one 460.
        return Math.min(this.width - 24, 460);
    }

    @Override
    protected void init() {
        // Centres the row band; the tools, footer and list rows all share this left edge.
        final int left = (this.width - this.rowWidth()) / 2;

        // Tools: filter, world, sort directly under the header.
        final EditBox filter = new EditBox(this.font, left, TOOLS_Y, this.rowWidth() - 208, 20,
                Component.translatable("taerra.waypoints.filter"));
        filter.setHint(Component.translatable("taerra.waypoints.filter"));
        // The responder is attached afterwards, so restoring the saved query does not trigger a
        // refresh.
        filter.setValue(this.query);
        filter.setResponder(value -> {
            this.query = value;
            this.refresh();
        });
        this.addRenderableWidget(filter);

        // "All worlds" first, then every world the map knows.
        final List<String> worlds = Stream.concat(Stream.of(ALL),
                this.map.worlds().stream().map(World::name)).toList();
        // Keeps the cycle button's current value inside its value list when a remembered world has
        // vanished from the map.
        if (!worlds.contains(this.world)) this.world = ALL;
        // Values are raw world names, with ALL first; worldLabel turns each into the translated
        // all-worlds text or the world's display name.
        this.addRenderableWidget(new CycleButton.Builder<String>(this::worldLabel, () -> this.world)
                .withValues(worlds)
                .displayOnlyValue()
                .create(left + this.rowWidth() - 200 - 4, TOOLS_Y, 100, 20,
                        Component.translatable("taerra.waypoints.world"), (button, value) -> {
                    this.world = value;
                    this.refresh();
                }));

        // true shows the distance label and sorts by distance, false sorts by name.
        this.addRenderableWidget(CycleButton.booleanBuilder(
                        Component.translatable("taerra.waypoints.sort.distance"),
                        Component.translatable("taerra.waypoints.sort.name"), this.byDistance)
                .displayOnlyValue()
                .create(left + this.rowWidth() - 100, TOOLS_Y, 100, 20,
                        Component.translatable("taerra.waypoints.sort"), (button, distance) -> {
                    this.byDistance = distance;
                    this.refresh();
                }));

        // Built before the list because the number of wrapped footer rows decides where the list
        // ends.
        this.footerRows = this.addFooter(left);

        // The list fills the gap between tools and footer — addFooter may wrap into several rows.
        final int top = TOOLS_Y + 26;
        // With height 240 and one footer row, bottom is 240 - 24 - 28 = 188 and the list spans 50
        // to 188; a second row lifts bottom to 164. The Math.max keeps at least one row's height.
        final int bottom = this.height - TOOLS_Y - 28 - FOOTER_ROW * (this.footerRows - 1);
        this.list = this.addRenderableWidget(new WaypointList(top, Math.max(ROW, bottom - top)));

        // After the first load, a rebuild refills the list from the held waypoints instead of
        // fetching again.
        if (this.loaded) this.refresh();
        else this.load();
    }

    /**
     * Builds the footer — the import choices while a file waits, otherwise delete, import, export and done.
     * Returns the row count.
     */
    private int addFooter(final int left) {
        // Buttons are collected first and placed afterwards, since wrapping depends on their
        // widths.
        final List<Button> buttons = new ArrayList<>();

        if (this.incoming != null) {
            // A read file awaits import — "replace" is only offered when there is something to replace and
            // shows how many waypoints it would replace.
            final Incoming incoming = this.incoming;
            // The pending-import notice never expires by itself, so Cancel zeroes statusUntil to
            // hide it along with dropping the file.
            buttons.add(Button.builder(CommonComponents.GUI_CANCEL, button -> {
                this.incoming = null;
                this.statusUntil = 0;
                this.rebuildWidgets();
            }).width(80).build());
            // The replace button carries the current count, and with no waypoints only "add" is
            // offered.
            if (!this.waypoints.isEmpty()) {
                buttons.add(Button.builder(Component.translatable("taerra.waypoints.import.replace",
                        this.waypoints.size()), button -> this.importFile(incoming, "replace")).width(120).build());
            }
            buttons.add(Button.builder(Component.translatable("taerra.waypoints.import.add"),
                    button -> this.importFile(incoming, "add")).width(120).build());
        } else {
            // Shown only while something is marked; once armed it turns into the red confirmation
            // label.
            if (!this.selected.isEmpty()) {
                buttons.add(Button.builder(this.armedSelection
                                ? Component.translatable("taerra.waypoint.confirm_delete")
                                .withStyle(ChatFormatting.RED)
                                : Component.translatable("taerra.waypoints.delete", this.selected.size()),
                        button -> this.deleteSelected()).width(100).build());
            }
            // Import is always available.
            buttons.add(Button.builder(Component.translatable("taerra.waypoints.import"), button -> this.pickFile())
                    .tooltip(Tooltip.create(Component.translatable("taerra.waypoints.import.tooltip")))
                    .width(80).build());
            // Export names what it takes — "all" until marks exist, then exactly the marked count.
            final Button export = Button.builder(this.selected.isEmpty()
                            ? Component.translatable("taerra.waypoints.export.all")
                            : Component.translatable("taerra.waypoints.export.some", this.selected.size()),
                            button -> this.exportFile())
                    .width(100).build();
            // Nothing to export without waypoints, so the button stays but is disabled.
            export.active = !this.waypoints.isEmpty();
            buttons.add(export);
            buttons.add(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose()).width(80).build());
        }

        // Wrap by width, bottom-anchored and right-aligned.
        final List<List<Button>> rows = new ArrayList<>();
        for (final Button button : buttons) {
            final List<Button> last = rows.isEmpty() ? null : rows.getLast();
            // A new row starts when the row's widths plus 4 pixels per existing button plus the
            // new width exceed rowWidth. With marks, 100 + 80 + 100 + 80 and three gaps make 372:
            // one row at rowWidth 376, but at 300 "Done" moves to a second row.
            if (last == null || last.stream().mapToInt(AbstractWidget::getWidth).sum()
                    + 4 * last.size() + button.getWidth() > this.rowWidth()) {
                rows.add(new ArrayList<>(List.of(button)));
            } else {
                last.add(button);
            }
        }
        // Rows are anchored to the bottom: the last row sits at height - 26 and each earlier one
        // FOOTER_ROW higher.
        for (int i = 0; i < rows.size(); i++) {
            final List<Button> row = rows.get(i);
            int x = left + this.rowWidth();
            final int y = this.height - 26 - FOOTER_ROW * (rows.size() - 1 - i);
            // Placing from the last button leftwards right-aligns the row with 4-pixel gaps.
            for (int j = row.size() - 1; j >= 0; j--) {
                final Button button = row.get(j);
                x -= button.getWidth();
                button.setPosition(x, y);
                this.addRenderableWidget(button);
                x -= 4;
            }
        }
        return rows.size();
    }

    private @NotNull Component worldLabel(final @NotNull String name) {
        // ALL is the empty string, so only that value gets the all-worlds label.
        if (name.equals(ALL)) return Component.translatable("taerra.waypoints.all_worlds");
        // A world the map does not know is shown by its raw name.
        final World world = this.map.world(name);
        return Component.literal(world == null ? name : world.displayName());
    }

    /** Loads — and reloads after every mutation; a load failure leaves the list empty. */
    private void load() {
        // The callback is the only place loaded becomes true; a null answer counts as a failure
        // and leaves an empty list.
        this.map.personalWaypoints(waypoints -> {
            this.loaded = true;
            this.waypoints = waypoints == null ? List.of() : waypoints;
            // Selection survives a reload for the waypoints that are still there.
            final Set<String> names = new HashSet<>();
            this.waypoints.forEach(waypoint -> names.add(key(waypoint.name())));
            // Marks survive only for names still present after the reload.
            this.selected.retainAll(names);
            // Any reload disarms both the row delete and the selection delete, so a confirmation
            // never carries over to changed data.
            this.armed = null;
            this.armedSelection = false;
            // rebuildWidgets reruns init, which refreshes the list now that loaded is true and
            // redraws the footer with the new counts.
            this.rebuildWidgets();
        });
    }

    /**
     * Horizontal blocks from the player to the waypoint's centre, or NaN without a player or in another world.
     */
    private double distance(final @NotNull PersonalWaypoint waypoint) {
        final LocalPlayer self = this.minecraft.player;
        // Waypoints outside the dimension reported by Dimensions.current get NaN, which sorting
        // puts last and rows show without a distance.
        if (self == null || !waypoint.world().equals(Dimensions.current())) return Double.NaN;
        final double[] center = waypoint.center();
        // Only x and z count; from a player at x 7, z 4 to a centre at x 10, z 0 the result is
        // hypot(3, -4) = 5.
        return Math.hypot(center[0] - self.getX(), center[2] - self.getZ());
    }

    private @NotNull List<PersonalWaypoint> visible() {
        // An empty or blank query folds to "" and matches every waypoint.
        final String needle = fold(this.query.strip());
        // Folding the names makes sorting ignore case and accents, and it breaks ties in the
        // distance order.
        final Comparator<PersonalWaypoint> byName = Comparator.comparing(w -> fold(w.name()));
        // World first, then the folded needle against the name or the description if there is one.
        return this.waypoints.stream()
                .filter(waypoint -> this.world.equals(ALL) || waypoint.world().equals(this.world))
                .filter(waypoint -> needle.isEmpty() || fold(waypoint.name()).contains(needle)
                        || waypoint.description() != null && fold(waypoint.description()).contains(needle))
                .sorted(this.byDistance
                        ? Comparator.<PersonalWaypoint>comparingDouble(waypoint -> {
                    // Evaluated during the sort, so the order follows the player's position at the
                    // moment of refresh.
                    final double distance = this.distance(waypoint);
                    // No measurement sorts last.
                    return Double.isNaN(distance) ? Double.MAX_VALUE : distance;
                }).thenComparing(byName)
                        : byName)
                .toList();
    }

    private void refresh() {
        // Rebuilds every row entry, so armed labels and distances are recomputed each time.
        if (this.list != null) this.list.show(this.visible());
    }

    private void show(final @NotNull Component message, final boolean failed) {
        this.status = message;
        this.statusFailed = failed;
        this.statusUntil = System.currentTimeMillis() + STATUS_MILLIS;
    }

    private void toggleSelected(final @NotNull PersonalWaypoint waypoint, final boolean selected) {
        // Marks are stored by key, so marking one waypoint also marks any other with the same name
        // in another case.
        if (selected) this.selected.add(key(waypoint.name()));
        else this.selected.remove(key(waypoint.name()));
        // Changing the marks disarms the footer Delete, so the next press only arms it again with
        // the new count shown.
        this.armedSelection = false;
        // A full rebuild updates the footer's delete and export counts; the new row checkboxes
        // read their state back from selected.
        this.rebuildWidgets();
    }

    // - row actions

    private void setHidden(final @NotNull PersonalWaypoint waypoint) {
        // Sends the inverse of the current flag for this one name; only HTTP 200 triggers the
        // reload that shows the change.
        this.map.setHidden(List.of(waypoint.name()), !waypoint.hidden(), status -> {
            if (status == HttpURLConnection.HTTP_OK) this.load();
            else this.show(Component.translatable("taerra.waypoints.failed"), true);
        });
    }

    /** Returns to the map and jumps to the waypoint's centre. */
    private void showOnMap(final @NotNull PersonalWaypoint waypoint) {
        // The centre is read before leaving the screen; a NaN height becomes a null y in the map
        // target.
        final double[] center = waypoint.center();
        // The map screen is shown first so that jump acts on the visible screen.
        this.minecraft.setScreenAndShow(this.parent);
        this.parent.jump(new SearchScreen.Target(waypoint.world(), center[0],
                Double.isNaN(center[1]) ? null : center[1], center[2], null));
    }

    private void navigate(final @NotNull PersonalWaypoint waypoint) {
        final double[] center = waypoint.center();
        // A missing colour falls back to white, as in the row's colour swatch.
        TaerraClient.navigation().start(new Navigation.Target(waypoint.name(), waypoint.world(),
                center[0], center[1], center[2], Colors.argb(waypoint.color() == null ? "#ffffff" : waypoint.color()),
                null));
        // Closing every screen returns to the game, where the navigation just started takes over.
        this.minecraft.setScreenAndShow(null);
    }

    private void teleport(final @NotNull PersonalWaypoint waypoint) {
        // Rows without x or z silently do nothing; rows only offer teleport for points.
        if (waypoint.x() == null || waypoint.z() == null) return;
        this.map.teleport(waypoint.world(), waypoint.x(), waypoint.y(), waypoint.z(), status -> {
            // 204 reports success in green; 409 shows the offline message and anything else the
            // generic failure, both in red.
            this.show(Component.translatable(switch (status) {
                case HttpURLConnection.HTTP_NO_CONTENT -> "taerra.waypoints.teleported";
                case HttpURLConnection.HTTP_CONFLICT -> "taerra.menu.offline";
                default -> "taerra.menu.failed";
            }), status != HttpURLConnection.HTTP_NO_CONTENT);
        });
    }

    /** Returns to the map and hands it the waypoint for editing. */
    private void edit(final @NotNull PersonalWaypoint waypoint) {
        this.minecraft.setScreenAndShow(this.parent);
        // The parent receives the waypoint's editable form after it has been shown again.
        this.parent.editWaypoint(waypoint.editable());
    }

    /** Two presses — the first arms the row, the second deletes. */
    private void delete(final @NotNull PersonalWaypoint waypoint) {
        // A press on any row other than the armed one arms that row instead, posts the red
        // confirmation and refreshes the rows so its Delete label changes.
        if (!key(waypoint.name()).equals(this.armed)) {
            this.armed = key(waypoint.name());
            this.show(Component.translatable("taerra.waypoints.confirm", waypoint.name()), true);
            this.refresh();
            return;
        }
        this.remove(List.of(waypoint));
    }

    /** The footer's selection Delete — one press arms it, like the row Delete; the second acts. */
    private void deleteSelected() {
        // The first press only arms and rebuilds the footer so its label turns into the red
        // confirmation.
        if (!this.armedSelection) {
            this.armedSelection = true;
            this.rebuildWidgets();
            return;
        }
        // Deletes the waypoints whose keys are marked, with their own world and name.
        this.remove(this.waypoints.stream().filter(waypoint -> this.selected.contains(key(waypoint.name()))).toList());
    }

    /**
     * Deletes a batch, one request per waypoint with its world and name. A deleted waypoint leaves the selection;
     * once every request has answered, a failure is reported and the list reloads.
     */
    private void remove(final @NotNull List<PersonalWaypoint> doomed) {
        // With nothing to delete no request is sent; the reload still clears the armed state.
        if (doomed.isEmpty()) {
            this.load();
            return;
        }
        // One-element arrays let the callbacks share a countdown and a failure flag. For three
        // deletes with one failure the count runs 3, 2, 1, 0, and only at 0 the failure is shown
        // once and one reload runs.
        final int[] pending = {doomed.size()};
        final boolean[] failed = {false};
        for (final PersonalWaypoint waypoint : doomed) {
            this.map.deleteWaypoint(waypoint.world(), waypoint.name(), true, status -> {
                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    // Only confirmed deletions leave the marks, so failed ones stay marked for
                    // another try.
                    this.selected.remove(key(waypoint.name()));
                } else {
                    failed[0] = true;
                }
                if (--pending[0] == 0) {
                    if (failed[0]) this.show(Component.translatable("taerra.waypoints.failed"), true);
                    this.load();
                }
            });
        }
    }

    // - export and import

    private void exportFile() {
        // Without marks everything is exported; otherwise the marked waypoints in list order.
        final List<PersonalWaypoint> chosen = this.selected.isEmpty() ? this.waypoints : this.waypoints.stream()
                .filter(waypoint -> this.selected.contains(key(waypoint.name()))).toList();
        final JsonObject document = new JsonObject();
        document.addProperty("format", FORMAT);
        document.addProperty("version", VERSION);
        // Gson serialises the PersonalWaypoint records into the "waypoints" array beside the
        // format and version fields.
        document.add("waypoints", PRETTY.toJsonTree(chosen));

        // The dialog proposes the home directory and a name ending in today's ISO date.
        FileDialogs.save(Path.of(System.getProperty("user.home"), "taerra-waypoints-" + LocalDate.now() + ".json"),
                path -> {
                    if (path == null) return; // cancelled — no failure for a deliberate no
                    // ".json" is appended only when the chosen name has no dot at all, so
                    // "backup.txt" or "my.list" are written as given.
                    final Path target = path.getFileName().toString().contains(".") ? path : Path.of(path + ".json");
                    try {
                        Files.writeString(target, PRETTY.toJson(document), StandardCharsets.UTF_8);
                        this.show(Component.translatable("taerra.waypoints.exported",
                                chosen.size(), target.getFileName().toString()), false);
                    } catch (IOException ignored) {
                        this.show(Component.translatable("taerra.waypoints.failed"), true);
                    }
                });
    }

    private void pickFile() {
        FileDialogs.open(path -> {
            // A cancelled dialog passes null and nothing happens.
            if (path != null) this.read(path);
        });
    }

    @Override
    public void onFilesDrop(final @NotNull List<Path> paths) {
        // Only the first dropped file whose name ends in ".json", in any case, is read; other
        // dropped files are ignored.
        paths.stream().filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                .findFirst().ifPresent(this::read);
    }

    /** Reads a file for import — the footer's import buttons decide "add" or "replace" afterwards. */
    private void read(final @NotNull Path file) {
        final String name = file.getFileName().toString();
        // One shape or nothing: a bare array, or an object holding it under "waypoints" — anything else is no
        // waypoint file and says so.
        JsonArray waypoints = null;
        try {
            // A JSON syntax error is a RuntimeException, so malformed content lands in the same
            // catch as an unreadable file.
            final JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (root.isJsonArray()) waypoints = root.getAsJsonArray();
            else if (root.isJsonObject() && root.getAsJsonObject().get("waypoints") instanceof JsonArray array)
                waypoints = array;
        } catch (final IOException | RuntimeException ignored) {
            // unreadable or not JSON
        }
        // An empty array is refused like a non-waypoint file, and any import still pending is
        // dropped.
        if (waypoints == null || waypoints.isEmpty()) {
            this.incoming = null;
            this.show(Component.translatable("taerra.waypoints.not_a_file", name), true);
        } else {
            this.incoming = new Incoming(name, waypoints);
            this.show(Component.translatable("taerra.waypoints.importing", name, waypoints.size()), false);
            // The pending notice stays until an import button is pressed.
            this.statusUntil = Long.MAX_VALUE;
        }
        // The rebuild swaps the footer to Cancel, Replace and Add while a file is held.
        this.rebuildWidgets();
    }

    /** Imports the held array in the given mode and spells out the result — skips are never hidden. */
    private void importFile(final @NotNull Incoming incoming, final @NotNull String mode) {
        // The footer returns to its normal buttons before the answer arrives, so the import cannot
        // be sent twice from the same file.
        this.incoming = null;
        this.rebuildWidgets();
        this.map.importWaypoints(mode, incoming.waypoints(), (status, body) -> {
            // A 400 blames the file by name; any other failure, or a missing body, shows the
            // generic failure, and the list reloads either way.
            if (status != HttpURLConnection.HTTP_OK || body == null) {
                this.show(status == HttpURLConnection.HTTP_BAD_REQUEST
                        ? Component.translatable("taerra.waypoints.not_a_file", incoming.name())
                        : Component.translatable("taerra.waypoints.failed"), true);
                this.load();
                return;
            }
            // The answer is expected to be an object with the integer counts "added", "taken",
            // "full" and "invalid".
            final JsonObject counts = JsonParser.parseString(body).getAsJsonObject();
            final int added = counts.get("added").getAsInt();
            final List<Component> parts = new ArrayList<>();
            parts.add(added > 0 ? Component.translatable("taerra.waypoints.imported", added)
                    : Component.translatable("taerra.waypoints.imported_none"));
            final int taken = counts.get("taken").getAsInt();
            final int full = counts.get("full").getAsInt();
            final int invalid = counts.get("invalid").getAsInt();
            if (taken > 0) parts.add(Component.translatable("taerra.waypoints.skipped.taken", taken));
            // The full count is shown together with MAX, the cap also shown in the title.
            if (full > 0) parts.add(Component.translatable("taerra.waypoints.skipped.full", full, MAX));
            if (invalid > 0) parts.add(Component.translatable("taerra.waypoints.skipped.invalid", invalid));
            final MutableComponent message = Component.empty();
            // Parts are joined by single spaces, with nothing before the first.
            for (int i = 0; i < parts.size(); i++) {
                message.append(i == 0 ? Component.empty() : Component.literal(" ")).append(parts.get(i));
            }
            // Red only when nothing was added and at least one skip count is shown: 0 added and 3
            // taken is red, 0 added with no skips stays green.
            this.show(message, added == 0 && parts.size() > 1);
            this.load();
        });
    }

    /** A read file waiting for the add or replace decision. */
    private record Incoming(@NotNull String name, @NotNull JsonArray waypoints) {
    }

    @Override
    public void extractRenderState(final @NotNull GuiGraphicsExtractor graphics, final int mouseX,
            final int mouseY, final float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);

        // The title carries the loaded count against MAX in grey, for example "12 / 100".
        final Component title = Component.empty().append(this.title)
                .append(Component.literal("  " + this.waypoints.size() + " / " + MAX)
                        .withStyle(ChatFormatting.GRAY));
        graphics.centeredText(this.font, title, this.width / 2, 8, 0xFFFFFFFF);

        // Until the first load answers, a loading text is shown in the middle.
        if (!this.loaded) {
            graphics.centeredText(this.font, Component.translatable("taerra.waypoints.loading"),
                    this.width / 2, this.height / 2 - 4, 0xFFA0A0A0);
        } else if (this.list != null && this.list.children().isEmpty()) {
            // An empty list says "none" when there are no waypoints at all, otherwise that the
            // filter or world matched nothing.
            graphics.centeredText(this.font, Component.translatable(this.waypoints.isEmpty()
                            ? "taerra.waypoints.none" : "taerra.waypoints.no_match"),
                    this.width / 2, this.height / 2 - 4, 0xFFA0A0A0);
        }

        // The status line sits 44 pixels above the bottom, raised by FOOTER_ROW for each extra
        // footer row so it stays above the buttons.
        if (this.status != null && System.currentTimeMillis() < this.statusUntil) {
            graphics.centeredText(this.font, this.status, this.width / 2,
                    this.height - 44 - FOOTER_ROW * (this.footerRows - 1),
                    this.statusFailed ? 0xFFFF5555 : 0xFF55FF55);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the map screen rather than closing every screen.
        this.minecraft.setScreenAndShow(this.parent);
    }

    // - the list

    private final class WaypointList extends ContainerObjectSelectionList<WaypointList.Entry> {
        private WaypointList(final int top, final int height) {
            // The list spans the full screen width with ROW-high rows; getRowWidth narrows the
            // content to the shared row band.
            super(Minecraft.getInstance(), WaypointListScreen.this.width, height, top, ROW);
        }

        private void show(final @NotNull List<PersonalWaypoint> waypoints) {
            // Each entry snapshots distance, check state and armed label when created, so anything
            // that changes these needs a refresh or rebuild.
            this.replaceEntries(waypoints.stream().map(Entry::new).toList());
        }

        @Override
        public int getRowWidth() {
            return WaypointListScreen.this.rowWidth();
        }

        private final class Entry extends ContainerObjectSelectionList.Entry<Entry> {
            private final @NotNull PersonalWaypoint waypoint;
            private final @NotNull Checkbox check;
            private final @NotNull List<IconButton> buttons = new ArrayList<>();
            private final @NotNull Component name, where;
            private final @NotNull String distance;
            private final int color;

            private Entry(final @NotNull PersonalWaypoint waypoint) {
                this.waypoint = waypoint;
                final Font font = WaypointListScreen.this.font;
                // The box starts from the screen's marks; changing it goes through toggleSelected,
                // which rebuilds every widget and with it this entry.
                this.check = Checkbox.builder(Component.empty(), font)
                        .selected(WaypointListScreen.this.selected.contains(key(waypoint.name())))
                        .onValueChange((box, selected) ->
                                WaypointListScreen.this.toggleSelected(waypoint, selected)).build();

                this.name = Component.literal(waypoint.name());
                // Points show their block coordinates; other kinds show their translated type name
                // instead.
                final String coordinates = waypoint.point()
                        ? waypoint.x() + ", " + waypoint.y() + ", " + waypoint.z()
                        : Component.translatable("taerra.waypoints.type." + waypoint.type()).getString();
                // The second line joins world label, coordinates or type, and a description whose
                // line breaks become spaces.
                this.where = Component.empty().append(WaypointListScreen.this.worldLabel(waypoint.world()))
                        .append(" · " + coordinates)
                        .append(waypoint.description() == null || waypoint.description().isBlank() ? ""
                                : " · " + waypoint.description().replace('\n', ' '));

                final double distance = WaypointListScreen.this.distance(waypoint);
                // An empty string marks "no distance", which the renderer skips along with its
                // spacing.
                this.distance = Double.isNaN(distance) ? "" : Distances.format(distance);
                this.color = Colors.argb(waypoint.color() == null ? "#ffffff" : waypoint.color());

                // Buttons are added left to right in display order; the renderer places them from
                // the right edge, so Delete always ends up rightmost.
                this.button(waypoint.hidden() ? HIDDEN : SHOWN,
                        waypoint.hidden() ? "taerra.waypoints.hidden" : "taerra.waypoints.shown",
                        () -> WaypointListScreen.this.setHidden(waypoint));
                this.button(ON_MAP, "taerra.waypoints.show_on_map",
                        () -> WaypointListScreen.this.showOnMap(waypoint));
                // Navigation only for points; teleport additionally needs the account's permission.
                final Account account = WaypointListScreen.this.map.account();
                if (waypoint.point()) {
                    this.button(NAVIGATE, "taerra.waypoint.navigate",
                            () -> WaypointListScreen.this.navigate(waypoint));

                    if (account != null && account.teleport()) {
                        this.button(TELEPORT, "taerra.waypoint.teleport",
                                () -> WaypointListScreen.this.teleport(waypoint));
                    }
                }
                this.button(EDIT, "taerra.waypoint.edit_short",
                        () -> WaypointListScreen.this.edit(waypoint));
                this.button(DELETE, key(waypoint.name()).equals(WaypointListScreen.this.armed)
                        ? "taerra.waypoint.confirm_delete" : "taerra.waypoint.delete",
                        () -> WaypointListScreen.this.delete(waypoint));
            }

            /**
             * The same translated label serves as the button message and its tooltip.
             */
            private void button(final String @NotNull [] icon, final @NotNull String label,
                    final @NotNull Runnable run) {
                final IconButton button = new IconButton(ICON, icon, Component.translatable(label), run);
                button.setTooltip(Tooltip.create(Component.translatable(label)));
                this.buttons.add(button);
            }

            @Override
            public void extractContent(final @NotNull GuiGraphicsExtractor graphics, final int mouseX,
                    final int mouseY, final boolean hovered, final float partial) {
                final Font font = WaypointListScreen.this.font;
                final int middle = this.getContentYMiddle();
                int x = this.getContentX();

                // Positions are set on every frame because the entry moves as the list scrolls.
                this.check.setPosition(x, middle - this.check.getHeight() / 2);
                this.check.extractRenderState(graphics, mouseX, mouseY, partial);
                // The text column starts after the checkbox box plus 6 pixels and the colour
                // swatch plus a small gap.
                x += Checkbox.getBoxSize(font) + 6;

                this.drawIcon(graphics, x, middle - 4);
                x += ICON - 2;

                // Buttons from the right edge.
                int right = this.getContentRight();
                // Each button takes ICON pixels with a 2-pixel gap, walking left from the
                // content's right edge; what is left over bounds the text.
                for (int i = this.buttons.size() - 1; i >= 0; i--) {
                    final IconButton button = this.buttons.get(i);
                    right -= ICON;
                    button.setPosition(right, middle - ICON / 2);
                    button.extractRenderState(graphics, mouseX, mouseY, partial);
                    right -= 2;
                }
                if (!this.distance.isEmpty()) {
                    // The distance sits 4 pixels left of the buttons, and 6 more pixels separate
                    // it from the text.
                    right -= font.width(this.distance) + 4;
                    graphics.text(font, this.distance, right, middle - 4, 0xFFD0D1D4, true);
                    right -= 6;
                }

                // Clamped to zero so a crowded row cuts its text to just the ellipsis instead of
                // using a negative width.
                final int room = Math.max(0, right - x);
                final int titleColor = this.waypoint.hidden() ? 0xFF808080 : 0xFFFFFFFF;
                // The name sits above the vertical middle and the where line below it; hidden
                // waypoints get a grey name.
                graphics.text(font, this.cut(font, this.name, room), x, middle - 9, titleColor, true);
                graphics.text(font, this.cut(font, this.where, room), x, middle + 1, 0xFF909090, false);
            }

            private @NotNull String cut(final @NotNull Font font, final @NotNull Component text,
                    final int room) {
                final String plain = text.getString();
                if (font.width(plain) <= room) return plain;
                // A too-wide text keeps the longest prefix that fits in room minus the ellipsis
                // width, then the ellipsis is appended.
                return font.plainSubstrByWidth(plain, Math.max(0, room - font.width("…"))) + "…";
            }

            /** The marker's colour as an icon: an outlined square for areas, a diagonal for lines, else a block. */
            private void drawIcon(final @NotNull GuiGraphicsExtractor graphics, final int x, final int y) {
                // Hidden waypoints draw their outline or block at alpha 0x70; an area's fill
                // always uses alpha 0x60.
                final int color = this.waypoint.hidden() ? Colors.withAlpha(0x70, this.color) : this.color;
                // A black 10-by-10 backing frames the 8-by-8 swatch.
                graphics.fill(x - 1, y - 1, x + 9, y + 9, 0xFF000000);
                if ("area".equals(this.waypoint.type())) {
                    graphics.fill(x, y, x + 8, y + 8, Colors.withAlpha(0x60, this.color));
                    graphics.fill(x, y, x + 8, y + 1, color);
                    graphics.fill(x, y + 7, x + 8, y + 8, color);
                    graphics.fill(x, y, x + 1, y + 8, color);
                    graphics.fill(x + 7, y, x + 8, y + 8, color);
                } else if ("line".equals(this.waypoint.type())) {
                    // Column i fills the pixel at row 7 - i, a diagonal from the bottom-left
                    // corner to the top-right.
                    for (int i = 0; i < 8; i++) graphics.fill(x + i, y + 7 - i, x + i + 1, y + 8 - i, color);
                } else {
                    graphics.fill(x, y, x + 8, y + 8, color);
                }
            }

            @Override
            public @NotNull List<? extends GuiEventListener> children() {
                // The checkbox comes first and the buttons follow in their display order, so
                // keyboard focus moves left to right across the row.
                final List<GuiEventListener> children = new ArrayList<>();
                children.add(this.check);
                children.addAll(this.buttons);
                return children;
            }

            @Override
            public @NotNull List<? extends NarratableEntry> narratables() {
                // Narration follows the same order as the interactive children.
                final List<NarratableEntry> narratables = new ArrayList<>();
                narratables.add(this.check);
                narratables.addAll(this.buttons);
                return narratables;
            }
        }
    }
}
