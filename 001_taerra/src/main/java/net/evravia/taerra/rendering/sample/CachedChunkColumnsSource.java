/*
 * Serves chunk columns for one consumer by memoizing every lookup, misses included, in a local map
 * in front of the shared ChunkColumnsCacheImpl. resolve() first takes an entry the shared cache
 * already holds, counted as reused, and otherwise loads through cache.get with the provider,
 * timing the call. knownHeights answers from the memo when the chunk was resolved here, and
 * otherwise asks the shared cache by world id without loading.
 */
package net.evravia.taerra.rendering.sample;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Optional;

import net.evravia.taerra.model.ChunkCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.source.ChunkSourceProvider;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CachedChunkColumnsSource implements ChunkColumnsSource {
    private final @NotNull ChunkColumnsCacheImpl cache;
    private final @NotNull World world;
    private final @NotNull ChunkSourceProvider provider;
    /**
     * Misses are stored as an empty Optional, because computeIfAbsent treats a null mapping as
     * absent and would resolve the chunk again on every call.
     */
    private final @NotNull Long2ObjectOpenHashMap<Optional<ChunkColumns>> resolved = new Long2ObjectOpenHashMap<>();
    private long sampleNanos;
    private int sampledChunks;
    private int reusedChunks;

    CachedChunkColumnsSource(
        final @NotNull ChunkColumnsCacheImpl cache, final @NotNull World world,
        final @NotNull ChunkSourceProvider provider
    ) {
        this.cache = cache;
        this.world = world;
        this.provider = provider;
    }

    @Override
    public @Nullable ChunkColumns columnsFor(final int chunkX, final int chunkZ) {
        return resolved.computeIfAbsent(ChunkCoordinate.key(chunkX, chunkZ),
            ignored -> Optional.ofNullable(resolve(chunkX, chunkZ))
        ).orElse(null);
    }

    @Override
    public long knownHeights(final int chunkX, final int chunkZ) {
        final var key = ChunkCoordinate.key(chunkX, chunkZ);
        final var done = resolved.get(key);
        if (done != null) {
            // A chunk resolved here with no columns reports MISSING_HEIGHTS.
            return done.map(ChunkColumns::heights).orElse(ChunkColumns.MISSING_HEIGHTS);
        }
        return cache.knownHeights(WorldKeys.id(world), chunkX, chunkZ);
    }

    private @Nullable ChunkColumns resolve(final int chunkX, final int chunkZ) {
        // Entries already in the shared cache skip the timed load path.
        final var cached = cache.getIfPresent(WorldKeys.id(world), chunkX, chunkZ);
        if (cached != null) {
            reusedChunks++;
            return cached;
        }
        final var startedAt = System.nanoTime();
        final var columns = cache.get(world, provider, chunkX, chunkZ);
        // The time includes loads that return null, but sampledChunks counts only loads that
        // produced columns.
        sampleNanos += System.nanoTime() - startedAt;
        if (columns != null) {
            sampledChunks++;
        }
        return columns;
    }

    public long sampleNanos() {
        return sampleNanos;
    }

    public int sampledChunks() {
        return sampledChunks;
    }

    public int reusedChunks() {
        return reusedChunks;
    }
}
