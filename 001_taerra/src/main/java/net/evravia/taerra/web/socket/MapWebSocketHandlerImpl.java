package net.evravia.taerra.web.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsErrorContext;
import io.javalin.websocket.WsMessageContext;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.logging.Level;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.auth.WebSessions;
import net.evravia.taerra.web.http.Requests;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks open map WebSocket connections, sends them server-push messages, and keeps the session
 * each viewer connected with up to date. A subscription is only accepted for a world the
 * connection's viewer may see.
 */
public final class MapWebSocketHandlerImpl implements MapWebSocketHandler {
    /**
     * Carries only its type and no account details; sent when revalidation finds that a
     * connection's viewer has changed.
     */
    private static final @NotNull String ACCOUNT_CHANGED = "{\"type\":\"account\"}";

    private final @NotNull Plugin plugin;
    private final @NotNull TaerraConfig config;
    private final @NotNull WebSessions sessions;
    private final @NotNull WebSettings web;
    /**
     * Holds an entry from connect until close. The viewer stored here is what every per-viewer
     * filter checks.
     */
    private final @NotNull Map<WsContext, Connection> connections;
    /**
     * At most one world per connection: a new subscribe replaces the old one, and a refused one
     * clears it.
     */
    private final @NotNull Map<WsContext, String> subscribedWorlds;
    /**
     * Connections with the settings editor open, mapped to "mod" or "web".
     */
    private final @NotNull Map<WsContext, String> settingsClients = new ConcurrentHashMap<>();
    private final @NotNull ObjectMapper mapper;

    /**
     * Null until the first publish; after that it is replayed to each new connection.
     */
    private volatile @Nullable Progress progress;

    /**
     * The latest progress message. Kept so that a viewer who connects afterwards gets the current
     * state.
     *
     * @param world world of the job's first map, or null if none
     * @param message full message for viewers who can see the world
     * @param withoutWorld message for everyone else
     */
    private record Progress(@Nullable String world, @NotNull String message, @NotNull String withoutWorld) {}

    /**
     * Creates a new map WebSocket handler.
     *
     * @param plugin the plugin
     * @param config config snapshot
     * @param sessions web sessions, to resolve the viewer of a connection from its token cookie
     * @param web web server settings, to decide whether a connecting origin is trusted
     */
    public MapWebSocketHandlerImpl(
            final @NotNull Plugin plugin,
            final @NotNull TaerraConfig config,
            final @NotNull WebSessions sessions,
            final @NotNull WebSettings web) {
        this.plugin = plugin;
        this.config = config;
        this.sessions = sessions;
        this.web = web;
        connections = new ConcurrentHashMap<>();
        subscribedWorlds = new ConcurrentHashMap<>();
        mapper = new ObjectMapper();
    }

    /**
     * Counts as a disconnect if any cause in the chain is an IOException or TimeoutException, or
     * has Timeout, Closed or Eof in its simple class name. Matching by name also catches exception
     * types outside those two hierarchies.
     */
    private static boolean isDisconnect(final @NotNull Throwable error) {
        // Walk the cause chain, since wrappers may hide the real cause. Anything not recognised as
        // a disconnect gets logged.
        Throwable cause = error;
        while (cause != null) {
            String name = cause.getClass().getSimpleName();
            if (cause instanceof IOException
                    || cause instanceof TimeoutException
                    || name.contains("Timeout")
                    || name.contains("Closed")
                    || name.contains("Eof")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public void configure(final @NotNull WsConfig ws) {
        ws.onConnect(this::onConnect);
        ws.onClose(this::onClose);
        ws.onMessage(this::onMessage);
        ws.onError(this::onError);
    }

    @Override
    public void broadcastToWorld(final @NotNull String worldName, final @NotNull String message) {
        subscribedWorlds.forEach((ctx, world) -> {
            if (worldName.equals(world)) {
                send(ctx, message);
            }
        });
    }

    @Override
    public void broadcastToWorld(final @NotNull String worldName, final @NotNull Function<Viewer, String> message) {
        subscribedWorlds.forEach((ctx, world) -> {
            final var connection = connections.get(ctx);
            // Subscriptions with no connection entry and other worlds are skipped before the
            // builder runs, so the builder only sees viewers of this world.
            final var text = connection == null || !worldName.equals(world) ? null : message.apply(connection.viewer());
            if (text != null) {
                send(ctx, text);
            }
        });
    }

    @Override
    public void broadcast(final @NotNull String message) {
        // Reaches every connection, whether or not it is subscribed to a world.
        connections.keySet().forEach(ctx -> send(ctx, message));
    }

    @Override
    public void broadcast(final @NotNull Function<Viewer, String> message) {
        connections.forEach((ctx, connection) -> {
            final var text = message.apply(connection.viewer());
            if (text != null) {
                send(ctx, text);
            }
        });
    }

    @Override
    public void broadcastToConfigurers(final @NotNull String message) {
        // The builder returns null for viewers who cannot configure, so they are skipped.
        broadcast(viewer -> viewer.canConfigure() ? message : null);
    }

    @Override
    public @NotNull List<Editor> settingsEditors() {
        // Keyed by UUID and client. Two sockets of one member in the same client are listed once.
        // The same member in both mod and web is listed twice.
        final Map<String, Editor> editors = new LinkedHashMap<>();
        settingsClients.forEach((ctx, client) -> {
            final var connection = connections.get(ctx);
            // The name and UUID come from the live session; if the token no longer has a session,
            // that editor is left out.
            final var session = connection == null ? null : sessions.session(connection.token());
            if (session != null && connection.viewer().uuid() != null) {
                editors.putIfAbsent(
                        session.uuid() + "/" + client, new Editor(session.uuid(), session.name(), client));
            }
        });
        return editors.values().stream()
                .sorted(Comparator.comparing(Editor::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private void publishEditors() {
        try {
            // Errors are logged at FINE and not rethrown, since this runs inside close, message
            // and revalidate callbacks.
            broadcastToConfigurers(
                    mapper.writeValueAsString(Map.of("type", "settings_editors", "editors", settingsEditors())));
        } catch (final Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to send the settings editors", e);
        }
    }

    @Override
    public void refreshMarkers(final @NotNull UUID viewer) {
        connections.forEach((ctx, connection) -> {
            // Only subscribed connections get the advisory, and it names the world each one
            // currently watches.
            final var world = subscribedWorlds.get(ctx);
            if (world != null && viewer.equals(connection.viewer().uuid())) {
                send(ctx, markersMessage(world));
            }
        });
    }

    @Override
    public void sendTo(final @NotNull UUID viewer, final @NotNull Object message) {
        // If the message cannot be serialised, nothing is sent to any connection.
        final String json;
        try {
            json = mapper.writeValueAsString(message);
        } catch (final Exception e) {
            return;
        }
        connections.forEach((ctx, connection) -> {
            if (viewer.equals(connection.viewer().uuid())) {
                send(ctx, json);
            }
        });
    }

    /**
     * The advisory that tells a client one map's marker set changed.
     *
     * @param world the affected map's world
     * @return message JSON
     */
    public static @NotNull String markersMessage(final @NotNull String world) {
        return "{\"type\":\"markers\",\"world\":\"" + world + "\"}";
    }

    @Override
    public void publishProgress(
            final @Nullable String worldName, final @NotNull String message, final @NotNull String withoutWorld) {
        final var last = progress;
        // Only the full message is compared, so a change to world or withoutWorld alone is not
        // sent.
        if (last != null && last.message().equals(message)) {
            // Skip a repeat of the message already sent.
            return;
        }
        // Stored before sending, so connections that open from now on get this state on connect.
        final var currentProgress = new Progress(worldName, message, withoutWorld);
        progress = currentProgress;
        connections.forEach((ctx, connection) -> sendProgress(ctx, connection.viewer(), currentProgress));
    }

    @Override
    public int clientCount(final @NotNull String worldName) {
        // Counts subscriptions only; connected clients without a world are not included.
        return (int)
                subscribedWorlds.values().stream().filter(world -> world.equals(worldName)).count();
    }

    @Override
    public void revalidate() {
        connections.forEach((ctx, connection) -> {
            // The stored token is resolved again; a tokenless connection stays anonymous.
            final var viewer = connection.token() == null ? Viewer.ANONYMOUS : sessions.viewer(connection.token());
            if (!viewer.equals(connection.viewer())) {
                // Replacing the value of an existing key during forEach is allowed on a
                // ConcurrentHashMap. The entry is only replaced if the socket has not closed
                // meanwhile.
                if (!connections.replace(ctx, connection, new Connection(connection.token(), viewer))) {
                    return;
                }
                send(ctx, ACCOUNT_CHANGED);
                // A viewer who lost configure rights stops counting as an editor, and the
                // remaining configurers get the new list.
                if (!viewer.canConfigure() && settingsClients.remove(ctx) != null) {
                    publishEditors();
                }
            }
            final var world = subscribedWorlds.get(ctx);
            // Checked against the current viewer even if it did not change. No message is sent for
            // the dropped subscription itself.
            if (world != null && !viewer.canSee(config, world)) {
                subscribedWorlds.remove(ctx);
            }
        });
    }

    private void onConnect(final @NotNull WsContext ctx) {
        // A socket is not subject to the CORS that guards HTTP, so the session cookie is only
        // trusted when the request comes from the server's own origin.
        final var token = Requests.sameOrigin(ctx::header, web.publicUrl()) ? ctx.cookie("taerra_session") : null;
        final var viewer = sessions.viewer(token);
        // The token is kept only if it resolved to a member with a UUID; otherwise the connection
        // is stored as tokenless and revalidation treats it as anonymous.
        connections.put(ctx, new Connection(viewer.uuid() == null ? null : token, viewer));
        // A new connection gets the latest progress at once instead of waiting for the next
        // change.
        final var current = progress;
        if (current != null) {
            sendProgress(ctx, viewer, current);
        }
    }

    private void sendProgress(@NotNull WsContext ctx, @NotNull Viewer viewer, @NotNull Progress progress) {
        send(
                ctx,
                progress.world() != null && !viewer.canSee(config, progress.world())
                        ? progress.withoutWorld()
                        : progress.message());
    }

    private void onClose(final @NotNull WsContext ctx) {
        // All three maps drop the socket, so it is never sent to or counted again.
        connections.remove(ctx);
        subscribedWorlds.remove(ctx);
        if (settingsClients.remove(ctx) != null) {
            publishEditors();
        }
    }

    private void onMessage(final @NotNull WsMessageContext ctx) {
        try {
            final var message = ctx.message();
            @SuppressWarnings("unchecked")
            final var parsed = (Map<String, Object>) mapper.readValue(message, Map.class);
            final var type = parsed.get("type");
            if ("subscribe".equals(type)) {
                // A world only counts once the client's own viewer may see it; otherwise the
                // connection stays unsubscribed, so nothing is ever pushed to it for that world.
                final var connection = connections.get(ctx);
                if (parsed.get("world") instanceof @NotNull String world
                        && connection != null
                        && connection.viewer().canSee(config, world)) {
                    subscribedWorlds.put(ctx, world);
                } else {
                    subscribedWorlds.remove(ctx);
                }
            } else if ("settings".equals(type)) {
                final var connection = connections.get(ctx);
                final var open =
                        Boolean.TRUE.equals(parsed.get("open")) && connection != null && connection.viewer().canConfigure();
                // Absent or unknown clients are shown as the web client; only the mod names itself.
                final var client = "mod".equals(parsed.get("client")) ? "mod" : "web";
                // Repeating the same open state for the same client changes nothing, so no list is
                // published.
                final var changed = open
                        ? !client.equals(settingsClients.put(ctx, client))
                        : settingsClients.remove(ctx) != null;
                if (changed) {
                    publishEditors();
                }
            } else if ("ping".equals(type)) {
                send(ctx, "{\"type\":\"pong\"}");
            }
        } catch (final Exception ignored) {
        }
    }

    private void onError(final @NotNull WsErrorContext ctx) {
        final var error = ctx.error();
        // Null errors and ordinary disconnects are not logged.
        if (error == null || isDisconnect(error)) {
            return;
        }
        plugin.getLogger().log(Level.FINE, "WebSocket error", error);
    }

    private void send(final @NotNull WsContext ctx, final @NotNull String message) {
        try {
            // Failures are swallowed so that one broken socket does not stop a broadcast loop over
            // the others.
            ctx.send(message);
        } catch (final Exception ignored) {
        }
    }

    /**
     * One open WebSocket: the session token it was opened with, if any, and the viewer it resolved
     * to. The token is what revalidation resolves again, the viewer is what messages are filtered by.
     *
     * @param token session token the socket was opened with, or null for an anonymous connection
     * @param viewer the viewer that token resolved to
     */
    private record Connection(@Nullable String token, @NotNull Viewer viewer) {}
}
