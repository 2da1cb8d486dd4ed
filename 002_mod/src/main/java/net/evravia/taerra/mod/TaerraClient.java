package net.evravia.taerra.mod;

import java.util.Objects;

import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.config.SettingsImpl;
import net.evravia.taerra.mod.gui.hud.Minimap;
import net.evravia.taerra.mod.gui.hud.NavigationBeam;
import net.evravia.taerra.mod.gui.hud.NavigationHud;
import net.evravia.taerra.mod.gui.hud.WaypointLabels;
import net.evravia.taerra.mod.gui.screen.MapScreen;
import net.evravia.taerra.mod.gui.screen.WaypointScreen;
import net.evravia.taerra.mod.input.TaerraKeys;
import net.evravia.taerra.mod.map.MapView;
import net.evravia.taerra.mod.map.MapViewImpl;
import net.evravia.taerra.mod.navigation.Navigation;
import net.evravia.taerra.mod.session.HandshakePayload;
import net.evravia.taerra.mod.session.MapSession;
import net.evravia.taerra.mod.session.MapSessionImpl;
import net.evravia.taerra.mod.util.Dimensions;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.Account;
import net.evravia.taerra.mod.web.model.Waypoint;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fabric client entry point. It wires the map session, the HUD and level renderers and the
 * hotkeys, and keeps the settings and navigation in static fields for other code to reach.
 */
public final class TaerraClient implements ClientModInitializer {

    /** The handshake protocol version this mod speaks. */
    public static final int PROTOCOL = 4;

    /**
     * Null until onInitializeClient has run, so settings() throws before that.
     */
    private static @Nullable Settings settings;
    /**
     * Created when the class loads, so navigation() works even before initialization.
     */
    private static final Navigation NAVIGATION = new Navigation();

    private MapSession session;
    private MapView screenView;

    /** The mod's settings; available once client initialization has run. */
    public static @NotNull Settings settings() {
        return Objects.requireNonNull(settings, "TAERRA is not initialized");
    }

    /** Client-side navigation state. */
    public static @NotNull Navigation navigation() {
        return NAVIGATION;
    }

    @Override
    public void onInitializeClient() {
        Settings settings =
                SettingsImpl.load(FabricLoader.getInstance().getConfigDir()
                        .resolve("taerra.json"));
        TaerraClient.settings = settings;
        session = new MapSessionImpl(PROTOCOL, settings);
        // The view used by the full-screen map; it does not follow the player.
        screenView = new MapViewImpl(settings, 4.0, false);

        // The handshake payload travels both ways during play.
        PayloadTypeRegistry.clientboundPlay().register(HandshakePayload.TYPE, HandshakePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HandshakePayload.TYPE, HandshakePayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(HandshakePayload.TYPE,
                (payload, context) -> session.connect(payload));
        // Offer our version once the server registers the handshake channel.
        ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            // Only servers that registered the handshake channel are sent our version.
            if (channels.contains(HandshakePayload.TYPE.id())) {
                sender.sendPacket(HandshakePayload.version());
            }
        });

        // The session ends on disconnect and when a new configuration phase starts.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> close());
        // client.execute queues close onto the client's main thread, the same thread tick() uses
        // the session on.
        ClientConfigurationConnectionEvents.INIT.register(
                (handler, client) -> client.execute(this::close));

        TaerraKeys.register();
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);

        // The minimap slots into the HUD stack, just before the chat; the vanilla
        // status effects are drawn below it.
        Minimap minimap = new Minimap(session, settings);
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("taerra", "minimap"), minimap);
        HudElementRegistry.replaceElement(VanillaHudElements.MOB_EFFECTS, minimap::below);
        // Waypoint labels render into the level.
        LevelRenderEvents.COLLECT_SUBMITS.register(new WaypointLabels(session, settings));
        // The navigation banner is drawn above the boss bar, and the navigation beam
        // renders into the level.
        NavigationHud hud = new NavigationHud(session, NAVIGATION);
        HudElementRegistry.replaceElement(VanillaHudElements.BOSS_BAR,
                original -> hud.above(original));
        LevelRenderEvents.COLLECT_SUBMITS.register(new NavigationBeam(NAVIGATION));
    }

    /** Ends the map session and drops the navigation target. */
    private void close() {
        session.close();
        NAVIGATION.forget();
    }

    /**
     * Runs at the end of every client tick. Each key loop drains all presses queued since the last
     * tick.
     */
    private void tick(final Minecraft client) {
        // The session is ticked first so that navigation reads this tick's map.
        session.tick(Dimensions.current());
        NAVIGATION.tick(session.map(), client.player, Dimensions.current());

        // Drain every queued press of each key.
        while (TaerraKeys.STOP_NAVIGATION.consumeClick()) {
            NAVIGATION.stop();
        }
        while (TaerraKeys.WAYPOINT_LIST.consumeClick()) {
            WebMap map = session.map();
            // The waypoint list needs a personal account. A press without one only shows the
            // unavailable message, and the loop goes on to drain the remaining presses.
            if (map == null || map.account() == null || !map.account().personal()) {
                if (client.player != null) {
                    client.player.sendOverlayMessage(session.unavailable());
                }
                continue;
            }
            // Open the map with the waypoint list shown.
            MapScreen screen = new MapScreen(map, screenView, settings());
            client.setScreenAndShow(screen);
            screen.openWaypointList();
        }
        // The add key opens a fresh waypoint at the player's position.
        while (TaerraKeys.ADD_WAYPOINT.consumeClick()) {
            WebMap map = session.map();
            Account account = map == null ? null : map.account();
            // No player in the world means no position to place the waypoint at.
            if (client.player == null) {
                continue;
            }
            // Account is null whenever map is, so this also covers a missing map. A waypoint needs
            // markers or personal rights and a map world for the current dimension.
            if (account == null || (!account.markers() && !account.personal())
                    || map.world(Dimensions.current()) == null) {
                client.player.sendOverlayMessage(session.unavailable());
                continue;
            }
            client.setScreenAndShow(new WaypointScreen(null, map,
                    Waypoint.create(Dimensions.current(), client.player.getBlockX(),
                            client.player.getBlockY(), client.player.getBlockZ()),
                    () -> {
                    }));
        }

        while (TaerraKeys.OPEN_MAP.consumeClick()) {
            WebMap map = session.map();
            if (map != null) {
                client.setScreenAndShow(new MapScreen(map, screenView, settings()));
            } else if (client.player != null) {
                client.player.sendOverlayMessage(session.unavailable());
            }
        }

        // Minimap hotkeys: toggle, zoom and the waypoint labels. The settings are only
        // saved when one of them changed something.
        Settings settings = settings();
        // A press at a zoom limit still sets this flag, but save() skips the write when the JSON
        // is unchanged.
        boolean changed = false;
        while (TaerraKeys.TOGGLE_MINIMAP.consumeClick()) {
            settings.setMinimap(!settings.minimap());
            changed = true;
        }
        while (TaerraKeys.MINIMAP_ZOOM_IN.consumeClick()) {
            // Each press steps once, capped by the map's closest zoom; the setter then clamps to
            // 0..6. From 3, with closestZoom 5, three queued presses end at 5.
            settings.setMinimapZoom(Math.min(settings.minimapZoom() + 1, Minimap.closestZoom(session.map())));
            changed = true;
        }
        while (TaerraKeys.MINIMAP_ZOOM_OUT.consumeClick()) {
            // Mirrors zoom in, floored at the map's farthest zoom.
            settings.setMinimapZoom(Math.max(settings.minimapZoom() - 1, Minimap.farthestZoom(session.map())));
            changed = true;
        }
        while (TaerraKeys.TOGGLE_WAYPOINTS.consumeClick()) {
            settings.setWaypointLabels(!settings.waypointLabels());
            changed = true;
        }
        if (changed) {
            settings.save();
        }
    }
}
