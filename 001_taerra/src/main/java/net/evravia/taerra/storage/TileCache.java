package net.evravia.taerra.storage;

import java.awt.image.BufferedImage;
import java.util.Optional;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * High-level API for working with cached tiles.
 *
 * <p>Manages a bounded cache of decoded tile images.
 */
public sealed interface TileCache
        permits TileCacheImpl {

    /**
     * Retrieves a tile image, loading it from disk if not cached.
     *
     * @param coord the tile coordinate
     * @return an Optional containing the tile image, or empty if not found
     */
    @NotNull
    Optional<BufferedImage> get(@NotNull TileCoordinate coord);

    /**
     * Stores a tile image in the cache.
     *
     * @param coord the tile coordinate
     * @param image the tile image
     */
    void put(@NotNull TileCoordinate coord, @NotNull BufferedImage image);

    /**
     * Invalidates a cached tile.
     *
     * @param coord the tile coordinate
     */
    void invalidate(@NotNull TileCoordinate coord);

    /**
     * Clears all cached tiles.
     */
    void clear();

    /**
     * Gets cache statistics.
     *
     * @return cache statistics
     */
    @NotNull
    TileCacheStats stats();

    /**
     * Resizes the cache.
     *
     * @param maxSize the new maximum number of cached tiles
     */
    void resize(int maxSize);
}
