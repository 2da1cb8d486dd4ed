/*
 * Exposes the configuration editor over HTTP: GET /api/settings returns the current settings view,
 * and PUT /api/settings applies changes against a base value sent by the client. Both routes pass
 * through configurer, which answers 401 to viewers who are not logged in and 403 to those who may
 * not configure. PUT also requires a same-origin request. ConfigEditor returns futures, so the
 * handlers pass them to ctx.future, and the JSON is written once they complete. Successful,
 * conflicting and busy answers are built by payload, which adds the current editors from the
 * websocket handler.
 */
package net.evravia.taerra.web.http.route;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.evravia.taerra.config.ConfigEditor;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.auth.WebSessions;
import net.evravia.taerra.web.http.Requests;
import net.evravia.taerra.web.socket.MapWebSocketHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingsRoutes implements Routes {

    private final Requests requests;
    private final ConfigEditor editor;
    private final MapWebSocketHandler wsHandler;

    public SettingsRoutes(
            final @NotNull Requests requests,
            final @NotNull ConfigEditor editor,
            final @NotNull MapWebSocketHandler wsHandler
    ) {
        this.requests = requests;
        this.editor = editor;
        this.wsHandler = wsHandler;
    }

    @Override
    public void register(final @NotNull RoutesConfig routes) {
        routes.get("/api/settings", this::handleSettingsRequest);
        routes.put("/api/settings", this::handleSettingsSaveRequest);
    }

    // Every response carries the whole settings view plus the current editors.
    private Map<String, Object> payload(final ConfigEditor.View view) {
        // LinkedHashMap keeps the JSON keys in insertion order and stays mutable, so the conflict
        // and busy handlers can add fields afterwards.
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("revision", view.revision());
        json.put("settings", view.settings());
        json.put("worlds", view.worlds());
        json.put("layers", view.layers());
        json.put("values", view.values());
        json.put("authors", view.authors());
        json.put("editors", wsHandler.settingsEditors());
        return json;
    }

    /**
     * Writes the 401 or 403 response itself and returns null, so callers only have to stop when
     * they get null.
     */
    private @Nullable Viewer configurer(final Context ctx) {
        final Viewer viewer = requests.viewer(ctx);
        if (viewer.uuid() == null) {
            ctx.status(401).result("Not logged in");
            return null;
        }
        if (!viewer.canConfigure()) {
            ctx.status(403).result("Not allowed");
            return null;
        }
        return viewer;
    }

    private void handleSettingsRequest(final Context ctx) {
        // Settings responses never belong in any cache.
        ctx.header("Cache-Control", "no-store");
        if (configurer(ctx) == null) {
            return;
        }
        // ctx.future receives a supplier of the future, and the response is sent once view()
        // completes and thenAccept has written the JSON.
        ctx.future(() -> editor.view().thenAccept(view -> ctx.json(payload(view))));
    }

    private void handleSettingsSaveRequest(final Context ctx) {
        // The header is set before the checks, so error responses are not cached either.
        ctx.header("Cache-Control", "no-store");
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }

        final Viewer viewer = configurer(ctx);
        if (viewer == null) {
            return;
        }

        final SaveRequest request;
        try {
            request = ctx.bodyAsClass(SaveRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid settings");
            return;
        }
        // Both fields are nullable, so a body missing base or changes still parses and is rejected
        // here.
        if (request.base() == null || request.changes() == null) {
            ctx.status(400).result("Invalid settings");
            return;
        }

        final WebSessions.Session session = requests.session(ctx);
        // The author recorded is the session name when there is a session, otherwise the viewer's
        // UUID. requireNonNull cannot fail here, because configurer already rejected viewers
        // without a UUID.
        final String who =
                session != null ? session.name() : Objects.requireNonNull(viewer.uuid()).toString();
        ctx.future(() -> editor.apply(request.base(), request.changes(), who).thenAccept(outcome -> {
            // Conflicted and Busy both answer 409 with a full payload, so the client receives the
            // latest view together with the conflicts or the busy field. Invalid returns only the
            // rejected field, with status 400.
            switch (outcome) {
                case ConfigEditor.Applied applied -> ctx.json(payload(applied.view()));
                case ConfigEditor.Conflicted conflict -> {
                    final Map<String, Object> json = payload(conflict.view());
                    json.put("conflicts", conflict.conflicts());
                    ctx.status(409).json(json);
                }
                case ConfigEditor.Invalid invalid -> ctx.status(400).json(Map.of("invalid", invalid.field()));
                case ConfigEditor.Busy busy -> {
                    final Map<String, Object> json = payload(busy.view());
                    json.put("busy", busy.field());
                    ctx.status(409).json(json);
                }
            }
        }));
    }

    /**
     * base is passed to editor.apply together with the changes. Both fields are nullable so that a
     * missing value is caught by the explicit check rather than by parsing.
     */
    private record SaveRequest(@Nullable Long base, @Nullable Map<String, Object> changes) {
    }
}
