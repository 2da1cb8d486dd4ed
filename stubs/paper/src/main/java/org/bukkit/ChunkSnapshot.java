// Stand-in for Bukkit's ChunkSnapshot: a read-only copy of a chunk; coordinates are chunk-local.
package org.bukkit;

import org.bukkit.block.Biome;

public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);

    Biome getBiome(int x, int y, int z);

    boolean isSectionEmpty(int sectionIndex);
}
