package net.evravia.taerra.mod.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.evravia.taerra.mod.pick.PickCache;
import net.evravia.taerra.mod.tile.TileCache;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.Device;
import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.evravia.taerra.mod.web.model.NavigationTarget;
import net.evravia.taerra.mod.web.model.PersonalWaypoint;
import net.evravia.taerra.mod.web.model.Player;
import net.evravia.taerra.mod.web.model.Progress;
import net.evravia.taerra.mod.web.model.ServerSettings;
import net.evravia.taerra.mod.web.model.Sky;
import net.evravia.taerra.mod.web.model.Waypoint;
import net.evravia.taerra.mod.web.model.WaypointGroup;
import net.evravia.taerra.mod.web.model.World;

import org.jetbrains.annotations.Nullable;

/**
 * The Taerra map: the server connection, the live state the GUIs render from, and the tile and marker
 * caches. {@link WebMapImpl} is its only implementation.
 */
public sealed interface WebMap permits WebMapImpl {
    String base();

    boolean unreachable();

    boolean live();

    @Nullable
    MapConfig config();

    List<World> worlds();

    /**
     * A null id is accepted. The result is null when no world matches.
     */
    @Nullable
    World world(@Nullable String id);

    List<Player> players();

    @Nullable
    Sky sky(String worldId);

    /**
     * A null uuid is accepted. The result is null when no player matches.
     */
    @Nullable
    Player player(@Nullable String uuid);

    double[] position(Player player);

    @Nullable
    Account account();

    @Nullable
    NavigationTarget navigation();

    /**
     * Changes on every navigation change.
     */
    long navigationVersion();

    /**
     * Null is accepted as a target.
     */
    void navigate(@Nullable NavigationTarget target);

    @Nullable
    Progress progress();

    /**
     * Per world. The visibility of each layer is read and set through shown and setShown.
     */
    List<Layer> markers(String worldId);

    boolean shown(Layer layer);

    void setShown(Layer layer, boolean shown);

    /**
     * Fetches the waypoint groups and reports them.
     */
    void waypointGroups(Consumer<List<WaypointGroup>> then);

    /**
     * Saves the waypoint and reports the HTTP status.
     */
    void saveWaypoint(Waypoint waypoint, boolean privateGroup, IntConsumer then);

    /**
     * Deletes the waypoint and reports the HTTP status.
     */
    void deleteWaypoint(String world, String name, boolean personal, IntConsumer then);

    /**
     * Tries a teleport and reports the HTTP status.
     */
    void teleport(String world, int x, @Nullable Integer y, int z, IntConsumer then);

    /**
     * Fetches the devices; null on failure.
     */
    void devices(Consumer<@Nullable List<Device>> then);

    /**
     * Fetches the personal waypoints; null on failure.
     */
    void personalWaypoints(Consumer<@Nullable List<PersonalWaypoint>> then);

    /**
     * Hides or shows the personal waypoints with the given names and reports the HTTP status.
     */
    void setHidden(List<String> names, boolean hidden, IntConsumer then);

    /**
     * Imports the waypoints and reports the HTTP status and body.
     */
    void importWaypoints(String mode, JsonArray waypoints, BiConsumer<Integer, @Nullable String> then);

    /**
     * Logs the device out and reports the HTTP status.
     */
    void logOutDevice(String id, IntConsumer then);

    /**
     * Fetches the server settings; null on failure.
     */
    void settings(Consumer<@Nullable ServerSettings> then);

    /**
     * Saves the raw settings JSON and reports the HTTP status and body.
     */
    void saveSettings(JsonObject settings, BiConsumer<Integer, @Nullable String> then);

    /**
     * Marks whether a settings screen is open.
     */
    void setSettingsOpen(boolean open);

    /**
     * Deletes the given areas under one layer and reports the HTTP status.
     */
    void area(String action, String world, Collection<Long> chunks, IntConsumer then);

    /**
     * Renders the world's layer and reports the HTTP status.
     */
    void render(String action, String world, IntConsumer then);

    /**
     * The deep link to this view.
     */
    String link(String world, int x, @Nullable Integer y, int z, long zoom, boolean isometric, int rotation);

    TileCache tiles();

    PickCache picks();

    /**
     * Every listener added here must be removed again with removeListener.
     */
    void addListener(WebMapListener listener);

    void removeListener(WebMapListener listener);

    void focus(@Nullable String worldId);

    void tick(String worldId);

    void close();
}
