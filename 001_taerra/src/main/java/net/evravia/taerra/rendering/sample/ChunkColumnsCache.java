/*
 * Defines a shared cache of chunk columns keyed by world key and chunk coordinates. It supports
 * height queries, change marking and refreshing, forgetting single chunks or whole worlds, and
 * resizing. Being sealed, it permits only ChunkColumnsCacheImpl.
 */
package net.evravia.taerra.rendering.sample;

import java.util.Collection;

import net.evravia.taerra.rendering.source.ChunkSourceProvider;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public sealed interface ChunkColumnsCache permits ChunkColumnsCacheImpl {
    long knownHeights(@NotNull String worldKey, int chunkX, int chunkZ);

    int refreshChanged(@NotNull World world) throws Exception;

    /** Resolutions are memoized per source. */
    @NotNull CachedChunkColumnsSource sourceFor(@NotNull World world, @NotNull ChunkSourceProvider provider);

    void markChanged(@NotNull String worldKey, int chunkX, int chunkZ);

    void forget(@NotNull String worldKey, @NotNull Collection<Long> chunkKeys);

    void forgetWorld(@NotNull String worldKey);

    long size();

    void resize(int size);
}
