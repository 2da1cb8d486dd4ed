// Stand-in server: a loaded chunk of a StandInWorld, as org.bukkit.Chunk.
package standin.server.world;

import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.Chunk;
import org.bukkit.World;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private final LevelChunk handle;

    StandInChunk(StandInWorld world, int x, int z, LevelChunk handle) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.handle = handle;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** Every chunk the stand-in holds is loaded and ticking. */
    @Override
    public LoadLevel getLoadLevel() {
        return LoadLevel.ENTITY_TICKING;
    }

    public LevelChunk handle() {
        return handle;
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + ", " + x + ", " + z + "}";
    }
}
