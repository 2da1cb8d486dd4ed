package net.evravia.taerra.rendering.sample;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.rendering.block.BlockShapeResolver;
import net.evravia.taerra.rendering.source.ChunkSourceProvider;
import net.evravia.taerra.rendering.source.ColumnSource;
import net.evravia.taerra.rendering.source.LiveChunk;
import net.evravia.taerra.rendering.source.LiveChunkSourceProvider;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches sampled chunk columns per world.
 *
 * <p>Chunks marked as changed are refreshed in batches: block snapshots are taken on the server
 * thread within a per-tick budget, while the sampling and the cache store happen on the calling
 * thread.
 */
public final class ChunkColumnsCacheImpl implements ChunkColumnsCache {

    /** Server-thread time budget per snapshot pass. */
    private static final long SNAPSHOT_BUDGET_NANOS = 2_000_000L;

    /**
     * Upper bound on loaded-chunk checks per snapshot pass, so a pass over mostly unloaded
     * chunks still ends.
     */
    private static final int CHECKS_PER_TICK = 4096;

    private final @NotNull Plugin plugin;
    private final @NotNull Cache<@NotNull ChunkKey, @NotNull ChunkColumns> cache;
    /**
     * Chunks waiting for refreshChanged to re-sample them. get() still samples these chunks but
     * never caches them.
     */
    private final @NotNull Set<@NotNull ChunkKey> changed = ConcurrentHashMap.newKeySet();
    /**
     * One lock object per world name, so refreshes of the same world run one at a time while
     * different worlds don't block each other.
     */
    private final @NotNull Map<@NotNull String, @NotNull Object> refreshLocks = new ConcurrentHashMap<>();
    /**
     * Bumped by every invalidation. A sample is stored only if the epoch read before sampling is
     * still current, so nothing sampled before an invalidation can return after it.
     */
    private final @NotNull AtomicLong epoch = new AtomicLong();
    // world name -> (chunk key -> packed column heights)
    private final @NotNull Map<@NotNull String, @NotNull Long2LongOpenHashMap> heights =
            new ConcurrentHashMap<>();

    private final @NotNull BlockShapeResolver shapes;
    private final @NotNull WorldLimits limits;

    /**
     * @param plugin the plugin owning the snapshot scheduler tasks
     * @param maximumChunks the initial entry budget, changeable through {@link #resize}
     * @param shapes decides block shapes during sampling
     * @param limits the per-world sampling-area boundaries
     */
    public ChunkColumnsCacheImpl(
            final @NotNull Plugin plugin,
            final int maximumChunks,
            final @NotNull BlockShapeResolver shapes,
            final @NotNull WorldLimits limits
    ) {
        this.plugin = plugin;
        // at least 256 entries; unused entries expire after 15 minutes
        this.cache = Caffeine.newBuilder()
                .maximumSize(Math.max(256, maximumChunks))
                .expireAfterAccess(Duration.ofMinutes(15))
                .build();
        this.shapes = shapes;
        this.limits = limits;
    }

    /**
     * Captures snapshots of the loaded chunks within the per-pass budget. Runs on the server
     * thread.
     *
     * @param world the world the chunks are read from
     * @param missing the chunks to capture
     * @param from the first index to process
     * @param into the snapshot output
     * @return the index to continue the next pass from
     */
    private static int takeSnapshots(
            final @NotNull World world,
            final @NotNull List<@NotNull ChunkCoordinate> missing,
            final int from,
            final @NotNull Map<@NotNull Long, @NotNull LiveChunk> into
    ) {
        final long startedAt = System.nanoTime();
        int index = from;
        // The time budget is ignored until the first snapshot is taken. A pass with chunks left
        // therefore always advances index by at least one, so the refresh loop ends.
        // CHECKS_PER_TICK still bounds long runs of unloaded chunks.
        while (index < missing.size() && index - from < CHECKS_PER_TICK
                && (into.isEmpty() || System.nanoTime() - startedAt < SNAPSHOT_BUDGET_NANOS)) {
            final @NotNull ChunkCoordinate chunk = missing.get(index);
            if (world.isChunkLoaded(chunk.x(), chunk.z())) {
                // Keyed by ChunkCoordinate.toKey, the same key refreshChanged uses to look
                // snapshots up.
                into.put(chunk.toKey(), LiveChunk.capture(world, chunk.x(), chunk.z()));
            }
            index++;
        }
        return index;
    }

    @Nullable ChunkColumns get(
            final @NotNull World world,
            final @NotNull ChunkSourceProvider provider,
            final int chunkX,
            final int chunkZ
    ) {
        final @NotNull ChunkKey key = new ChunkKey(WorldKeys.id(world), chunkX, chunkZ);
        // Read before the lookup and the sampling, so an invalidation during sampling is seen when
        // storing below.
        final long epoch = this.epoch.get();
        final @Nullable ChunkColumns cached = this.cache.getIfPresent(key);
        if (cached != null) {
            return cached;
        }
        // Also read before sampling. A chunk marked changed is sampled and returned but not
        // cached; storing it is left to the next refresh.
        final boolean current = !this.changed.contains(key);
        final @Nullable WorldLimit limit = this.limits.get(WorldKeys.id(world));
        // Block bounds of the chunk, e.g. chunkX 2 covers x 32 to 47. A chunk entirely outside a
        // world limit gets no source, and the provider is not asked.
        final @Nullable ColumnSource source = limit != null
                && !limit.intersects(
                        chunkX << 4, chunkZ << 4, (chunkX << 4) + 15, (chunkZ << 4) + 15
                ) ? null : provider.sourceForChunk(chunkX, chunkZ);
        if (source == null) {
            // a chunk without a source or outside the limit is recorded with MISSING_HEIGHTS
            if (current && epoch == this.epoch.get()) {
                recordHeights(WorldKeys.id(world), chunkX, chunkZ, ChunkColumns.MISSING_HEIGHTS);
            }
            return null;
        }
        final @NotNull ChunkColumns columns = sample(world, source, chunkX, chunkZ);
        if (current) {
            // compute runs atomically for the key. The sample is stored only if no entry appeared
            // meanwhile and the epoch is unchanged, so an entry written by a refresh wins. Heights
            // are recorded in the same step as the entry.
            this.cache.asMap().compute(key, (ignored, existing) -> {
                if (existing == null && epoch == this.epoch.get()) {
                    recordHeights(WorldKeys.id(world), chunkX, chunkZ, columns.heights());
                    return columns;
                }
                return existing;
            });
        }
        // Callers get the fresh sample even when it was not stored.
        return columns;
    }

    /**
     * Returns a chunk only if it is already cached; never samples.
     */
    @Nullable ChunkColumns getIfPresent(final @NotNull String worldName, final int chunkX, final int chunkZ) {
        return this.cache.getIfPresent(new ChunkKey(worldName, chunkX, chunkZ));
    }

    @Override
    public long knownHeights(final @NotNull String worldName, final int chunkX, final int chunkZ) {
        // No map for the world yet, so this answers like an unrecorded chunk; recordHeights gives
        // every map the same UNKNOWN_HEIGHTS default.
        final @Nullable Long2LongOpenHashMap world = this.heights.get(worldName);
        if (world == null) {
            return ChunkColumns.UNKNOWN_HEIGHTS;
        }
        // Long2LongOpenHashMap is not thread-safe, so readers and recordHeights lock on the
        // per-world map itself.
        synchronized (world) {
            return world.get(ChunkCoordinate.key(chunkX, chunkZ));
        }
    }

    @Override
    public int refreshChanged(final @NotNull World world) throws Exception {
        // The same object is returned for the same world id, which serializes refreshes per world.
        synchronized (this.refreshLocks.computeIfAbsent(WorldKeys.id(world), ignored -> new Object())) {
            final @NotNull List<@NotNull ChunkCoordinate> changed = new ArrayList<>();
            for (final @NotNull ChunkKey key : this.changed) {
                // remove returns true for only one caller, so each key is claimed by one refresh.
                // A chunk marked again during the refresh stays in the set for the next one.
                if (key.worldName().equals(WorldKeys.id(world)) && this.changed.remove(key)) {
                    changed.add(new ChunkCoordinate(key.chunkX(), key.chunkZ()));
                }
            }
            int refreshed = 0;
            int next = 0;
            try {
            while (next < changed.size()) {
                // Server thread: take the bounded batch of snapshots of the loaded chunks.
                final int from = next;
                final @NotNull Map<@NotNull Long, @NotNull LiveChunk> snapshots = new HashMap<>();
                // Blocks until the server thread has run the pass, so this method must not be
                // called on the server thread. A failed or interrupted wait throws and leaves the
                // remaining chunks to the finally block.
                next = Bukkit.getScheduler().callSyncMethod(this.plugin, () ->
                        takeSnapshots(world, changed, from, snapshots)).get();

                // Calling thread from here: sample the batch and store it in the cache.
                final @NotNull LiveChunkSourceProvider live = new LiveChunkSourceProvider(
                        snapshots, world.getMinHeight(), world.getMaxHeight()
                );
                // Every chunk checked in this pass; those without a snapshot were not loaded.
                for (final @NotNull ChunkCoordinate chunk : changed.subList(from, next)) {
                    if (snapshots.containsKey(chunk.toKey())) {
                        sampleAndStore(world, live, chunk.x(), chunk.z());
                    } else {
                        // not loaded: drop the stale entry, and the epoch bump keeps in-flight
                        // samples from storing it again
                        this.epoch.incrementAndGet();
                        this.cache.invalidate(new ChunkKey(WorldKeys.id(world), chunk.x(), chunk.z()));
                    }
                }
                // Counts the loaded chunks snapshotted in this pass, not the unloaded ones
                // dropped.
                refreshed += snapshots.size();
            }
            } finally {
                // chunks not refreshed before an interruption stay marked changed
                for (final @NotNull ChunkCoordinate chunk : changed.subList(next, changed.size())) {
                    markChanged(WorldKeys.id(world), chunk.x(), chunk.z());
                }
            }
            return refreshed;
        }
    }

    @Override
    public @NotNull CachedChunkColumnsSource sourceFor(
            final @NotNull World world,
            final @NotNull ChunkSourceProvider provider
    ) {
        return new CachedChunkColumnsSource(this, world, provider);
    }

    /**
     * Marks a chunk as changed so the next refresh re-samples it.
     */
    @Override
    public void markChanged(final @NotNull String worldName, final int chunkX, final int chunkZ) {
        this.changed.add(new ChunkKey(worldName, chunkX, chunkZ));
    }

    /**
     * Drops cached entries for the given chunks.
     */
    @Override
    public void forget(final @NotNull String worldName, final @NotNull Collection<@NotNull Long> chunks) {
        // Bumped before invalidating so that get() calls already sampling these chunks don't store
        // them again. Recorded heights are kept; only forgetWorld drops them.
        this.epoch.incrementAndGet();
        this.cache.invalidateAll(chunks.stream().map(chunk ->
                new ChunkKey(worldName, ChunkCoordinate.keyX(chunk), ChunkCoordinate.keyZ(chunk))).toList());
    }

    /**
     * Drops everything cached for a world.
     */
    @Override
    public void forgetWorld(final @NotNull String worldName) {
        // the epoch bump keeps samples still in flight from storing entries afterwards
        this.epoch.incrementAndGet();
        // Removing through the map view evicts the entries from the cache itself.
        this.cache.asMap().keySet().removeIf(key -> key.worldName().equals(worldName));
        this.heights.remove(worldName);
    }

    @Override
    public long size() {
        // An estimate, not an exact count.
        return this.cache.estimatedSize();
    }

    private @NotNull ChunkColumns sample(
            final @NotNull World world,
            final @NotNull ColumnSource source,
            final int chunkX,
            final int chunkZ
    ) {
        final @NotNull String worldName = WorldKeys.id(world);
        // Hidden chunks get the striped placeholder plane instead of their blocks.
        return this.limits.hidden(worldName, chunkX, chunkZ)
                ? ColumnRunSampler.blockedChunk(source, chunkX, chunkZ)
                : ColumnRunSampler.sampleChunk(
                        source, ColumnRunSampler.ceilingY(world), this.shapes, chunkX, chunkZ,
                        this.limits.get(worldName)
                );
    }

    private void recordHeights(
            final @NotNull String worldName,
            final int chunkX,
            final int chunkZ,
            final long packed
    ) {
        final @NotNull Long2LongOpenHashMap world = this.heights.computeIfAbsent(worldName, ignored -> {
            final @NotNull Long2LongOpenHashMap map = new Long2LongOpenHashMap();
            // UNKNOWN_HEIGHTS is the "unknown" value of ChunkColumnsSource.knownHeights.
            map.defaultReturnValue(ChunkColumns.UNKNOWN_HEIGHTS);
            return map;
        });
        // Same lock as knownHeights.
        synchronized (world) {
            world.put(ChunkCoordinate.key(chunkX, chunkZ), packed);
        }
    }

    private void sampleAndStore(
            final @NotNull World world,
            final @NotNull ChunkSourceProvider provider,
            final int chunkX,
            final int chunkZ
    ) {
        // During a refresh this is the live provider over the snapshots, so only snapshotted
        // chunks give a source.
        final @Nullable ColumnSource source = provider.sourceForChunk(chunkX, chunkZ);
        if (source == null) {
            return;
        }
        // Read before sampling. Heights are recorded in the same compute step as the entry, which
        // replaces any entry already cached for the chunk unless an invalidation happened meanwhile.
        final long epoch = this.epoch.get();
        final @NotNull ChunkColumns columns = sample(world, source, chunkX, chunkZ);
        this.cache.asMap().compute(new ChunkKey(WorldKeys.id(world), chunkX, chunkZ), (ignored, existing) -> {
            if (epoch == this.epoch.get()) {
                recordHeights(WorldKeys.id(world), chunkX, chunkZ, columns.heights());
                return columns;
            }
            return null;
        });
    }

    /**
     * Changes the entry budget at runtime, never below 256 entries.
     */
    @Override
    public void resize(final int maximumChunks) {
        // The eviction policy exists because the cache was built with maximumSize. The floor
        // matches the constructor's 256.
        this.cache.policy().eviction().ifPresent(eviction -> eviction.setMaximum(Math.max(256, maximumChunks)));
    }

}
