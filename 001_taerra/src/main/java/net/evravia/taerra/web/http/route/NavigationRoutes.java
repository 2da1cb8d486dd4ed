/*
 * Keeps at most one map navigation target per logged-in player, in memory, and exposes it at
 * /api/navigation: GET reads it, PUT sets it and DELETE clears it. Targets are kept in a
 * concurrent map keyed by player UUID, which all request threads share. After every save or
 * delete, publishNavigation pushes the change to that player through the websocket handler as a
 * navigation message. After a delete, the message's target is null.
 */
package net.evravia.taerra.web.http.route;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.util.HexColors;
import net.evravia.taerra.util.Names;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.http.Requests;
import net.evravia.taerra.web.socket.MapWebSocketHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NavigationRoutes implements Routes {

    private final Requests requests;
    private final TaerraConfig taerraConfig;
    private final MapWebSocketHandler wsHandler;
    /**
     * A new save for the same UUID replaces the earlier target.
     */
    private final Map<UUID, NavigationTarget> navigations = new ConcurrentHashMap<>();

    public NavigationRoutes(
            final @NotNull Requests requests,
            final @NotNull TaerraConfig taerraConfig,
            final @NotNull MapWebSocketHandler wsHandler
    ) {
        this.requests = requests;
        this.taerraConfig = taerraConfig;
        this.wsHandler = wsHandler;
    }

    @Override
    public void register(final @NotNull RoutesConfig routes) {
        routes.get("/api/navigation", this::handleNavigationRequest);
        routes.put("/api/navigation", this::handleNavigationSaveRequest);
        routes.delete("/api/navigation", this::handleNavigationDeleteRequest);
    }

    /**
     * Used only to check the player field. The parsed value is discarded, and the original string
     * is what gets stored.
     */
    private static boolean isUuid(final String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (final IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Anonymous viewers and players without a target get 204 with no body. So does a target whose
     * world the viewer can no longer see, and that stored target is not removed.
     */
    private void handleNavigationRequest(final Context ctx) {
        final Viewer viewer = requests.viewer(ctx);
        final @Nullable NavigationTarget target = viewer.uuid() == null
                ? null
                : navigations.get(viewer.uuid());

        // Navigation belongs to one logged-in player and must not be cached.
        ctx.header("Cache-Control", "no-store");
        if (target == null || !viewer.canSee(taerraConfig, target.world())) {
            ctx.status(204);
            return;
        }
        ctx.json(target);
    }

    private void handleNavigationSaveRequest(final Context ctx) {
        final Viewer viewer = requests.viewer(ctx);
        // Writes need a same-origin request and a logged-in player, because anonymous viewers have
        // no UUID to store the target under.
        if (!Requests.sameOrigin(ctx) || viewer.uuid() == null) {
            ctx.status(403).result("Not allowed");
            return;
        }

        final NavigationTarget request;
        try {
            // A body that fails to parse, whatever the exception type, becomes 400.
            request = ctx.bodyAsClass(NavigationTarget.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid target");
            return;
        }

        // Strip anything outside a conservative cross-script name charset,
        // then bound the label.
        final String cleaned = (request.label() == null
                ? ""
                : request.label().replaceAll("[^\\p{L}\\p{N} _.,:'&()#!?+-]", ""))
                .strip();
        // The label is cut to Names.MAX_LENGTH before Names.of sees it. A null from Names.of is
        // treated as an invalid label below.
        final @Nullable String label = Names.of(cleaned.substring(0, Math.min(cleaned.length(), Names.MAX_LENGTH)));

        final OptionalInt color = HexColors.parseRgb(request.color());
        // y is boxed, so it may be absent and is checked only when present. A NaN or infinite x, z
        // or y gives 400, as does a missing world or one the viewer may not see.
        if (label == null || color.isEmpty()
                || request.world() == null || !viewer.canSee(taerraConfig, request.world())
                || !Double.isFinite(request.x()) || !Double.isFinite(request.z())
                || request.y() != null && !Double.isFinite(request.y())
                // A tracked player, if any, must be a well-formed id.
                || request.player() != null && !isUuid(request.player())) {
            ctx.status(400).result("Invalid target");
            return;
        }

        // A new record is built so the stored label is the cleaned one and the color is rewritten
        // by HexColors.format from the parsed value.
        final NavigationTarget target = new NavigationTarget(
                label,
                request.world(),
                request.x(),
                request.y(),
                request.z(),
                HexColors.format(color.getAsInt()),
                request.player()
        );
        // The target is stored before it is published, so a GET made after the pushed message
        // already finds the new target.
        navigations.put(viewer.uuid(), target);
        publishNavigation(viewer.uuid(), target);
        ctx.status(204);
    }

    private void handleNavigationDeleteRequest(final Context ctx) {
        final Viewer viewer = requests.viewer(ctx);
        if (!Requests.sameOrigin(ctx) || viewer.uuid() == null) {
            ctx.status(403).result("Not allowed");
            return;
        }

        // Deleting when nothing is stored still publishes a null target and answers 204.
        navigations.remove(viewer.uuid());
        publishNavigation(viewer.uuid(), null);
        ctx.status(204);
    }

    private void publishNavigation(final UUID player, final @Nullable NavigationTarget target) {
        // A HashMap is needed because target is null on delete, and Map.of rejects null values.
        final Map<String, Object> message = new HashMap<>();
        message.put("type", "navigation");
        message.put("target", target);
        wsHandler.sendTo(player, message);
    }

    /**
     * Serves as both the request body and the stored value. The nullable fields let partial bodies
     * parse, and the save handler then checks them.
     */
    private record NavigationTarget(
            @Nullable String label,
            @Nullable String world,
            double x,
            @Nullable Double y,
            double z,
            @Nullable String color,
            @Nullable String player
    ) {
    }
}
