// Stand-in for Bukkit's BlockPistonEvent: a piston moved blocks in a direction.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;

    protected BlockPistonEvent(Block piston, BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    public BlockFace getDirection() {
        return direction;
    }
}
