/*
 * Keeps the mod's client-side copy of a web map server and drives its connection to it. Each tick
 * first loads the map config over HTTP, then opens a WebSocket, then subscribes to the viewed
 * world and sends keep-alive pings; each stage returns early until the one before it has
 * succeeded. HTTP results and socket frames are handed back through client.execute or
 * Minecraft.getInstance().execute before they touch the fields, and receive dispatches pushed
 * messages into the tile and pick caches, the player, sky and navigation fields, and stale-marker
 * flags. Listeners are told of changes, and waypoint, settings, device and admin calls are thin
 * wrappers that post JSON bodies through the client.
 */
package net.evravia.taerra.mod.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Type;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.pick.PickCache;
import net.evravia.taerra.mod.pick.PickCacheImpl;
import net.evravia.taerra.mod.tile.TileCache;
import net.evravia.taerra.mod.tile.TileCacheImpl;
import net.evravia.taerra.mod.tile.TileKey;
import net.evravia.taerra.mod.util.Toasts;
import net.evravia.taerra.mod.util.Urls;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.Device;
import net.evravia.taerra.mod.web.model.Layer;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.evravia.taerra.mod.web.model.MarkerTexts;
import net.evravia.taerra.mod.web.model.NavigationTarget;
import net.evravia.taerra.mod.web.model.PersonalWaypoint;
import net.evravia.taerra.mod.web.model.Player;
import net.evravia.taerra.mod.web.model.Progress;
import net.evravia.taerra.mod.web.model.ServerSettings;
import net.evravia.taerra.mod.web.model.Sky;
import net.evravia.taerra.mod.web.model.Waypoint;
import net.evravia.taerra.mod.web.model.WaypointGroup;
import net.evravia.taerra.mod.web.model.World;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Fields are plain, unsynchronised state, so every write goes through a callback queued with
 * client.execute or Minecraft.getInstance().execute rather than from the HTTP or socket threads
 * directly.
 */
public final class WebMapImpl implements WebMap {

    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    /**
     * Gson needs these TypeTokens to rebuild the generic list and map types, which are erased at
     * runtime and could not be passed as plain classes.
     */
    private static final Type WORLDS = new TypeToken<List<World>>() {
    }.getType();
    private static final Type PLAYERS = new TypeToken<List<Player>>() {
    }.getType();
    private static final Type SKIES = new TypeToken<Map<String, Sky>>() {
    }.getType();
    private static final Type LAYERS = new TypeToken<List<Layer>>() {
    }.getType();
    private static final Type EDITORS = new TypeToken<List<ServerSettings.Editor>>() {
    }.getType();
    private static final Type GROUPS = new TypeToken<List<WaypointGroup>>() {
    }.getType();
    private static final Type DEVICES = new TypeToken<List<Device>>() {
    }.getType();
    private static final Type PERSONAL = new TypeToken<List<PersonalWaypoint>>() {
    }.getType();
    /**
     * Keep-alive pings go out every 20 s on a live socket, a failed or closed socket is retried
     * after 5 s, and a config fetch that fails is retried after 10 s.
     */
    private static final long KEEP_ALIVE_MILLIS = 20_000L;
    private static final long RECONNECT_MILLIS = 5_000L;
    private static final long UNREACHABLE_RETRY_MILLIS = 10_000L;

    /** How fast a player marker catches up with the position the server reported. */
    private static final double GLIDE_PER_SECOND = 6.0D;

    /** A report further away than this is a teleport, not travel, and is not glided over. */
    private static final double JUMP_BLOCKS = 32.0D;

    private final WebClient client;
    /**
     * A key here means the world's markers were asked for at least once; refreshMarkers ignores
     * worlds without a key, and an empty list stands in while the first fetch is pending.
     */
    private final Map<String, List<Layer>> markers = new HashMap<>();
    /**
     * Last drawn position per player uuid, read and written by position and pruned in setPlayers.
     */
    private final Map<String, Shown> shown = new HashMap<>();
    /**
     * User overrides of layer visibility by layer id; a layer with no entry falls back to its own
     * shown() default.
     */
    private final Map<String, Boolean> layers = new HashMap<>();
    private final List<WebMapListener> listeners = new ArrayList<>();
    /**
     * Worlds whose marker layers are refetched the next time markers() is called for them.
     */
    private final Set<String> staleMarkers = new HashSet<>();
    private final TileCache tiles;
    private final PickCache picks;

    private @Nullable MapConfig config;
    private List<World> worlds = List.of();
    private List<Player> players = List.of();
    private Map<String, Sky> skies = Map.of();
    private @Nullable Account account;
    private @Nullable NavigationTarget navigation;
    /**
     * Goes up on every setNavigation call, even with an equal target, so readers can spot a change
     * by comparing numbers.
     */
    private long navigationVersion;
    private @Nullable Progress progress;
    /**
     * Set only after a successful connect and cleared by disconnected or close; live() reports
     * whether it is set.
     */
    private @Nullable WebSocket socket;
    private boolean settingsOpen;
    /**
     * World subscribed on the current socket; connect resets it to null so the next tick
     * subscribes again on the new link.
     */
    private @Nullable String subscribed;
    private @Nullable String focused;
    /**
     * The connecting and loadingConfig flags stop tick from starting a second attempt while one is
     * in flight, and closed makes a connect that finishes after close abort its socket.
     */
    private boolean connecting;
    private boolean closed;
    private boolean loadingConfig;
    private boolean unreachable;
    /**
     * Times in epoch milliseconds checked against System.currentTimeMillis in tick; starting at
     * zero, the first tick tries at once.
     */
    private long nextConfigTry;
    private long nextPing;
    private long nextConnect;

    /**
     * The pick cache gets a supplier rather than a value, so it sees the config once loadConfig
     * stores it.
     */
    public WebMapImpl(final WebClient client, final Settings settings) {
        this.client = client;
        this.tiles = new TileCacheImpl(client, settings);
        this.picks = new PickCacheImpl(client, this::config);
    }

    @Override
    public String base() {
        return this.client.base();
    }

    @Override
    public boolean unreachable() {
        return this.unreachable;
    }

    @Override
    public boolean live() {
        return this.socket != null;
    }

    @Override
    public @Nullable MapConfig config() {
        return this.config;
    }

    @Override
    public List<World> worlds() {
        return this.worlds;
    }

    @Override
    public @Nullable World world(final @Nullable String name) {
        // A null name matches nothing, since equals(null) is false.
        return this.worlds.stream().filter(it -> it.name().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<Player> players() {
        return this.players;
    }

    @Override
    public @Nullable Sky sky(final String world) {
        return this.skies.get(world);
    }

    @Override
    public @Nullable Player player(final @Nullable String uuid) {
        return this.players.stream().filter(it -> it.uuid().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * Called per frame; each call moves the stored marker toward the reported position and records
     * when, so the glide depends on elapsed time rather than frame rate.
     */
    @Override
    public double[] position(final Player player) {
        final long now = System.nanoTime();
        final Shown last = this.shown.get(player.uuid());
        // Snaps when there is no earlier position, the world changed, or the x/z Manhattan gap
        // exceeds 32 blocks; from (0,0) a report at (20,15) gives 35 and snaps. Height is not part
        // of the check.
        if (last == null || !last.world().equals(player.world()) || Math.abs(last.x() - player.x())
            + Math.abs(last.z() - player.z()) > JUMP_BLOCKS) {
            this.shown.put(player.uuid(), new Shown(player.world(), player.x(), player.y(), player.z(), now));
            return new double[] {player.x(), player.y(), player.z()};
        }
        // Exponential approach: at 60 fps the gap is 1/60 s, so step = 1 - e^-0.1 ≈ 0.095 of the
        // remaining distance per frame, and after one second about 99.75 % is covered.
        final double step = 1 - Math.exp(-GLIDE_PER_SECOND * (now - last.at()) / 1e9D);
        final Shown next = new Shown(player.world(), last.x() + (player.x() - last.x()) * step,
            last.y() + (player.y() - last.y()) * step, last.z() + (player.z() - last.z()) * step, now);
        this.shown.put(player.uuid(), next);
        return new double[] {next.x(), next.y(), next.z()};
    }

    @Override
    public @Nullable Account account() {
        return this.account;
    }

    @Override
    public @Nullable NavigationTarget navigation() {
        return this.navigation;
    }

    @Override
    public long navigationVersion() {
        return this.navigationVersion;
    }

    @Override
    public void navigate(final @Nullable NavigationTarget target) {
        // The status is ignored; the local target changes only when the server pushes a navigation
        // message or refreshAccount fetches it again.
        this.client.send(target == null ? "DELETE" : "PUT", "/api/navigation", target, status -> {
        });
    }

    private void setNavigation(final @Nullable NavigationTarget target) {
        this.navigation = target;
        this.navigationVersion++;
    }

    @Override
    public @Nullable Progress progress() {
        return this.progress;
    }

    /**
     * The first call for a world returns an empty list and starts a fetch; the placeholder must go
     * in before refreshMarkers, which skips worlds without a key.
     */
    @Override
    public List<Layer> markers(final String world) {
        final List<Layer> layers = this.markers.get(world);
        if (layers == null) {
            this.markers.put(world, List.of());
            refreshMarkers(world);
            return List.of();
        }
        // remove returns true once, so a stale world triggers a single refetch however often it is
        // read.
        if (this.staleMarkers.remove(world)) {
            // Show the old layers until the fresh ones arrive.
            refreshMarkers(world);
        }
        return layers;
    }

    @Override
    public boolean shown(final Layer layer) {
        // Uses the override when the user toggled the layer, otherwise the layer's own default.
        return this.layers.getOrDefault(layer.id(), layer.shown());
    }

    @Override
    public void setShown(final Layer layer, final boolean shown) {
        this.layers.put(layer.id(), shown);
    }

    @Override
    public void waypointGroups(final Consumer<List<WaypointGroup>> then) {
        // A failed fetch reaches the caller as an empty list rather than null.
        this.client.<List<WaypointGroup>>json("/api/waypoints/groups", GROUPS,
            groups -> then.accept(groups == null ? List.of() : groups));
    }

    @Override
    public void saveWaypoint(final Waypoint waypoint, final boolean privateGroup, final IntConsumer then) {
        // The body is built conditionally, so a mutable HashMap is used; a personal waypoint never
        // sends a group, and an empty group name is left out.
        final Map<String, Object> body = new HashMap<>();
        body.put("name", waypoint.name());
        body.put("color", waypoint.color());
        body.put("description", waypoint.description());
        if (waypoint.personal()) {
            body.put("personal", true);
        } else if (!waypoint.group().isEmpty()) {
            body.put("group", waypoint.group());
        }
        body.put("privateGroup", privateGroup);
        body.put("world", waypoint.world());
        // Without points the waypoint is a single spot with x, z and an optional y; with points it
        // is a shape sent with its type and smoothing.
        if (waypoint.points() == null) {
            body.put("x", waypoint.x());
            if (waypoint.y() != null) {
                body.put("y", waypoint.y());
            }
            body.put("z", waypoint.z());
        } else {
            body.put("type", waypoint.type());
            body.put("points", waypoint.points());
            body.put("smooth", waypoint.smooth());
        }
        if (waypoint.previous() != null) {
            body.put("previous", waypoint.previous());
        }
        // The wrapped callback refetches the waypoint's world markers when the server answers 204,
        // then passes the status on.
        this.client.send("PUT", "/api/waypoints", body, this.refreshing(waypoint.world(), then));
    }

    @Override
    public void deleteWaypoint(final String world, final String name, final boolean personal, final IntConsumer then) {
        // The name is escaped as a path segment, and personal waypoints are flagged by a query
        // parameter.
        this.client.send("DELETE", "/api/waypoints/" + Urls.segment(name) + (personal ? "?personal=true" : ""), null,
            this.refreshing(world, then));
    }

    @Override
    public void devices(final Consumer<@Nullable List<Device>> then) {
        // A transport failure, a non-200 status or unreadable JSON all give the caller null;
        // response is read only when there was no failure, and the result is handed over through
        // client.execute.
        this.client.get("/api/account/sessions", null).handle((response, failure) -> {
            List<Device> devices = null;
            if (failure == null && response.statusCode() == 200) {
                try {
                    devices = GSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), DEVICES);
                } catch (final RuntimeException e) {
                    LOG.warn("TAERRA: unreadable device list: {}", e.toString());
                }
            }
            final List<Device> found = devices;
            this.client.execute(() -> then.accept(found));
            return null;
        });
    }

    @Override
    public void personalWaypoints(final Consumer<@Nullable List<PersonalWaypoint>> then) {
        // Null on any status other than 200, a missing body or JSON that fails to parse.
        this.client.request("GET", "/api/waypoints/personal", null, (status, body) -> {
            List<PersonalWaypoint> waypoints = null;
            if (status == 200 && body != null) {
                try {
                    waypoints = GSON.fromJson(body, PERSONAL);
                } catch (final RuntimeException e) {
                    LOG.warn("TAERRA: unreadable waypoint list: {}", e.toString());
                }
            }
            then.accept(waypoints);
        });
    }

    @Override
    public void setHidden(final List<String> names, final boolean hidden, final IntConsumer then) {
        // Map.of throws on null values, so names must not be null.
        this.client.send("PUT", "/api/waypoints/personal/hidden",
            Map.of("names", names, "hidden", hidden), then);
    }

    @Override
    public void importWaypoints(final String mode, final JsonArray waypoints,
        final BiConsumer<Integer, @Nullable String> then) {
        final JsonObject body = new JsonObject();
        body.addProperty("mode", mode);
        body.add("waypoints", waypoints);
        // The status and body from the server reach the caller unchanged.
        this.client.request("POST", "/api/waypoints/personal/import", body, then);
    }

    @Override
    public void settings(final Consumer<@Nullable ServerSettings> then) {
        // Null on any status other than 200, a missing body or JSON that fails to parse.
        this.client.request("GET", "/api/settings", null, (status, body) -> {
            ServerSettings settings = null;
            if (status == 200 && body != null) {
                try {
                    settings = GSON.fromJson(body, ServerSettings.class);
                } catch (final RuntimeException e) {
                    LOG.warn("TAERRA: unreadable settings: {}", e.toString());
                }
            }
            then.accept(settings);
        });
    }

    @Override
    public void saveSettings(final JsonObject edit, final BiConsumer<Integer, @Nullable String> then) {
        this.client.request("PUT", "/api/settings", edit, then);
    }

    @Override
    public void setSettingsOpen(final boolean open) {
        // The flag is kept so that connect can announce an open screen again on a new socket; send
        // drops the message when no socket is live.
        this.settingsOpen = open;
        this.send(Map.of("type", "settings", "open", open, "client", "mod"));
    }

    @Override
    public void logOutDevice(final String id, final IntConsumer then) {
        this.client.send("DELETE", "/api/account/sessions/" + Urls.segment(id), null, then);
    }

    @Override
    public void teleport(final String world, final int x, final @Nullable Integer y, final int z,
        final IntConsumer then) {
        // y is sent only when given.
        final Map<String, Object> target = new HashMap<>();
        target.put("world", world);
        target.put("x", x);
        if (y != null) {
            target.put("y", y);
        }
        target.put("z", z);
        this.client.send("POST", "/api/teleport", target, then);
    }

    @Override
    public void render(final String action, final String world, final IntConsumer then) {
        this.client.send("POST", "/api/render", Map.of("action", action, "world", world), then);
    }

    /**
     * Example: key 0x00000003FFFFFFFB splits into x 3 from the arithmetic shift and z -5 from the
     * low int, sent as the pair [3, -5].
     */
    @Override
    public void area(final String action, final String world, final Collection<Long> chunks, final IntConsumer then) {
        // Chunk keys pack x into the high half and z into the low half.
        this.client.send("POST", "/api/area", Map.of(
            "action", action,
            "world", world,
            "chunks", chunks.stream().map(key -> new int[] {(int) (key >> 32), key.intValue()}).toList()),
            then);
    }

    @Override
    public String link(final String world, final int x, final @Nullable Integer y, final int z, final long zoom,
        final boolean isometric, final int rotation) {
        // With x 10, z -4, zoom 2, isometric and rotation 90 the fragment reads
        // world=…&x=10&z=-4&zoom=2&view=iso&r=90; y is inserted before view only when given.
        final StringJoiner params = new StringJoiner("&");
        params.add("world=" + Urls.query(world));
        params.add("x=" + x);
        params.add("z=" + z);
        params.add("zoom=" + zoom);
        if (y != null) {
            params.add("y=" + y);
        }
        if (isometric) {
            params.add("view=iso");
            params.add("r=" + rotation);
        }
        return this.base() + "/#" + params;
    }

    @Override
    public TileCache tiles() {
        return this.tiles;
    }

    @Override
    public PickCache picks() {
        return this.picks;
    }

    @Override
    public void addListener(final WebMapListener listener) {
        // Notifications iterate over a copy of this list, so a listener may remove itself while
        // being called.
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(final WebMapListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void focus(final @Nullable String world) {
        // Null goes back to following the world the player stands in.
        this.focused = world;
    }

    @Override
    public void tick(final String playerWorld) {
        // The map follows the focused world, falling back to where the player stands.
        final String world = this.focused != null ? this.focused : playerWorld;
        final long now = System.currentTimeMillis();
        if (this.config == null) {
            // A config reload that is already running is not doubled, and after a failure the 10 s
            // delay in nextConfigTry applies.
            if (!this.loadingConfig && now >= this.nextConfigTry) {
                loadConfig();
            }
            return;
        }
        if (this.socket == null) {
            if (!this.connecting && now >= this.nextConnect) {
                connect();
            }
            return;
        }
        // An empty world name never subscribes; on a change the world's tiles and picks are
        // refreshed before the server is asked for its updates.
        if (!world.isEmpty() && !world.equals(this.subscribed)) {
            this.subscribed = world;
            this.tiles.refreshWorld(world);
            this.picks.refreshWorld(world);
            this.send(Map.of("type", "subscribe", "world", world));
        }
        // nextPing starts at zero, so the first tick on a live socket pings straight away.
        if (now >= this.nextPing) {
            this.nextPing = now + KEEP_ALIVE_MILLIS;
            this.send(Map.of("type", "ping"));
        }
    }

    @Override
    public void close() {
        // closed is set before anything else so that a connect completing later aborts its socket
        // rather than installing it.
        this.closed = true;
        this.client.close();
        if (this.socket != null) {
            this.socket.abort();
            this.socket = null;
        }
        this.tiles.close();
    }

    /** Repaint a world's markers once the server admits it changed them; the status passes on. */
    private IntConsumer refreshing(final String world, final IntConsumer then) {
        return status -> {
            // Only 204 starts a marker refetch; the caller's callback runs right after the fetch
            // is started, not after it finishes.
            if (status == 204) {
                refreshMarkers(world);
            }
            then.accept(status);
        };
    }

    private void loadConfig() {
        this.loadingConfig = true;
        // loadingConfig stays true until configLoaded runs on the client thread, which is the only
        // place it is cleared.
        this.client.get("/api/config", null).handle((response, error) -> {
            MapConfig parsed = null;
            // The reason starts as the transport error or the HTTP status and is replaced by the
            // parse error if parsing throws; an empty 200 body parses to null and is reported as
            // HTTP 200.
            String reason = error == null ? "HTTP " + response.statusCode() : error.toString();
            if (error == null && response.statusCode() == 200) {
                try {
                    parsed = GSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), MapConfig.class);
                } catch (final RuntimeException e) {
                    reason = e.toString();
                }
            }
            final MapConfig config = parsed;
            final String failure = reason;
            this.client.execute(() -> configLoaded(config, failure));
            return null;
        });
    }

    private void configLoaded(final @Nullable MapConfig config, final String failure) {
        this.loadingConfig = false;
        // The warning and toast fire only on the change into the unreachable state, so the retries
        // every 10 s stay quiet; an earlier config, if any, is kept.
        if (config == null) {
            if (!this.unreachable) {
                LOG.warn("TAERRA: the web map at {} did not answer: {}", this.base(), failure);
                Toasts.show(Component.translatable("taerra.unreachable"),
                    Component.translatable("taerra.unreachable.detail", this.base()));
            }
            this.unreachable = true;
            this.nextConfigTry = System.currentTimeMillis() + UNREACHABLE_RETRY_MILLIS;
            return;
        }
        // With a config stored, the next tick moves on to connecting the socket.
        this.unreachable = false;
        this.config = config;
        refreshWorlds();
        refreshPlayers();
        refreshAccount();
    }

    private void refreshMarkers(final String world) {
        if (!this.markers.containsKey(world)) {
            return;
        }
        // A failed fetch empties the world's layers; successful layers pass through
        // MarkerTexts.localize before listeners hear of the change.
        this.client.<List<Layer>>json("/api/markers/" + Urls.segment(world), LAYERS, layers -> {
            this.markers.put(world, layers == null ? List.of() : layers.stream().map(MarkerTexts::localize).toList());
            List.copyOf(this.listeners).forEach(listener -> listener.markersChanged(world));
        });
    }

    private void refreshAccount() {
        // A null navigation from a failed fetch clears the target and still bumps the version.
        this.client.<Account>json("/api/account", Account.class, account -> this.account = account);
        this.client.json("/api/navigation", NavigationTarget.class, this::setNavigation);
    }

    private void refreshWorlds() {
        this.client.<List<World>>json("/api/worlds", WORLDS, worlds -> {
            // Null from a failed fetch becomes an empty list.
            this.worlds = worlds == null ? List.of() : List.copyOf(worlds);
            List.copyOf(this.listeners).forEach(WebMapListener::worldsChanged);
        });
        this.client.json("/api/sky", SKIES, this::setSkies);
    }

    private void refreshPlayers() {
        this.client.json("/api/players", PLAYERS, this::setPlayers);
    }

    private void setSkies(final @Nullable Map<String, Sky> skies) {
        // Null becomes an empty map.
        this.skies = skies == null ? Map.of() : Map.copyOf(skies);
    }

    private void setPlayers(final @Nullable List<Player> players) {
        this.players = players == null ? List.of() : List.copyOf(players);
        // Positions of players no longer listed are dropped, so a player who comes back snaps to
        // the reported spot instead of gliding from an old one.
        this.shown.keySet().retainAll(this.players.stream().map(Player::uuid).toList());
        List.copyOf(this.listeners).forEach(WebMapListener::playersChanged);
    }

    private void send(final Map<String, ?> message) {
        if (this.socket != null) {
            // Each message is sent whole as one final text frame; with no socket it is silently
            // dropped.
            this.socket.sendText(GSON.toJson(message), true);
        }
    }

    private void connect() {
        this.connecting = true;
        // The completion hops to the game thread; a failed attempt arrives with a null socket and
        // only schedules a retry 5 s later.
        this.client.socket(new SocketListener()).whenComplete((socket, failure) -> Minecraft.getInstance().execute(() -> {
            this.connecting = false;
            if (this.closed) {
                if (socket != null) {
                    socket.abort();
                }
                return;
            }
            if (socket == null) {
                this.nextConnect = System.currentTimeMillis() + RECONNECT_MILLIS;
                return;
            }
            this.socket = socket;
            // Updates were missed while the link was down, so subscription, tile and pick caches
            // and worlds are all refreshed for the new socket.
            this.subscribed = null;
            this.tiles.refreshAll();
            this.picks.refreshAll();
            refreshWorlds();
            // Markers that changed while the link was down are fetched again.
            this.staleMarkers.addAll(this.markers.keySet());
            if (this.settingsOpen) {
                // Tell the new connection that the settings screen is still open.
                this.send(Map.of("type", "settings", "open", true, "client", "mod"));
                final List<WebMapListener> copy = List.copyOf(this.listeners);
                // Long.MAX_VALUE tells listeners the revision is unknown after a reconnect, as
                // WebMapListener documents.
                copy.forEach(listener -> listener.settingsChanged(Long.MAX_VALUE));
            }
        }));
    }

    private void disconnected(final WebSocket socket) {
        // A late close from an older socket must not drop a newer one, so only the current socket
        // is cleared.
        if (this.socket == socket) {
            this.socket = null;
            this.progress = null;
            this.nextConnect = System.currentTimeMillis() + RECONNECT_MILLIS;
        }
    }

    /** Applied on the client thread. */
    private void receive(final JsonObject message) {
        // A message with no type becomes the empty string and falls through to the default case,
        // which ignores it.
        final String type = message.has("type") ? message.get("type").getAsString() : "";
        switch (type) {
            case "tile_updated" -> {
                // A bulk update invalidates every tile and pick; otherwise each entry names one
                // tile.
                if (message.has("bulk")) {
                    this.tiles.refreshAll();
                    this.picks.refreshAll();
                } else {
                    final String world = message.get("world").getAsString();
                    for (final JsonElement element : message.getAsJsonArray("tiles")) {
                        final JsonArray tile = element.getAsJsonArray();
                        // The first three ints are passed in order, a fourth element equal to
                        // "isometric" sets the flag and a fifth int defaults to 0; [4, -2, 1]
                        // gives false, 0, 4, -2, 1 and [4, -2, 1, "isometric", 90] gives true, 90,
                        // 4, -2, 1.
                        final TileKey key = new TileKey(world, tile.size() > 3 && "isometric".equals(tile.get(3).getAsString()),
                            tile.size() > 4 ? tile.get(4).getAsInt() : 0, tile.get(0).getAsInt(), tile.get(1).getAsInt(),
                            tile.get(2).getAsInt());
                        this.tiles.refresh(key);
                        this.picks.refresh(key);
                    }
                }
            }
            case "players" -> setPlayers(GSON.fromJson(message.get("data"), PLAYERS));
            case "sky" -> this.setSkies(GSON.fromJson(message.get("data"), SKIES));
            // A null target clears the navigation and still bumps the version.
            case "navigation" -> this.setNavigation(GSON.fromJson(message.get("target"), NavigationTarget.class));
            case "markers" -> {
                final String world = message.get("world").getAsString();
                // Only worlds already requested are marked; the refetch waits until markers() is
                // next called for that world.
                if (this.markers.containsKey(world)) {
                    this.staleMarkers.add(world);
                }
            }
            case "worlds" -> {
                refreshWorlds();
                refreshPlayers();
            }
            // An account change can alter what the server shows, so account, worlds and every
            // requested world's markers are fetched again.
            case "account" -> {
                refreshAccount();
                refreshWorlds();
                this.staleMarkers.addAll(this.markers.keySet());
            }
            // The whole message, type field included, is parsed as the progress object.
            case "progress" -> this.progress = GSON.fromJson(message, Progress.class);
            case "config" -> {
                // The current config is kept until the reload succeeds.
                if (!this.loadingConfig) {
                    loadConfig();
                }
            }
            case "settings" -> {
                // A settings message without a revision throws here and is logged by onText's
                // handler.
                final long revision = message.get("revision").getAsLong();
                List.copyOf(this.listeners).forEach(listener -> listener.settingsChanged(revision));
            }
            case "settings_editors" -> {
                final List<ServerSettings.Editor> editors = GSON.fromJson(message.get("editors"), EDITORS);
                List.copyOf(this.listeners).forEach(listener -> listener.settingsEditors(editors));
            }
            default -> { }
        }
    }

    /** Where a player's marker is drawn, and when it was drawn there. */
    private record Shown(String world, double x, double y, double z, long at) {
    }

    /**
     * Joins text fragments into whole messages and queues each one for receive on the client
     * thread; closing and errors both go to disconnected.
     */
    private final class SocketListener implements WebSocket.Listener {

        /**
         * Holds the fragments of the message being received, and is emptied once the last fragment
         * arrives.
         */
        private final StringBuilder text = new StringBuilder();

        @Override
        public @Nullable CompletionStage<?> onText(@NotNull final WebSocket socket, final CharSequence data,
            final boolean last) {
            // Returning null lets the socket reuse data once this method returns, so the fragment
            // is copied into the builder first.
            this.text.append(data);
            if (last) {
                final String message = this.text.toString();
                this.text.setLength(0);
                WebMapImpl.this.client.execute(() -> {
                    try {
                        WebMapImpl.this.receive(JsonParser.parseString(message).getAsJsonObject());
                    } catch (final RuntimeException e) {
                        // A frame this side does not understand is logged and dropped.
                        LOG.warn("TAERRA: unreadable socket message: {}", e.toString());
                    }
                });
            }
            // One more message is requested after each fragment; without this the socket would
            // stop delivering.
            socket.request(1);
            return null;
        }

        @Override
        public @Nullable CompletionStage<?> onClose(final WebSocket socket, final int code,
            final String reason) {
            // Closing and errors both end in disconnected, which schedules the reconnect.
            WebMapImpl.this.client.execute(() -> WebMapImpl.this.disconnected(socket));
            return null;
        }

        @Override
        public void onError(final WebSocket socket, final Throwable error) {
            WebMapImpl.this.client.execute(() -> WebMapImpl.this.disconnected(socket));
        }
    }
}
