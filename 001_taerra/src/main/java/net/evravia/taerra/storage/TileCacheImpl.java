/*
 * Keeps decoded tile images in a Caffeine cache that is bounded by entry count and drops entries
 * 300 seconds after their last access. get fills misses through TileStorage.loadTile, put
 * overwrites entries directly, and stats reports counts gathered since the cache was built.
 */
package net.evravia.taerra.storage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of tile cache using Caffeine for bounded memory.
 */
public final class TileCacheImpl implements TileCache {
    /**
     * Entries untouched by any get or put for this many seconds are dropped.
     */
    private static final int EXPIRY_SECONDS = 300;

    @NotNull
    private final TileStorage storage;
    @NotNull
    private final Cache<TileCoordinate, BufferedImage> cache;

    /**
     * Builds a tile cache with the given count-based capacity.
     */
    public TileCacheImpl(@NotNull final TileStorage storage, final int maxSize) {
        this.storage = storage;
        this.cache = Caffeine.newBuilder()
                .maximumSize(maxSize)
                .recordStats()
                .expireAfterAccess(EXPIRY_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    @Override
    @NotNull
    public Optional<BufferedImage> get(@NotNull final TileCoordinate coord) {
        // When the loader returns null Caffeine stores nothing, so a missing tile is read from
        // disk again on every call; loading is done once per key at a time.
        final BufferedImage image = this.cache.get(coord, key ->
                this.storage.loadTile(key).orElse(null));
        return Optional.ofNullable(image);
    }

    @Override
    public void put(@NotNull final TileCoordinate coord, @NotNull final BufferedImage image) {
        this.cache.put(coord, image);
    }

    @Override
    public void invalidate(@NotNull final TileCoordinate coord) {
        this.cache.invalidate(coord);
    }

    @Override
    public void clear() {
        this.cache.invalidateAll();
    }

    @Override
    @NotNull
    public TileCacheStats stats() {
        // The size is Caffeine's estimate, and the hit, miss and eviction counts exist only
        // because recordStats was enabled.
        final CacheStats stats = this.cache.stats();
        return new TileCacheStats(
                this.cache.estimatedSize(),
                stats.hitCount(),
                stats.missCount(),
                stats.evictionCount()
        );
    }

    @Override
    public void resize(final int maxSize) {
        // An eviction policy is present because maximumSize was set; lowering the maximum evicts
        // entries beyond the new bound.
        this.cache.policy().eviction().ifPresent(eviction -> eviction.setMaximum(maxSize));
    }
}
