/*
 * Handles three POST actions on the game world: teleporting the logged-in player, rendering,
 * hiding or revealing a chunk selection, and starting or canceling a full render. Each handler
 * checks the same origin, parses the JSON body into a private record, and validates fields, world
 * visibility and permissions on the request thread. The world work itself goes to Teleports or to
 * a Bukkit task on the main thread, and the response is finished through ctx.future once a
 * CompletableFuture delivers the status code.
 */
package net.evravia.taerra.web.http.route;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.evravia.taerra.chat.RenderFeedback;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.RenderService;
import net.evravia.taerra.web.auth.ModHandshake;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.http.Requests;
import net.evravia.taerra.world.Teleports;
import net.kyori.adventure.audience.Audience;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The routes that act on the world: teleports, chunk areas and render runs. */
public final class ActionRoutes implements Routes {
    /** The most chunks one request may select; keeps a selection from becoming an unbounded job. */
    private static final int MAX_AREA_CHUNKS = 16384;

    private final @NotNull Plugin plugin;
    private final @NotNull Requests requests;
    private final @NotNull TaerraConfig taerraConfig;
    private final @NotNull ModHandshake modHandshake;
    private final @NotNull Teleports teleports;
    private final @NotNull RenderService renders;
    private final @NotNull RenderFeedback renderFeedback;

    public ActionRoutes(
        final @NotNull Plugin plugin,
        final @NotNull Requests requests,
        final @NotNull TaerraConfig taerraConfig,
        final @NotNull ModHandshake modHandshake,
        final @NotNull Teleports teleports,
        final @NotNull RenderService renders,
        final @NotNull RenderFeedback renderFeedback
    ) {
        this.plugin = plugin;
        this.requests = requests;
        this.taerraConfig = taerraConfig;
        this.modHandshake = modHandshake;
        this.teleports = teleports;
        this.renders = renders;
        this.renderFeedback = renderFeedback;
    }

    @Override
    public void register(final @NotNull RoutesConfig routes) {
        // All three routes change world state, so each handler begins with the same-origin check.
        routes.post("/api/teleport", this::handleTeleportRequest);
        routes.post("/api/area", this::handleAreaRequest);
        routes.post("/api/render", this::handleRenderRequest);
    }

    /**
     * y may be null and is passed on to the teleport as is; world, x and z are required.
     */
    private record TeleportRequest(
        @Nullable String world,
        @Nullable Integer x,
        @Nullable Integer y,
        @Nullable Integer z
    ) {}

    private void handleTeleportRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final Viewer viewer = requests.viewer(ctx);
        final var uuid = viewer.uuid();
        if (uuid == null) {
            ctx.status(401).result("Not logged in");
            return;
        }

        final TeleportRequest request;
        try {
            request = ctx.bodyAsClass(TeleportRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid teleport");
            return;
        }

        if (request.world() == null || request.x() == null || request.z() == null) {
            ctx.status(400).result("Invalid teleport");
            return;
        }
        // A world the viewer may not see gets the same 400 and text as a malformed body.
        if (!viewer.canSee(taerraConfig, request.world())) {
            ctx.status(400).result("Invalid teleport");
            return;
        }
        // Only clients without the mod get the teleport announced in chat.
        final var quiet = modHandshake.isMod(ctx.cookie("taerra_session"));
        // The response waits on the teleport's future; OFFLINE and REFUSED both map to 409, and
        // the switch covers every outcome the code names.
        ctx.future(() -> teleports.teleport(uuid, request.world(), request.x(), request.y(), request.z(), !quiet).thenAccept(outcome -> ctx.status(switch (outcome) {
            case TELEPORTED -> 204;
            case OFFLINE, REFUSED -> 409;
            case FORBIDDEN -> 403;
            case OUTSIDE_BORDER -> 400;
            case FAILED -> 500;
        })));
    }

    /** A chunk selection to render, hide or reveal in one world. */
    private record AreaRequest(
        @Nullable String action,
        @Nullable String world,
        @Nullable List<int[]> chunks
    ) {}

    /**
     * Renders a selected chunk area, or hides or reveals it. The outcome is reported to the player in chat and
     * answered with 202 when it started, 409 when refused.
     */
    private void handleAreaRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final var viewer = requests.viewer(ctx);

        final AreaRequest request;
        try {
            request = ctx.bodyAsClass(AreaRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid area");
            return;
        }

        // Three-way result: "hide" gives TRUE, "reveal" gives FALSE, anything else null, which is
        // valid only when the action is "render" and is passed on to renders.area as null.
        final Boolean hide = "hide".equals(request.action()) ? Boolean.TRUE
            : "reveal".equals(request.action()) ? Boolean.FALSE
            : null;
        // A selection needs 1 to 16384 chunks of exactly two ints each; a 129 by 128 rectangle,
        // 16512 chunks, is refused with 400.
        if ((hide == null && !"render".equals(request.action()))
            || request.world() == null
            || request.chunks() == null || request.chunks().isEmpty()
            || request.chunks().size() > MAX_AREA_CHUNKS
            || request.chunks().stream().anyMatch(chunk -> chunk == null || chunk.length != 2)
            || !viewer.canSee(taerraConfig, request.world())
        ) {
            ctx.status(400).result("Invalid area");
            return;
        }
        // Rendering needs canRender, while hiding and revealing need canHide.
        if (hide == null ? !viewer.canRender() : !viewer.canHide()) {
            ctx.status(403).result("Not allowed");
            return;
        }

        // Coordinate pairs become Long keys in a set, so duplicates collapse: [[0,0],[0,0]] yields
        // one chunk, and the count reported in chat is the set's size.
        final Set<Long> chunks = request.chunks().stream()
            .map(chunk -> ChunkCoordinate.key(chunk[0], chunk[1]))
            .collect(Collectors.toUnmodifiableSet());

        // The world is resolved and the job started on the main thread; the response waits for its answer.
        final var result = new CompletableFuture<Integer>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            final var world = WorldKeys.resolve(request.world());
            // The world name is resolved only here on the main thread; a name that resolves to no
            // loaded world answers 400 even after passing canSee.
            if (world == null) {
                result.complete(400);
                return;
            }
            // Without a uuid or an online player the report goes to an empty audience, and the job
            // still runs.
            final var player = viewer.uuid() == null ? null : Bukkit.getPlayer(viewer.uuid());
            result.complete(renderFeedback.report(
                player == null ? Audience.empty() : player, WorldKeys.id(world), RenderFeedback.area(chunks.size(), hide),
                renders.area(world, chunks, hide)) ? 202 : 409);
        });
        ctx.future(() -> result.thenAccept(status -> ctx.status(status)));
    }

    /**
     * Starts or cancels a full render of a world: 202 when one started, 204 when one was canceled, and 409 when
     * it was refused or there was nothing to cancel.
     */
    private void handleRenderRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final var viewer = requests.viewer(ctx);

        final RenderRequest request;
        try {
            request = ctx.bodyAsClass(RenderRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid render");
            return;
        }
        final var cancel = "cancel".equals(request.action());
        if ((!cancel && !"full".equals(request.action())) || request.world() == null) {
            ctx.status(400).result("Invalid render");
            return;
        }
        if (!viewer.canSee(taerraConfig, request.world())) {
            ctx.status(400).result("Invalid render");
            return;
        }
        // Unlike the area route, a full render needs a logged-in uuid as well as canRender.
        if (viewer.uuid() == null || !viewer.canRender()) {
            ctx.status(403).result("Not allowed");
            return;
        }

        final var session = requests.session(ctx);
        // Names the requester in the cancel reason, falling back to the uuid text when there is no
        // session.
        final var who = session != null ? session.name() : viewer.uuid().toString();
        final var result = new CompletableFuture<Integer>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            final var world = WorldKeys.resolve(request.world());
            if (world == null) {
                result.complete(400);
                return;
            }
            final var player = Bukkit.getPlayer(viewer.uuid());
            final Audience audience = player == null ? Audience.empty() : player;
            if (!cancel) {
                result.complete(renderFeedback.report(audience, WorldKeys.id(world), RenderFeedback.full(), renders.full(world)) ? 202 : 409);
                return;
            }
            // Only the world currently rendering can be canceled; any other world answers 409.
            if (!WorldKeys.id(world).equals(renders.rendering())) {
                result.complete(409);
                return;
            }
            // The cancel message is sent in every case, and an idle result means nothing was
            // running, so it answers 409 rather than 204.
            final var stop = renders.cancel("Canceled by " + who);
            audience.sendMessage(RenderFeedback.canceled(stop));
            result.complete(stop.idle() ? 409 : 204);
        });
        ctx.future(() -> result.thenAccept(status -> ctx.status(status)));
    }

    private record RenderRequest(@Nullable String action, @Nullable String world) {}
}
