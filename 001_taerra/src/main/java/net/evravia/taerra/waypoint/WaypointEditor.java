package net.evravia.taerra.waypoint;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.util.Names;
import net.evravia.taerra.world.WorldPositions;

import org.bukkit.Color;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Creates and removes waypoints of any shape on behalf of editors and players.
public final class WaypointEditor {

    /// What a waypoint is made of; maps onto the three marker shapes point, line and polygon.
    public enum Kind {
        POINT,
        LINE,
        AREA
    }

    /// How a save attempt turned out.
    public enum Result {
        SAVED,
        /// The draft itself is unusable (invalid shape, outside the world border, unknown world).
        INVALID,
        /// The caller may not edit that waypoint or group layer.
        FORBIDDEN,
        /// Another waypoint already owns that name.
        TAKEN,
        /// The personal waypoint store refused the waypoint as full.
        FULL,
        FAILED
    }

    /// Who asks for an edit: their UUID (may be null) and which layers they may see and touch.
    public record Author(@Nullable UUID uuid, @NotNull Predicate<String> layers, boolean privateGroups) {}

    /// A waypoint as requested by a client. Only the fields belonging to [#kind()] are used;
    /// anything else is ignored. `points` holds `[x, y, z]` triples, where `y` may be null —
    /// a lone point uses the top-level `y` instead. When `previous` is set and differs from the
    /// new name, that name is removed once the new version is saved.
    public record Draft(
            @NotNull String name,
            int rgb,
            @Nullable String group,
            boolean privateGroup,
            @NotNull String world,
            @NotNull Kind kind,
            int x,
            @Nullable Integer y,
            int z,
            @Nullable List<List<Double>> points,
            boolean smooth,
            @Nullable String description,
            @Nullable String previous,
            // Stored among the author's personal waypoints instead of the shared layer.
            boolean personal
    ) {}

    @NotNull
    private final Plugin plugin;
    @NotNull
    private final TaerraConfig config;
    @NotNull
    private final Waypoints waypoints;
    @NotNull
    private final PersonalWaypoints personal;

    public WaypointEditor(
            @NotNull final Plugin plugin,
            @NotNull final TaerraConfig config,
            @NotNull final Waypoints waypoints,
            @NotNull final PersonalWaypoints personal
    ) {
        this.plugin = plugin;
        this.config = config;
        this.waypoints = waypoints;
        this.personal = personal;
    }

    /// Builds the marker for `draft`, or null when the shape is unusable — a point or vertex
    /// outside the world border, or an area whose outline keeps fewer than three vertices.
    @Nullable
    private static CompletableFuture<Marker> shape(@NotNull final World world, @NotNull final Draft draft) {
        // Personal and shared waypoints draw their marker ids from their own stores, so the same
        // name can exist in both.
        final var id = draft.personal() ? PersonalWaypoints.markerId(draft.name()) : Waypoints.markerId(draft.name());
        final var key = world.getKey();
        final var points = draft.points();
        // A lone point: the top-level `y`, when given, is passed on to the height probe.
        if (draft.kind() == Kind.POINT || points == null) {
            // The point sits at the block centre, so x = 10 becomes 10.5. A point outside the
            // border gives null, which the caller reports as INVALID.
            return WorldPositions.insideBorder(world, draft.x(), draft.z()) ?
                    WorldPositions.standingY(world, draft.x(), draft.y(), draft.z())
                            .thenApply(y -> Marker.point(
                                    id, key, new Vector(draft.x() + 0.5, y, draft.z() + 0.5), draft.name()
                            ))
                    : null;
        }
        // A single vertex failing the border check rejects the whole line or area. Each entry is
        // read as [x, y, z], so index 0 is x and index 2 is z.
        if (points.stream().anyMatch(p -> !WorldPositions.nearBorder(world, p.get(0), p.get(2)))) return null;
        if (draft.kind() == Kind.AREA) {
            // Only the ground plane matters for an area, so the outline runs at y = 0.
            final var ground = points.stream().map(p -> new Vector(p.get(0), 0, p.get(2))).toList();
            // Collinear and repeated corners are dropped. If fewer than three remain, the area has
            // no surface and is rejected.
            final var outline = Waypoints.outline(ground);
            // The polygon spans the world's full height range instead of using the drafted
            // heights.
            return outline.size() < 3 ? null
                    : CompletableFuture.completedFuture(
                            Marker.polygon(id, key, outline, world.getMinHeight(), world.getMaxHeight(), draft.name())
                    );
        }
        // A line: each vertex is placed at the standing height probed at its position; an
        // explicit y is passed on to the probe. The `smooth` option rounds the resulting line.
        final var vertices = points.stream()
                .map(p -> WorldPositions.standingY(world, (int) Math.floor(p.get(0)),
                                p.get(1) == null ? null : (int) Math.floor(p.get(1)), (int) Math.floor(p.get(2)))
                        .thenApply(y -> new Vector(p.get(0), y, p.get(2))))
                .toList();
        // The joins below only run after every probe has completed, so they never wait. If any
        // probe fails, the combined future fails too and save reports FAILED.
        return CompletableFuture.allOf(vertices.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    final var line = Marker.line(id, key, vertices.stream().map(CompletableFuture::join).toList(), draft.name());
                    return draft.smooth() ? line.smoothed() : line;
                });
    }

    /// Saves `draft` after checking that the author may write to its layer.
    @NotNull
    public CompletableFuture<Result> save(@NotNull final Draft draft, @NotNull final Author author) {
        // The layer the waypoint would land in decides whether the author may write it.
        final var groupLayer = Waypoints.groupLayerId(draft.group());
        // A group whose slug comes out empty has no layer and falls back to the ungrouped layer.
        final var layer = draft.personal() ? "personal" : groupLayer == null ? "waypoints" : groupLayer;
        // Checked before anything is scheduled, so a forbidden request completes at once.
        if (!author.layers().test(layer)) return CompletableFuture.completedFuture(Result.FORBIDDEN);
        final var result = new CompletableFuture<Result>();
        // World lookup and shaping run as a task on the server's main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            final var world = WorldKeys.resolve(draft.world());
            // An unknown world is treated the same as an unusable shape.
            final var marker = world == null ? null : shape(world, draft);
            if (marker == null) {
                result.complete(Result.INVALID);
                return;
            }
            marker.thenAccept(shaped -> result.complete(store(
                    shaped.withColor(Color.fromRGB(draft.rgb())).withDescription(Names.description(draft.description())),
                    draft,
                    groupLayer,
                    author
            ))).exceptionally(e -> {
                // Any failure in probing or storing still completes the result, so callers never
                // wait forever.
                result.complete(Result.FAILED);
                return null;
            });
        });
        return result;
    }

    /// Deletes a waypoint (`personal` selects the personal route) from its own store.
    /// Returns `true` when one was removed.
    @NotNull
    public CompletableFuture<Boolean> delete(@NotNull final String name, final boolean personal, @NotNull final Author author) {
        final var result = new CompletableFuture<Boolean>();
        // Personal deletes are keyed by the author's UUID. Shared deletes need layer access, and
        // the short-circuit skips removal when it is denied.
        plugin.getServer().getScheduler().runTask(plugin, () -> result.complete(
                personal ? this.personal.remove(author.uuid(), name) : mayEdit(author, name) && waypoints.remove(name)
        ));
        return result;
    }

    /// Writes the shaped marker into the personal or the shared store.
    @NotNull
    private Result store(
            @NotNull final Marker marker,
            @NotNull final Draft draft,
            @Nullable final String groupLayer,
            @NotNull final Author author
    ) {
        // Personal waypoints skip the layer and name checks here; the personal store's outcome is
        // passed through as the Result of the same name.
        if (draft.personal()) return switch (personal.save(author.uuid(), marker, draft.previous())) {
            case SAVED -> Result.SAVED;
            case TAKEN -> Result.TAKEN;
            case FULL -> Result.FULL;
            case FAILED -> Result.FAILED;
        };
        // When replacing an existing waypoint, its current layer must be writable too, not just
        // the target layer.
        if (!mayEdit(author, draft.previous())) return Result.FORBIDDEN;
        // A change of case only, such as "Home" to "home", is not a rename. Marker ids are
        // lowercase, so both name the same waypoint.
        final var renamed = draft.previous() == null || !draft.previous().equalsIgnoreCase(draft.name());
        // The name clash check ignores case, just like the marker ids.
        if (renamed && waypoints.names().stream().anyMatch(draft.name()::equalsIgnoreCase)) return Result.TAKEN;
        // A brand-new group is marked private only when requested and the author may create
        // private groups.
        if (groupLayer != null && draft.privateGroup() && author.privateGroups() && waypoints.groups().stream()
                .noneMatch(g -> g.id().equals(groupLayer))) {
            config.setLayerPrivate(plugin, groupLayer, true);
        }
        waypoints.add(marker, draft.group());
        // The old name is removed only after the new version has been added.
        if (renamed && draft.previous() != null) waypoints.remove(draft.previous());
        return Result.SAVED;
    }

    /// Whether `author` may touch the existing waypoint named `name`; a null or unknown name is
    /// always editable.
    private boolean mayEdit(@NotNull final Author author, @Nullable final String name) {
        // A null name means a brand-new waypoint, so there is nothing to protect.
        final var existing = name == null ? null : waypoints.layerOf(name);
        return existing == null || author.layers().test(existing);
    }
}
