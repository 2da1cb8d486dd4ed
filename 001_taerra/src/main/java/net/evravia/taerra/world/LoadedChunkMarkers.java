/*
 * Redraws a marker layer of loaded chunks every five seconds for each enabled world. The loaded
 * chunks are first filtered by load level, hidden areas and the world limit. They are then
 * grouped, once per level, into side-connected areas. Each area becomes one or more polygons with
 * a details map built from lookups of forced chunks, plugin tickets and players. A chunk counts
 * toward its own level and every weaker one, so each level's areas nest inside the next weaker
 * level's.
 */
package net.evravia.taerra.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.limit.HiddenAreaMarkers;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.web.player.PlayerMapPayloadSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Publishes the currently loaded chunks as world-map markers.
 *
 * <p>One polygon is drawn per connected area per load level. Each level's areas lie within
 * those of the next weaker level:
 *
 * <pre>
 * BORDER >= TICKING >= ENTITY_TICKING
 * </pre>
 *
 * <p>Chunks in hidden areas or outside the world's limit are left out.
 */
public final class LoadedChunkMarkers {

    /** Five seconds. */
    private static final long SYNC_INTERVAL_TICKS = 20L * 5L;

    /** The four side neighbours of a chunk; loaded areas are their connected components. */
    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    private LoadedChunkMarkers() {
    }

    /**
     * Starts maintaining the layer, refreshing it every five seconds.
     */
    @NotNull
    public static BukkitTask start(@NotNull final Plugin plugin, @NotNull final MarkerRegistry markers,
                                   @NotNull final TaerraConfig config, @NotNull final WorldLimits limits,
                                   final boolean shownByDefault) {
        // The layer is created once here; each timer run replaces its whole contents through
        // setAll.
        final MarkerLayer layer = markers.layer(plugin, "chunks", "Loaded chunks", shownByDefault);
        // The first refresh runs after 20 ticks and later ones every 100 ticks. runTaskTimer runs
        // the task on the main server thread, where the world and chunk calls below are made.
        return Bukkit.getScheduler()
                .runTaskTimer(plugin, () -> layer.setAll(allMarkers(config, limits)),
                        20L, SYNC_INTERVAL_TICKS);
    }

    @NotNull
    private static List<Marker> allMarkers(@NotNull final TaerraConfig config,
                                           @NotNull final WorldLimits limits) {
        final List<Marker> markers = new ArrayList<>();
        for (final World world : Bukkit.getWorlds()) {
            if (!config.worldEnabled(WorldKeys.id(world))) {
                continue;
            }
            markers.addAll(markers(world, limits));
        }
        return markers;
    }

    @NotNull
    private static List<Marker> markers(@NotNull final World world, @NotNull final WorldLimits limits) {
        final String worldName = WorldKeys.id(world);
        // A null limit means the world has no limit, and the limit test below is skipped.
        final WorldLimit limit = limits.get(worldName);
        final Map<Long, Level> loaded = new HashMap<>();
        for (final Chunk chunk : world.getLoadedChunks()) {
            final Level level = Level.of(chunk.getLoadLevel());
            // The limit is tested at the chunk's centre block: chunk x 3 gives 48 + 8 = 56, and
            // chunk x -1 gives -16 + 8 = -8.
            if (level == null || limits.hidden(worldName, chunk.getX(), chunk.getZ())
                    || limit != null && !limit.contains((chunk.getX() << 4) + 8, (chunk.getZ() << 4) + 8)) {
                // Inaccessible chunks, hidden areas and chunks outside the limit are skipped.
                continue;
            }
            loaded.put(ChunkCoordinate.key(chunk.getX(), chunk.getZ()), level);
        }
        // Returning early skips building the forced, ticket and player lookups for a world with
        // nothing to show.
        if (loaded.isEmpty()) {
            return List.of();
        }

        // These lookups are keyed by chunk key and built once per world, so details() can look up
        // any area's chunks without querying the world again.
        final Set<Long> forced = new HashSet<>();
        for (final Chunk chunk : world.getForceLoadedChunks()) {
            forced.add(ChunkCoordinate.key(chunk.getX(), chunk.getZ()));
        }
        final Map<Long, Set<String>> tickets = new HashMap<>();
        world.getPluginChunkTickets().forEach((owner, owned) -> {
            for (final Chunk chunk : owned) {
                // The TreeSet keeps each chunk's ticket owners sorted by name and lists a plugin
                // once, even if it holds several tickets there.
                tickets.computeIfAbsent(ChunkCoordinate.key(chunk.getX(), chunk.getZ()), unused -> new TreeSet<>())
                        .add(owner.getName());
            }
        });
        final Map<Long, List<Player>> players = new HashMap<>();
        for (final Player player : world.getPlayers()) {
            if (PlayerMapPayloadSerializer.shouldIncludePlayer(player)) {
                // The player's chunk comes from an arithmetic shift of the block coordinate, which
                // floors: block -1 lands in chunk -1 and block 15 in chunk 0.
                players.computeIfAbsent(ChunkCoordinate.key(
                                player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4),
                        unused -> new ArrayList<>()).add(player);
            }
        }

        final List<Marker> markers = new ArrayList<>();
        for (final Level level : Level.values()) {
            final Set<Long> reaching = new HashSet<>();
            loaded.forEach((key, at) -> {
                // Levels run from strongest to weakest, so compareTo <= 0 takes chunks at this
                // level or a stronger one. A TICKING chunk joins the TICKING and BORDER passes but
                // not the ENTITY_TICKING pass, and this is what nests the areas.
                if (at.compareTo(level) <= 0) {
                    reaching.add(key);
                }
            });
            for (final Set<Long> area : areas(reaching)) {
                final Map<String, String> details = details(world, level, area, loaded, forced, tickets, players);
                // The area's smallest key gives an id that does not depend on HashSet iteration
                // order, so a polygon keeps its id across refreshes as long as its area keeps the
                // same smallest chunk.
                final long first = area.stream().mapToLong(Long::longValue).min().orElseThrow();
                final List<List<long[]>> rings = HiddenAreaMarkers.rings(area);
                // Each ring returned for the area becomes its own polygon, told apart by the ring
                // index at the end of the id.
                for (int ring = 0; ring < rings.size(); ring++) {
                    // Ring points are chunk coordinates and are shifted by 4 into block
                    // coordinates. The label reads, for example, "Ticking · 12 chunks".
                    markers.add(Marker.polygon("%s/%s/%d/%d".formatted(worldName, level.key(), first, ring),
                                    world.getKey(),
                                    rings.get(ring).stream()
                                            .map(point -> new Vector(point[0] << 4, 0.0F, point[1] << 4))
                                            .toList(),
                                    63.0, 64.0, "%s · %s".formatted(level.label, count(area.size(), "chunk")))
                            .hollowed()
                            .withColor(level.color)
                            .withDetails(details));
                }
            }
        }
        return markers;
    }

    @NotNull
    private static Map<String, String> details(@NotNull final World world, @NotNull final Level level,
                                               @NotNull final Set<Long> area, @NotNull final Map<Long, Level> loaded,
                                               @NotNull final Set<Long> forced, @NotNull final Map<Long, Set<String>> tickets,
                                               @NotNull final Map<Long, List<Player>> players) {
        // Each chunk is counted under its own load level, which may be stronger than the level
        // being drawn.
        final Map<Level, Integer> perLevel = new HashMap<>();
        // An area always holds at least one chunk, so these extremes are always replaced by real
        // coordinates.
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        int forcedChunks = 0;
        final Set<String> plugins = new TreeSet<>();
        final List<String> named = new ArrayList<>();
        int hidden = 0;
        for (final long key : area) {
            perLevel.merge(loaded.get(key), 1, Integer::sum);
            minChunkX = Math.min(minChunkX, ChunkCoordinate.keyX(key));
            minChunkZ = Math.min(minChunkZ, ChunkCoordinate.keyZ(key));
            maxChunkX = Math.max(maxChunkX, ChunkCoordinate.keyX(key));
            maxChunkZ = Math.max(maxChunkZ, ChunkCoordinate.keyZ(key));
            if (forced.contains(key)) {
                forcedChunks++;
            }
            plugins.addAll(tickets.getOrDefault(key, Set.of()));
            for (final Player player : players.getOrDefault(key, List.of())) {
                // Players hidden from server listings are only counted, not named.
                if (player.isAllowingServerListings()) {
                    named.add(player.getName());
                } else {
                    hidden++;
                }
            }
        }

        final Map<String, String> details = new LinkedHashMap<>();
        details.put("level", level.key());
        details.put("chunks", String.valueOf(area.size()));
        // Chunk counts per level occurring in the area, for this level and the stronger ones.
        for (final Level shown : Level.values()) {
            if (shown.compareTo(level) <= 0 && perLevel.containsKey(shown)) {
                details.put(shown.key(), String.valueOf(perLevel.get(shown)));
            }
        }
        // For chunks x -2 to 1, width is 1 - (-2) + 1 = 4, minX is -32, and maxX is 16 + 15 = 31,
        // the last block of the last chunk.
        details.put("width", String.valueOf(maxChunkX - minChunkX + 1));
        details.put("depth", String.valueOf(maxChunkZ - minChunkZ + 1));
        details.put("minX", String.valueOf(minChunkX << 4));
        details.put("maxX", String.valueOf((maxChunkX << 4) + 15));
        details.put("minZ", String.valueOf(minChunkZ << 4));
        details.put("maxZ", String.valueOf((maxChunkZ << 4) + 15));
        // The players, anonymous, forced and tickets entries are omitted when empty or zero,
        // rather than written as blanks or zeros.
        if (!named.isEmpty()) {
            named.sort(String.CASE_INSENSITIVE_ORDER);
            details.put("players", String.join(", ", named));
        }
        if (hidden > 0) {
            details.put("anonymous", String.valueOf(hidden));
        }
        if (forcedChunks > 0) {
            details.put("forced", String.valueOf(forcedChunks));
        }
        if (!plugins.isEmpty()) {
            details.put("tickets", String.join(", ", plugins));
        }
        // View and simulation distance belong to the whole world, so every area in it gets the
        // same values.
        details.put("view", String.valueOf(world.getViewDistance()));
        details.put("simulation", String.valueOf(world.getSimulationDistance()));
        return details;
    }

    @NotNull
    private static String count(final int count, @NotNull final String unit) {
        // For example, 1 gives "1 chunk" while 0 and 3 give "0 chunks" and "3 chunks".
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * Splits chunk keys into their side-connected areas.
     */
    @NotNull
    static List<Set<Long>> areas(@NotNull final Collection<Long> chunks) {
        // Copying leaves the caller's collection untouched. The copy also acts as the visited set,
        // because a key leaves it as soon as it is claimed.
        final Set<Long> remaining = new HashSet<>(chunks);
        final List<Set<Long>> areas = new ArrayList<>();
        while (!remaining.isEmpty()) {
            // The start chunk is arbitrary, so the order of the returned areas is unspecified.
            final long start = remaining.iterator().next();
            remaining.remove(start);
            final Set<Long> area = new HashSet<>();
            final Deque<Long> pending = new ArrayDeque<>();
            pending.add(start);
            while (!pending.isEmpty()) {
                // Polling from the front makes this a breadth-first flood fill over the four
                // sides.
                final long current = pending.poll();
                area.add(current);
                for (final int[] side : SIDES) {
                    final long expanded = ChunkCoordinate.key(
                            ChunkCoordinate.keyX(current) + side[0], ChunkCoordinate.keyZ(current) + side[1]);
                    // remove() succeeds only for a chunk that is in the input and not yet claimed,
                    // so each chunk is queued once and lands in exactly one area.
                    if (remaining.remove(expanded)) {
                        pending.add(expanded);
                    }
                }
            }
            areas.add(area);
        }
        return areas;
    }

    /**
     * Constants are declared strongest first, and the compareTo tests in markers() and details()
     * depend on that order.
     */
    private enum Level {

        ENTITY_TICKING("Entity ticking", Color.fromRGB(0xFF4FD8)),
        TICKING("Ticking", Color.fromRGB(0xFF8A1F)),
        BORDER("Loaded", Color.fromRGB(0x2EE6E6));

        @NotNull
        private final String label;
        @NotNull
        private final Color color;

        Level(@NotNull final String label, @NotNull final Color color) {
            this.label = label;
            this.color = color;
        }

        @NotNull
        private String key() {
            // Gives the detail keys, for example "entity_ticking". Locale.ROOT keeps the
            // lowercasing the same under any default locale.
            return name().toLowerCase(Locale.ROOT);
        }

        @Nullable
        private static Level of(@NotNull final Chunk.LoadLevel level) {
            // INACCESSIBLE and UNLOADED chunks map to null, and markers() skips them.
            return switch (level) {
                case ENTITY_TICKING -> ENTITY_TICKING;
                case TICKING -> TICKING;
                case BORDER -> BORDER;
                case INACCESSIBLE, UNLOADED -> null;
            };
        }
    }
}
