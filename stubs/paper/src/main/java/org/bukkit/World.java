// Stand-in for Bukkit's World: only the members TAERRA calls.
package org.bukkit;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

/**
 * A loaded world's block, height, chunk, player and border queries, identified by its key.
 */
public interface World extends WorldInfo, Keyed {
    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    Collection<Chunk> getForceLoadedChunks();

    Map<Plugin, Collection<Chunk>> getPluginChunkTickets();

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    List<Player> getPlayers();

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    boolean hasCeiling();

    int getLogicalHeight();

    int getViewDistance();

    int getSimulationDistance();

    Path getWorldPath();

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
