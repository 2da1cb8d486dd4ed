package net.evravia.taerra.web.socket;

import io.javalin.websocket.WsConfig;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.evravia.taerra.web.auth.Viewer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the map's WebSocket clients. Consumers depend on this instead of the implementation.
 */
public sealed interface MapWebSocketHandler permits MapWebSocketHandlerImpl {

    /**
     * Attaches the connect, close, message, and error callbacks to an incoming WebSocket endpoint.
     *
     * @param ws websocket configuration to attach callbacks to
     */
    void configure(@NotNull WsConfig ws);

    /**
     * Sends a message to every viewer currently subscribed to the given world.
     *
     * @param world world name
     * @param message JSON message
     */
    void broadcastToWorld(@NotNull String world, @NotNull String message);

    /**
     * Sends a per-viewer message to every viewer subscribed to the given world; a null result skips
     * that viewer.
     *
     * @param world world name
     * @param message builds the message for a viewer, or null to skip
     */
    void broadcastToWorld(@NotNull String world, @NotNull Function<Viewer, String> message);

    /**
     * Sends a message to every connected viewer.
     *
     * @param message JSON message
     */
    void broadcast(@NotNull String message);

    /**
     * Sends a per-viewer message to every connected viewer; a null result skips that viewer.
     *
     * @param message builds the message for a viewer, or null to skip
     */
    void broadcast(@NotNull Function<Viewer, String> message);

    /**
     * Advises the viewer that their marker set changed and should be fetched again.
     *
     * @param viewer affected viewer
     */
    void refreshMarkers(@NotNull UUID viewer);

    /**
     * Sends a JSON message to every connection of the given member.
     *
     * @param viewer member
     * @param message message to serialise
     */
    void sendTo(@NotNull UUID viewer, @NotNull Object message);

    /**
     * Sends the current render-job progress to every viewer. Viewers who cannot see the job's
     * world get the message without it instead. A repeat of the last message is skipped.
     *
     * @param world world of the job's first map, or null if none
     * @param message full message for viewers who can see that world
     * @param withoutWorld message for everyone else, with no world named
     */
    void publishProgress(@Nullable String world, @NotNull String message, @NotNull String withoutWorld);

    /**
     * Returns the number of connected clients subscribed to the given world.
     *
     * @param world world name
     * @return subscriber count
     */
    int clientCount(@NotNull String world);

    /**
     * Re-checks every connected client's viewer against its session: clients whose viewer changed
     * are told so, and subscriptions to worlds they may no longer see are dropped.
     */
    void revalidate();

    /**
     * Sends a message only to clients allowed to change map settings.
     *
     * @param message message to send
     */
    void broadcastToConfigurers(@NotNull String message);

    /**
     * Every member currently editing map settings, of either client.
     *
     * @return editors, sorted by name
     */
    @NotNull
    List<Editor> settingsEditors();

    /**
     * A member's presence in the map settings editor.
     *
     * @param uuid member's UUID; unique among the editors of a client
     * @param name member's name
     * @param client client that is open
     */
    record Editor(@NotNull UUID uuid, @NotNull String name, @NotNull String client) {}
}
