// Stand-in for Bukkit's BlockPistonEvent: a piston moved blocks in a direction.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * Never cancelled here, as Event.isCancelled returns false; Bukkit's piston events can be.
 */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final BlockFace direction;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = List.copyOf(blocks);
        this.direction = direction;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public BlockFace getDirection() {
        return direction;
    }
}
