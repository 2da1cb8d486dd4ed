/*
 * Serves height and block samples from per-tile pick buffers. Each public query turns its
 * coordinates into a tile key and request path, then calls buffer(), which answers from the
 * access-ordered LRU map and may start an asynchronous fetch through the WebClient; loaded()
 * applies each response on the client thread. Ground traces queue their sample columns per tile,
 * fill in heights as buffers arrive, then smooth and thin each side. The refresh methods only set
 * a stale flag; a stale entry keeps serving its old buffer until a refetch replaces or confirms
 * it.
 */
package net.evravia.taerra.mod.pick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

import net.evravia.taerra.mod.tile.TileKey;
import net.evravia.taerra.mod.util.Urls;
import net.evravia.taerra.mod.web.WebClient;
import net.evravia.taerra.mod.web.model.MapConfig;
import net.evravia.taerra.mod.web.model.Marker;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tile's buffer arrives asynchronously and every sample before that is none. The cache is
 * bounded; the least recently used buffer is dropped and refetched when next needed.
 */
public final class PickCacheImpl implements PickCache {
    /**
     * Enforced by removeEldestEntry below; with access order the evicted entry is the one least
     * recently read or written.
     */
    private static final int MAX_BUFFERS = 256;
    /**
     * While this many requests are outstanding, buffer() starts no new fetch; callers get null and
     * simply ask again on a later call.
     */
    private static final int MAX_IN_FLIGHT = 6;
    /**
     * About one sample per block along a side, capped: a 1000-block side gets 512 steps, roughly
     * two blocks apart.
     */
    private static final int MAX_EDGE_SAMPLES = 512;
    /** How long a stale buffer waits after a failed refetch before the next one. */
    private static final long RETRY_MILLIS = 5_000;

    private final WebClient client;
    /**
     * Read on every query; while it yields null, each public method returns null or does nothing.
     */
    private final Supplier<@Nullable MapConfig> config;
    /**
     * Keys with a request outstanding; added in buffer() and removed in loaded() whatever the
     * status, so a failed fetch frees its slot.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Traces by caller key; groundKey includes the marker's points, so a moved marker gets a fresh
     * trace.
     */
    private final Map<String, Ground> grounds = new HashMap<>();

    /**
     * A decoded buffer, or the fact that the tile has none, kept with the entity tag that lets its
     * refetch be a 304.
     */
    private final LinkedHashMap<String, Pick> buffers = new LinkedHashMap<>(64, 0.75f, true) {
        // The true access-order flag given to the constructor makes get() count as use, so
        // frequently sampled tiles survive eviction.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Pick> eldest) {
            return size() > MAX_BUFFERS;
        }
    };

    public PickCacheImpl(final WebClient client, final Supplier<@Nullable MapConfig> config) {
        this.client = client;
        this.config = config;
    }

    /**
     * refreshWorld matches on the "top:world:" prefix, so this format and the isometric one must
     * stay in step with it.
     */
    private static @NotNull String topKey(final String world, final int x, final int z) {
        return "top:" + world + ":" + x + ":" + z;
    }

    private static @NotNull String isoKey(final String world, final int rotation, final int x, final int y) {
        return "iso:" + world + ":" + rotation + ":" + x + ":" + y;
    }

    /**
     * A running median over five samples, ignoring heights that are not finite.
     *
     * <p>A sample without any finite neighbour keeps its raw value.
     */
    private static double @NotNull [] smoothed(final double @NotNull [] heights) {
        final double[] out = new double[heights.length];
        for (int i = 0; i < heights.length; i++) {
            // Window of up to five samples centred on i, clipped at the array ends, with NaN and
            // infinite heights dropped.
            final double[] window = Arrays.stream(heights, Math.max(0, i - 2), Math.min(heights.length, i + 3))
                    .filter(Double::isFinite).sorted().toArray();
            // Takes the upper middle for even counts: heights 64, NaN, 70, 66, 65 at i = 2 sort to
            // 64, 65, 66, 70 and give 66.
            out[i] = window.length > 0 ? window[window.length >> 1] : heights[i];
        }
        return out;
    }

    /**
     * Start (if needed) and look up one buffer. {@code null} on the outer level while nothing is
     * loaded yet, an empty inner one for a tile without a buffer.
     */
    private @Nullable Optional<PickBuffer> buffer(final String key, final String path) {
        final @Nullable Pick entry = buffers.get(key);
        // An entry due a refetch keeps serving its buffer until the response lands.
        final boolean wanted = entry == null || (entry.stale && System.currentTimeMillis() >= entry.retryAt);
        if (wanted && !loading.contains(key) && loading.size() < MAX_IN_FLIGHT) {
            loading.add(key);
            // The stored entity tag makes the request conditional, so an unchanged tile answers
            // 304 without a body.
            client.get(path, entry == null ? null : entry.etag).handle((response, error) -> {
                // Status 0 stands for a transport failure and falls through to the retry branch in
                // loaded().
                final int status = error == null ? response.statusCode() : 0;
                // A body that does not decode becomes an empty buffer, the same as a tile that has
                // none.
                final @Nullable PickBuffer decoded = status == 200 ? PickBuffer.decode(response.body()) : null;
                final @Nullable String etag = status == 200
                        ? response.headers().firstValue("ETag").orElse(null) : null;
                // Back on the client thread.
                Minecraft.getInstance().execute(() -> loaded(key, status, decoded, etag));
                return null;
            });
        }
        // A stale entry still returns its old buffer here.
        return entry == null ? null : entry.buffer;
    }

    private void loaded(final String key, final int status, final @Nullable PickBuffer decoded, final @Nullable String etag) {
        loading.remove(key);
        final @Nullable Pick entry = buffers.get(key);
        // 404 means the tile has no buffer; it is stored as an empty Optional. Replacing the entry
        // also clears stale and retryAt.
        if (status == 200 || status == 404) {
            buffers.put(key, new Pick(Optional.ofNullable(decoded), etag));
        } else if (status == 304 && entry != null) {
            entry.stale = false;
        } else if (entry != null) {
            entry.retryAt = System.currentTimeMillis() + RETRY_MILLIS;
        }
    }

    @Override
    public @Nullable OptionalInt surface(final @NotNull String world, final int x, final int z) {
        final @Nullable MapConfig config = this.config.get();
        if (config == null) return null;
        final int size = config.tileSize();
        // floorDiv keeps negative coordinates in the right tile: with size 512, x = -1 is tile -1,
        // local 511.
        final int tileX = Math.floorDiv(x, size);
        final int tileZ = Math.floorDiv(z, size);
        final @Nullable Optional<PickBuffer> buffer = buffer(topKey(world, tileX, tileZ),
                "/api/tiles/%s/%d/%d.pick".formatted(Urls.segment(world), tileX, tileZ));
        if (buffer == null) return null;
        final int @Nullable [] cell = buffer.map(pick -> pick.cell(x - tileX * size, z - tileZ * size)).orElse(null);
        // Both a tile without a buffer and an empty cell give an empty result; cell[1] is the
        // height.
        return cell == null ? OptionalInt.empty() : OptionalInt.of(cell[1]);
    }

    @Override
    public int @Nullable [] isometric(final @NotNull String world, final int rotation, final int x, final int y) {
        final @Nullable MapConfig config = this.config.get();
        if (config == null) return null;
        final int size = config.isometric().tileSize();
        final int tileX = Math.floorDiv(x, size);
        final int tileY = Math.floorDiv(y, size);
        final @Nullable Optional<PickBuffer> buffer = buffer(isoKey(world, rotation, tileX, tileY),
                "/api/iso/%s/%d/%d/%d.pick".formatted(Urls.segment(world), rotation, tileX, tileY));
        final int @Nullable [] cell = buffer == null ? null
                : buffer.map(pick -> pick.cell(x - tileX * size, y - tileY * size)).orElse(null);
        // The block maths takes the full screen x, not the local one, since only its parity
        // against the depth and its diagonal matter.
        return cell == null ? null : PickBuffer.isometricBlock(rotation, config.isometric().blockWidth(), x, cell[0], cell[1]);
    }

    @Override
    public @Nullable List<List<double[]>> ground(final String key, final @NotNull String world, final @NotNull Marker marker) {
        final @Nullable MapConfig config = this.config.get();
        if (config == null) return null;
        // The trace is built once per key with the tile size of that moment and reused on later
        // calls.
        return grounds.computeIfAbsent(key, unused -> new Ground(world, marker.points(), config.tileSize())).sample();
    }

    @Override
    public @Nullable List<List<double[]>> drape(final @NotNull String world, final @NotNull List<double[]> outline) {
        final @Nullable MapConfig config = this.config.get();
        if (config == null) return null;
        // A fresh trace per call, so no result is kept and each call repeats the lookups.
        return new Ground(world, outline.stream().map(point -> List.<Double>of(point[0], point[1])).toList(), config.tileSize()).sample();
    }

    @Override
    public void refresh(final @NotNull TileKey tile) {
        final @Nullable MapConfig config = this.config.get();
        if (config == null) return;
        // Only tiles at maximum zoom map to pick buffers; other zooms change nothing. A top-down
        // tile's y is its z.
        if (tile.isometric() && tile.zoom() == config.isometric().maxZoom()) {
            stale(isoKey(tile.world(), tile.rotation(), tile.x(), tile.y()));
        } else if (!tile.isometric() && tile.zoom() == config.maxZoom()) {
            stale(topKey(tile.world(), tile.x(), tile.y()));
        }
    }

    @Override
    public void refreshAll() {
        // Nothing is fetched here; each entry refetches when it is next sampled.
        buffers.values().forEach(entry -> entry.stale = true);
    }

    /** Marks every buffer of one world stale, top-down and isometric alike. */
    @Override
    public void refreshWorld(final String world) {
        buffers.forEach((key, entry) -> {
            if (key.startsWith("top:" + world + ":") || key.startsWith("iso:" + world + ":")) {
                entry.stale = true;
            }
        });
    }

    /**
     * An absent key is left alone, since nothing was fetched for it yet.
     */
    private void stale(final String key) {
        final @Nullable Pick entry = buffers.get(key);
        if (entry != null) entry.stale = true;
    }

    /** One surface-tile buffer, or the fact that it holds none. */
    private static final class Pick {
        private final Optional<PickBuffer> buffer;
        private final @Nullable String etag;
        private boolean stale;
        private long retryAt;

        private Pick(final Optional<PickBuffer> buffer, final @Nullable String etag) {
            this.buffer = buffer;
            this.etag = etag;
        }
    }

    /**
     * The samples still waiting for one tile's buffer.
     */
    private record Pending(String path, int originX, int originZ, List<int[]> samples) {
    }

    private final class Ground {
        /**
         * samples[side][step] holds {x, z} of each point; heights is indexed the same way.
         */
        private final double @NotNull [][][] samples;
        private final double @NotNull [][] heights;
        /**
         * Insertion order means tiles are requested in outline order.
         */
        private final Map<String, Pending> pending = new LinkedHashMap<>();
        private @Nullable List<List<double[]>> result;

        private Ground(final @NotNull String world, final @NotNull List<List<Double>> outline, final int size) {
            double centerX = 0;
            double centerZ = 0;
            for (final @NotNull List<Double> point : outline) {
                centerX += point.get(0) / outline.size();
                // The centre is the plain mean of the vertices.
                centerZ += point.get(1) / outline.size();
            }
            samples = new double[outline.size()][][];
            heights = new double[outline.size()][];
            for (int side = 0; side < outline.size(); side++) {
                final List<Double> from = outline.get(side);
                // The modulo closes the outline: the last side runs back to the first vertex.
                final List<Double> to = outline.get((side + 1) % outline.size());
                final double dx = to.get(0) - from.get(0);
                final double dz = to.get(1) - from.get(1);
                // A side from (0, 0) to (3, 4) is 5 blocks long and gets 5 steps, so 6 samples
                // including both ends.
                final int steps = Math.min(MAX_EDGE_SAMPLES, Math.max(1, (int) Math.ceil(Math.hypot(dx, dz))));
                samples[side] = new double[steps + 1][];
                heights[side] = new double[steps + 1];
                for (int step = 0; step <= steps; step++) {
                    final double x = from.get(0) + dx * step / steps;
                    final double z = from.get(1) + dz * step / steps;
                    samples[side][step] = new double[] {x, z};
                    // Sample the column half a block toward the outline's centre.
                    final int columnX = (int) Math.floor(x + Math.signum(centerX - x) * 0.5);
                    final int columnZ = (int) Math.floor(z + Math.signum(centerZ - z) * 0.5);
                    final int tileX = Math.floorDiv(columnX, size);
                    final int tileZ = Math.floorDiv(columnZ, size);
                    pending.computeIfAbsent(topKey(world, tileX, tileZ), unused ->
                            new Pending("/api/tiles/%s/%d/%d.pick".formatted(Urls.segment(world), tileX, tileZ),
                                    tileX * size, tileZ * size, new ArrayList<>())).samples()
                            .add(new int[] {side, step, columnX, columnZ});
                }
            }
        }

        private @Nullable List<List<double[]>> sample() {
            if (result != null) return result;
            final Iterator<Map.Entry<String, Pending>> tiles = pending.entrySet().iterator();
            while (tiles.hasNext()) {
                final var tile = tiles.next();
                final @Nullable Optional<PickBuffer> buffer = buffer(tile.getKey(), tile.getValue().path());
                // An unloaded tile stays pending while the others are still resolved, so each call
                // makes progress and may start more fetches.
                if (buffer == null) continue;
                final Pending pending = tile.getValue();
                for (final int[] sample : pending.samples()) {
                    final int @Nullable [] cell = buffer.map(pick -> pick.cell(sample[2] - pending.originX(), sample[3] - pending.originZ())).orElse(null);
                    // NaN marks an empty column; smoothed() skips it.
                    heights[sample[0]][sample[1]] = cell == null ? Double.NaN : cell[1];
                }
                // Each tile's heights are written once and its entry removed.
                tiles.remove();
            }
            // Incomplete until every tile has answered.
            if (!pending.isEmpty()) return null;
            final List<List<double[]>> sides = new ArrayList<>();
            for (int side = 0; side < samples.length; side++) {
                final double[] ground = smoothed(heights[side]);
                final List<double[]> points = new ArrayList<>();
                for (int step = 0; step < ground.length; step++) {
                    final double[] sample = samples[side][step];
                    // The +1 lifts the line onto the top face of the surface block; points are {x,
                    // y, z}.
                    points.add(new double[] {sample[0], ground[step] + 1, sample[1]});
                }
                // Drop interior points whose neighbours on both sides share their height.
                final List<double[]> flat = new ArrayList<>();
                // Heights 64, 64, 64, 65 keep the first, third and fourth points. NaN never equals
                // itself, so NaN points are always kept.
                for (int i = 0; i < points.size(); i++) {
                    if (i == 0 || i == points.size() - 1
                            || points.get(i)[1] != points.get(i - 1)[1] || points.get(i)[1] != points.get(i + 1)[1]) {
                        flat.add(points.get(i));
                    }
                }
                sides.add(flat);
            }
            return result = sides;
        }

    }
}
