package net.evravia.taerra.storage;

/**
 * Point in time figures of the tile cache.
 *
 * @param size      tiles currently held
 * @param hits      lookups served from the cache
 * @param misses    lookups that had to load
 * @param evictions tiles dropped to stay within the size limit
 */
public record TileCacheStats(long size, long hits, long misses, long evictions) {

    /**
     * The share of lookups served from the cache.
     *
     * @return a fraction from 0 to 1, zero before the first lookup
     */
    public double hitRate() {
        final long lookups = this.hits + this.misses;
        return lookups == 0 ? 0.0 : (double) this.hits / lookups;
    }
}
