/*
 * Serves the web map's waypoint API: saving and deleting permanent or personal waypoints, listing
 * the marker layers an editor may group under, and listing, hiding and importing a viewer's own
 * waypoints. Each handler resolves the viewer from the request and checks a permission before
 * doing any work, and each write handler first rejects cross-site requests. Saves and deletes go
 * to the waypoint editor, whose future outcome becomes the HTTP status. Hiding and importing run
 * their storage work as a main-thread server task and complete a CompletableFuture that the
 * response waits on through ctx.future.
 */
package net.evravia.taerra.web.http.route;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.util.HexColors;
import net.evravia.taerra.util.Names;
import net.evravia.taerra.waypoint.PersonalWaypoints;
import net.evravia.taerra.waypoint.WaypointEditor;
import net.evravia.taerra.waypoint.Waypoints;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.http.Requests;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WaypointRoutes implements Routes {

    /**
     * Upper bound on entries in one import body; a longer list is rejected with 400 before
     * anything is scheduled.
     */
    private static final int MAX_IMPORT = 1000;

    private final @NotNull Plugin plugin;
    private final @NotNull Requests requests;
    private final @NotNull TaerraConfig taerraConfig;
    private final @NotNull Waypoints waypoints;
    private final @NotNull PersonalWaypoints personalWaypoints;
    private final @NotNull WaypointEditor waypointEditor;

    public WaypointRoutes(
            final @NotNull Plugin plugin,
            final @NotNull Requests requests,
            final @NotNull TaerraConfig taerraConfig,
            final @NotNull Waypoints waypoints,
            final @NotNull PersonalWaypoints personalWaypoints,
            final @NotNull WaypointEditor waypointEditor
    ) {
        this.plugin = plugin;
        this.requests = requests;
        this.taerraConfig = taerraConfig;
        this.waypoints = waypoints;
        this.personalWaypoints = personalWaypoints;
        this.waypointEditor = waypointEditor;
    }

    @Override
    public void register(final @NotNull RoutesConfig routes) {
        routes.get("/api/waypoints/groups", this::handleWaypointGroupsRequest);
        routes.put("/api/waypoints", this::handleWaypointSaveRequest);
        // The {name} segment reaches the editor as given, without the Names.of pass that a save
        // applies to its name.
        routes.delete("/api/waypoints/{name}", this::handleWaypointDeleteRequest);
        routes.get("/api/waypoints/personal", this::handlePersonalListRequest);
        routes.put("/api/waypoints/personal/hidden", this::handlePersonalHiddenRequest);
        routes.post("/api/waypoints/personal/import", this::handlePersonalImportRequest);
    }

    // --- waypoints -------------------------------------------------------------------------

    /**
     * Saves a permanent waypoint, or a personal one when the request is marked personal. Permanent
     * waypoints need {@link Viewer#canEditMarkers()}, personal ones
     * {@link Viewer#canKeepPersonalMarkers()}.
     */
    private void handleWaypointSaveRequest(final @NotNull Context ctx) {
        // The origin check comes before viewer lookup and body parsing, so a cross-site request
        // costs nothing beyond a 403.
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final @NotNull Viewer viewer = this.requests.viewer(ctx);
        final WaypointRequest request;
        try {
            // Any deserialization failure, whether malformed JSON or a field of the wrong type, is
            // answered with 400.
            request = ctx.bodyAsClass(WaypointRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid waypoint");
            return;
        }
        // The personal flag picks which permission applies, so a viewer who may keep personal
        // markers but not edit shared ones can still save personal waypoints.
        if (request.personal() ? !viewer.canKeepPersonalMarkers() : !viewer.canEditMarkers()) {
            ctx.status(403).result("Not allowed");
            return;
        }
        final @Nullable String name = Names.of(request.name());
        // Only permanent waypoints use a group, and a blank group means ungrouped rather than
        // invalid; any group sent with a personal waypoint is dropped.
        final boolean grouped = !request.personal() && request.group() != null && !request.group().isBlank();
        final @Nullable String group = grouped ? Names.of(request.group()) : null;
        final @NotNull OptionalInt color = HexColors.parseRgb(request.color());
        // A missing type counts as a point. Any other type goes down the shape branch, where it
        // must be exactly "area" or "line"; for example, "circle" fails there even if its points
        // are valid.
        final boolean point = request.type() == null || "point".equals(request.type());
        // A point needs x and z, but y may be null. For a shape, the minimum point count comes
        // from the type: 3 for an area and 2 for anything else.
        final boolean ok = name != null && (!grouped || group != null) && !color.isEmpty() && request.world() != null
                && (point
                ? request.x() != null && request.z() != null
                : validPoints(request.points(), "area".equals(request.type()) ? 3 : 2)
                        && ("area".equals(request.type()) || "line".equals(request.type())));
        // A world the viewer cannot see gets the same 400 as malformed input, not a 403.
        if (!ok || !viewer.canSee(this.taerraConfig, request.world())) {
            ctx.status(400).result("Invalid waypoint");
            return;
        }
        final boolean area = "area".equals(request.type());
        // The kind is chosen as point, else area, else line; the validation above leaves "line" as
        // the only other type that can reach this point.
        final WaypointEditor.@NotNull Draft draft = new WaypointEditor.Draft(
                name,
                color.getAsInt(),
                group,
                request.privateGroup(),
                request.world(),
                point ? WaypointEditor.Kind.POINT : area ? WaypointEditor.Kind.AREA : WaypointEditor.Kind.LINE,
                point ? request.x() : 0,
                request.y(),
                point ? request.z() : 0,
                request.points(),
                request.smooth(),
                request.description(),
                request.previous(),
                request.personal()
        );
        // ctx.future holds the response until the editor's future completes. Every save outcome
        // maps to a bodiless status, so the client learns the reason from the code alone.
        ctx.future(() -> this.waypointEditor.save(draft, author(viewer))
                .thenAccept(saved -> ctx.status(switch (saved) {
                    case SAVED -> 204;
                    case INVALID -> 400;
                    case FORBIDDEN -> 403;
                    case TAKEN -> 409;
                    case FULL -> 422;
                    case FAILED -> 500;
                })));
    }

    /**
     * Bounds an untrusted list of shape points: at least {@code size} of them (3 for an area, 2 for
     * a line), each a triple with x and z present and every present value finite.
     */
    private static boolean validPoints(final @Nullable List<List<Double>> points, final int size) {
        // The upper bound is WaypointTransfer.MAX_SHAPE_POINTS, the same one the import path
        // applies. Every point must be a triple even for an area, and only the middle value may be
        // null; for example, [1.0, null, 2.0] passes but [1.0, 2.0] does not.
        return points != null && points.size() >= size && points.size() <= WaypointTransfer.MAX_SHAPE_POINTS
                && points.stream().allMatch(p -> p != null && p.size() == 3 && p.get(0) != null
                && p.get(2) != null && p.stream().allMatch(v -> v == null || Double.isFinite(v)));
    }

    /**
     * Permanent marker layers the viewer can see, offered as grouping options in the editor,
     * each with whether it is private.
     */
    private void handleWaypointGroupsRequest(final @NotNull Context ctx) {
        // This read-only handler skips the origin check and is gated on edit rights, since the
        // groups are only offered to editors.
        final @NotNull Viewer viewer = this.requests.viewer(ctx);
        if (!viewer.canEditMarkers()) {
            ctx.status(403).result("Not allowed");
            return;
        }
        // Layers the viewer cannot see are filtered out, and no-store keeps this per-viewer list
        // out of shared caches.
        ctx.header("Cache-Control", "no-store").json(this.waypoints.groups().stream()
                .filter(g -> viewer.canSeeLayer(this.taerraConfig, g.id()))
                .map(g -> Map.of(
                        "id", g.id(),
                        "label", g.label(),
                        "private", this.taerraConfig.layerPrivate(g.id())
                )).toList());
    }

    private void handleWaypointDeleteRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final @NotNull Viewer viewer = this.requests.viewer(ctx);
        // Only the exact value "true" selects personal; an absent or different parameter means a
        // permanent waypoint.
        final boolean personal = "true".equals(ctx.queryParam("personal"));
        if (personal ? !viewer.canKeepPersonalMarkers() : !viewer.canEditMarkers()) {
            ctx.status(403).result("Not allowed");
            return;
        }
        final @NotNull String name = ctx.pathParam("name");
        // A true result from the editor gives 204; false gives 404.
        ctx.future(() -> this.waypointEditor.delete(name, personal, author(viewer))
                .thenAccept(deleted -> ctx.status(deleted ? 204 : 404)));
    }

    /**
     * The layer test is a lambda, so it checks the viewer against the config each time it is
     * called, not once when the Author is built.
     */
    private WaypointEditor.@NotNull Author author(final @NotNull Viewer viewer) {
        return new WaypointEditor.Author(
                viewer.uuid(),
                layer -> viewer.canSeeLayer(this.taerraConfig, layer),
                viewer.canCreatePrivateGroups()
        );
    }

    /**
     * Fields mirror the JSON body; the primitive booleans read as false when omitted, so a body
     * without personal saves a permanent waypoint.
     */
    private record WaypointRequest(
            @Nullable String name, @Nullable String color, @Nullable String group, boolean privateGroup,
            @Nullable String world, @Nullable Integer x, @Nullable Integer y, @Nullable Integer z,
            @Nullable String previous, @Nullable String type, @Nullable List<List<Double>> points,
            boolean smooth, @Nullable String description, boolean personal
    ) {
    }

    // --- the player's own waypoints ---------------------------------------------------------

    private void handlePersonalListRequest(final @NotNull Context ctx) {
        final @NotNull Viewer viewer = this.requests.viewer(ctx);
        if (!viewer.canKeepPersonalMarkers()) {
            ctx.status(403).result("Not allowed");
            return;
        }
        // Each stored waypoint is turned into the same portable entry format that the import
        // endpoint reads back.
        ctx.header("Cache-Control", "no-store").json(this.personalWaypoints.all(viewer.uuid()).stream()
                .map(WaypointTransfer::json).toList());
    }

    private void handlePersonalHiddenRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final @NotNull Viewer viewer = this.requests.viewer(ctx);
        if (!viewer.canKeepPersonalMarkers()) {
            ctx.status(403).result("Not allowed");
            return;
        }
        final HiddenRequest request;
        try {
            request = ctx.bodyAsClass(HiddenRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid request");
            return;
        }
        // A null list, more than 100 names, or any null name is rejected; an empty list is
        // accepted.
        if (request.names() == null || request.names().size() > 100 || request.names().stream().anyMatch(Objects::isNull)) {
            ctx.status(400).result("Invalid request");
            return;
        }
        // setHidden runs on the main server thread via the scheduler, and this future carries its
        // count of changed waypoints back to the HTTP response as {"changed": n}.
        final @NotNull CompletableFuture<Integer> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(this.plugin, () -> result.complete(
                this.personalWaypoints.setHidden(viewer.uuid(), request.names(), request.hidden())));
        ctx.future(() -> result.thenAccept(
                changed -> ctx.header("Cache-Control", "no-store").json(Map.of("changed", changed))));
    }

    private void handlePersonalImportRequest(final @NotNull Context ctx) {
        if (!Requests.sameOrigin(ctx)) {
            ctx.status(403).result("Cross-site request");
            return;
        }
        final @NotNull Viewer viewer = this.requests.viewer(ctx);
        if (!viewer.canKeepPersonalMarkers()) {
            ctx.status(403).result("Not allowed");
            return;
        }
        final ImportRequest request;
        try {
            request = ctx.bodyAsClass(ImportRequest.class);
        } catch (final Exception e) {
            ctx.status(400).result("Invalid file");
            return;
        }
        // The mode must be exactly "replace" or "add"; anything else, including a missing mode, is
        // rejected along with the body.
        final boolean replace = "replace".equals(request.mode());
        if ((!replace && !"add".equals(request.mode())) || request.waypoints() == null
                || request.waypoints().size() > MAX_IMPORT) {
            ctx.status(400).result("Invalid file");
            return;
        }
        // Worlds are resolved and the waypoints stored on the main thread.
        final @NotNull CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        // All world lookups, visibility checks and the importAll call happen inside this single
        // main-thread task.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            final @NotNull List<PersonalWaypoints.Saved> valid = new ArrayList<>();
            int invalid = 0;
            // Null entries count as invalid rather than failing the whole import.
            for (final @Nullable Map<String, Object> entry : request.waypoints()) {
                // Entries in unknown worlds, or worlds the viewer cannot see, count as invalid.
                final @Nullable World world = entry == null ? null
                        : WaypointTransfer.resolve(WaypointTransfer.world(entry));
                // For example, ten entries where two name unknown worlds and one lacks a name send
                // seven to importAll and report invalid as 3.
                final PersonalWaypoints.@Nullable Saved saved = world != null
                        && viewer.canSee(this.taerraConfig, WorldKeys.id(world))
                        ? WaypointTransfer.saved(entry, world) : null;
                if (saved == null) {
                    invalid++;
                    continue;
                }
                valid.add(saved);
            }
            // Only entries that passed conversion reach importAll; a null result is treated as a
            // storage failure.
            final PersonalWaypoints.@Nullable Imported imported = this.personalWaypoints.importAll(viewer.uuid(), valid, replace);
            // Map.of rejects nulls, so the failure case completes the future with null instead of
            // building a map.
            result.complete(imported == null ? null : Map.of(
                    "added", imported.added(),
                    "taken", imported.taken(),
                    "full", imported.full(),
                    "invalid", invalid
            ));
        });
        ctx.future(() -> result.thenAccept(counts -> {
            // A null result from the task becomes a 500; otherwise the added, taken, full and
            // invalid counts are returned.
            if (counts == null) {
                ctx.status(500).result("Failed to save");
                return;
            }
            ctx.header("Cache-Control", "no-store").json(counts);
        }));
    }

    @SuppressWarnings("RecordComponentNullability")
    private record HiddenRequest(@Nullable List<String> names, boolean hidden) {

        @Override
        public @Nullable List<String> names() {
            return this.names;
        }
    }

    @SuppressWarnings("RecordComponentNullability")
    private record ImportRequest(@Nullable String mode, @Nullable List<Map<String, Object>> waypoints) {

        @Override
        public @Nullable String mode() {
            return this.mode;
        }

        @Override
        public @Nullable List<Map<String, Object>> waypoints() {
            return this.waypoints;
        }
    }
}
