package net.evravia.taerra.limit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.model.ChunkCoordinate;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Active hidden chunk areas as world-map polygons on the hidden layer, synced about once a second.
 * Adjacent hidden chunks merge into one polygon per contiguous area instead of one outline per chunk.
 */
public final class HiddenAreaMarkers {

    private static final long SYNC_INTERVAL_TICKS = 20;
    private static final @NotNull Color COLOR = Color.fromRGB(0xFFCF3F);

    // Boundary directions and their matching corners, clockwise starting at the north edge.
    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /**
     * CORNERS[side] to CORNERS[side + 1] is the edge of that side, e.g. north runs from (0,0) to
     * (1,0).
     */
    private static final int[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    private HiddenAreaMarkers() {
    }

    /** Mirrors {@link WorldLimits#hidden()} onto the hidden layer once a second. */
    public static void start(final @NotNull Plugin plugin, final @NotNull MarkerRegistry registry,
                             final @NotNull WorldLimits limits) {
        final MarkerLayer layer = registry.layer(plugin, "hidden", "Hidden areas", true);
        final Map<String, Set<Long>> synced = new HashMap<>();
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            final Map<String, Set<Long>> hidden = limits.hidden();
            // Unchanged worlds keep the same set instance, because WorldLimits swaps in a new
            // immutable set on every change. A reference check is therefore enough to skip the
            // rebuild without comparing chunk contents.
            if (hidden.size() == synced.size()
                    && hidden.entrySet().stream().allMatch(entry -> synced.get(entry.getKey()) == entry.getValue())) {
                return;
            }
            // Keeps the references seen in this tick for the next tick's comparison.
            synced.clear();
            synced.putAll(hidden);
            final List<Marker> markers = new ArrayList<>();
            hidden.forEach((world, chunks) -> markers.addAll(markers(world, chunks)));
            layer.setAll(markers);
        }, 0, SYNC_INTERVAL_TICKS);
    }

    /** One hollowed region marker per contiguous group of hidden chunks in {@code worldName}. */
    private static @NotNull List<Marker> markers(final @NotNull String worldName, final @NotNull Set<Long> chunks) {
        // A world name that is not a valid namespaced key gets no markers.
        final NamespacedKey world = NamespacedKey.fromString(worldName);
        if (world == null) {
            return List.of();
        }
        final List<Marker> markers = new ArrayList<>();
        final List<List<long[]>> rings = rings(chunks);
        for (int i = 0; i < rings.size(); i++) {
            // Ids are positional within the ring list. The same area can get a different id after
            // any change.
            markers.add(Marker.polygon(worldName + "/" + i, world,
                            rings.get(i).stream()
                                    .map(corner -> new Vector(corner[0] << 4, 0.0F, corner[1] << 4))
                                    .toList(),
                            63.0, 64.0, "Hidden area")
                    .hollowed()
                    .withColor(COLOR));
        }
        return markers;
    }

    /**
     * The boundary rings of the hidden areas, each as chunk-corner coordinates with the corners that
     * lie on straight edges dropped.
     */
    public static @NotNull List<List<long[]>> rings(final @NotNull Set<Long> chunks) {
        // A queue per corner vertex, since a vertex where an outline touches itself has more than one
        // outgoing edge; each stored edge is consumed once.
        final Map<Long, Deque<long[]>> edges = new HashMap<>();
        for (final long chunk : chunks) {
            final int x = ChunkCoordinate.keyX(chunk);
            final int z = ChunkCoordinate.keyZ(chunk);
            // Only sides facing a non-hidden chunk are emitted. Shared inner edges never appear,
            // and every vertex gets as many outgoing edges as incoming ones, so the walk below
            // always closes.
            for (int side = 0; side < SIDES.length; side++) {
                if (!chunks.contains(ChunkCoordinate.key(x + SIDES[side][0], z + SIDES[side][1]))) {
                    final int[] from = CORNERS[side];
                    final int[] to = CORNERS[(side + 1) % CORNERS.length];
                    edges.computeIfAbsent(ChunkCoordinate.key(x + from[0], z + from[1]), k -> new ArrayDeque<>())
                            .add(new long[]{x + to[0], z + to[1]});
                }
            }
        }
        final List<List<long[]>> rings = new ArrayList<>();
        while (!edges.isEmpty()) {
            // Any vertex with remaining edges starts a new ring. If it is a touching point, the
            // walk may close early and leave the other loop for a later pass.
            final long start = edges.keySet().iterator().next();
            final List<long[]> ring = new ArrayList<>();
            long at = start;
            do {
                final Deque<long[]> next = edges.get(at);
                // Never null, since in-degree equals out-degree at every vertex.
                final long[] to = next.poll();
                if (next.isEmpty()) {
                    edges.remove(at);
                }
                ring.add(new long[]{ChunkCoordinate.keyX(at), ChunkCoordinate.keyZ(at)});
                at = ChunkCoordinate.key((int) to[0], (int) to[1]);
            } while (at != start);
            rings.add(withoutStraightCorners(ring));
        }
        return rings;
    }

    /** The ring with every corner that lies on the straight line of its neighbors removed. */
    private static @NotNull List<long[]> withoutStraightCorners(final @NotNull List<long[]> ring) {
        final List<long[]> kept = new ArrayList<>();
        for (int i = 0; i < ring.size(); i++) {
            final long[] before = ring.get((i + ring.size() - 1) % ring.size());
            final long[] point = ring.get(i);
            final long[] after = ring.get((i + 1) % ring.size());
            // Zero cross product means collinear. For example, (0,0),(1,0),(2,0) gives 1*0 == 0*1,
            // so (1,0) is dropped.
            if ((point[0] - before[0]) * (after[1] - point[1]) != (point[1] - before[1]) * (after[0] - point[0])) {
                kept.add(point);
            }
        }
        return kept;
    }
}
