// Stand-in server: a block position in a StandInWorld; it is also its own captured BlockState.
package standin.server.world;

import java.util.Objects;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;

public final class StandInBlock implements Block, BlockState {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return switch (face) {
            case NORTH -> new StandInBlock(world, x, y, z - 1);
            case SOUTH -> new StandInBlock(world, x, y, z + 1);
            case EAST -> new StandInBlock(world, x + 1, y, z);
            case WEST -> new StandInBlock(world, x - 1, y, z);
            case UP -> new StandInBlock(world, x, y + 1, z);
            case DOWN -> new StandInBlock(world, x, y - 1, z);
        };
    }

    @Override
    public boolean isSolid() {
        return getType().isSolid();
    }

    /** The block's current type (air outside the loaded chunks and the height range). */
    public StandInBlockType getType() {
        // Read from the world on every call, so when this object is used as a BlockState its type
        // follows later changes to the block, unlike a Bukkit BlockState, which keeps the type it
        // was captured with.
        return world.getType(x, y, z);
    }

    @Override
    public Block getBlock() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + ", " + x + ", " + y + ", " + z + ", " + getType() + "}";
    }
}
