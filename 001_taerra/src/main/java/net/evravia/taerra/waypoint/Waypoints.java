package net.evravia.taerra.waypoint;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.evravia.taerra.api.marker.Marker;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// The store of shared waypoints. Every waypoint is its own marker; waypoints carrying a group
/// label belong to a layer of their own (`waypoints.<group-slug>`).
///
/// Marker ids are prefixed `waypoint:`.
public sealed interface Waypoints permits WaypointsImpl {

    /// The layer of ungrouped waypoints.
    String LAYER = "waypoints";
    /// The prefix of every group layer id.
    String GROUP_LAYER = "waypoints.";
    /// The prefix of every player-placed marker's id.
    String PLACED = "waypoint:";

    /// A point waypoint with an optional group (null: ungrouped).
    record Waypoint(@NotNull String name, @NotNull Location location, @NotNull Color color, @Nullable String group) {}

    /// A group: its layer [id] and the [label] as shown to users.
    record Group(@NotNull String id, @NotNull String label) {}

    /// The marker id of a waypoint named [name]; the lowercase form is used, so ids are
    /// case-insensitive.
    @NotNull
    static String markerId(@NotNull final String name) {
        // Locale.ROOT keeps the lowercasing independent of the server locale. For example, "Home"
        // becomes "waypoint:home".
        return PLACED + name.toLowerCase(Locale.ROOT);
    }

    /// The outline of the ground-plane points: collinear vertices are dropped, repeating until
    /// none is left or fewer than three vertices remain.
    @NotNull
    static List<Vector> outline(@NotNull final List<Vector> points) {
        final var kept = new ArrayList<>(points);
        // Removing one vertex gives its neighbours new neighbours, which can make them collinear
        // too, so passes repeat until one changes nothing.
        for (boolean changed = true; changed && kept.size() >= 3; ) {
            changed = false;
            for (int i = 0; i < kept.size() && kept.size() >= 3; i++) {
                // The indices wrap around, so the first and last vertices are checked as
                // neighbours of each other on the closed outline.
                final var a = kept.get(Math.floorMod(i - 1, kept.size()));
                final var b = kept.get(i);
                final var c = kept.get((i + 1) % kept.size());
                // This is the cross product of edges a→b and b→c in the x/z plane. Zero means a
                // straight run or a repeated point. For example, (0,0), (1,1), (2,2) gives 1·1 −
                // 1·1 = 0.
                if ((b.getX() - a.getX()) * (c.getZ() - b.getZ()) - (b.getZ() - a.getZ()) * (c.getX() - b.getX()) == 0) {
                    kept.remove(i);
                    changed = true;
                    // Step back so the vertex that moved into slot i is checked too.
                    i--;
                }
            }
        }
        return List.copyOf(kept);
    }

    /// The layer id of [group], or null when the group is null or its slug is empty.
    @Nullable
    static String groupLayerId(@Nullable final String group) {
        if (group == null) return null;
        // ß has no NFD decomposition; it reads as "ss", so map it first.
        final var ascii = Normalizer.normalize(group.strip().replace("ß", "ss"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        // Each run of other characters becomes one underscore, and an underscore at either end is
        // trimmed. For example, " Über Straße! " becomes "uber_strasse".
        final var slug = ascii.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        // A label such as "!!!" leaves an empty slug and counts as ungrouped.
        return slug.isEmpty() ? null : GROUP_LAYER + slug;
    }

    /// Loads the stored waypoints.
    void load();

    /// Adds a named point at [waypoint] in [color].
    void add(@NotNull String name, @NotNull Location waypoint, @NotNull Color color);

    /// Like [#add], additionally putting the point into [group] (null: ungrouped).
    void add(@NotNull String name, @NotNull Location waypoint, @NotNull Color color, @Nullable String group);

    /// Stores a finished marker, optionally in [group].
    void add(@NotNull Marker marker, @Nullable String group);

    /// Hides the layer of the named group by default.
    void hideByDefault(@NotNull String group);

    /// Inserts the given waypoints at once.
    void addAll(@NotNull Collection<Waypoint> waypoints);

    /// Removes the waypoint; `false` when the name is unknown.
    boolean remove(@NotNull String name);

    /// The layer of the waypoint, or null when the name is unknown.
    @Nullable
    String layerOf(@NotNull String name);

    /// All waypoint names.
    @NotNull
    List<String> names();

    /// All waypoint groups.
    @NotNull
    List<Group> groups();
}
