// Stand-in for Minecraft's ServerLevel: a plain holder of the level state TAERRA reads, filled by the server.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;

public final class ServerLevel {
    private final DimensionType dimensionType;
    private final PalettedContainerFactory palettedContainerFactory = new PalettedContainerFactory();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final GameRules gameRules = new GameRules();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ServerLevel(final DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public DimensionType dimensionType() {
        return this.dimensionType;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return this.palettedContainerFactory;
    }

    public ServerClockManager clockManager() {
        return this.clockManager;
    }

    public GameRules getGameRules() {
        return this.gameRules;
    }

    /** The loaded chunk at chunk coordinates (x, z); the stand-in loads nothing itself, so it must have been set. */
    public LevelChunk getChunk(final int x, final int z) {
        final LevelChunk chunk = this.chunks.get(key(x, z));
        if (chunk == null) {
            throw new IllegalStateException("Chunk " + x + ", " + z + " is not loaded");
        }
        return chunk;
    }

    /** Loads (or, with null, unloads) the chunk at chunk coordinates (x, z). */
    public void setChunk(final int x, final int z, final LevelChunk chunk) {
        if (chunk == null) {
            this.chunks.remove(key(x, z));
        } else {
            this.chunks.put(key(x, z), chunk);
        }
    }

    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    private static long key(final int x, final int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }
}
