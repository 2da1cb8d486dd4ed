// Stand-in for Bukkit's StructureGrowEvent: a structure (tree, mushroom) grew, changing the listed block states.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<BlockState> blocks;

    /**
     * Only world and states; Bukkit's also has location, species, bonemeal flag, player.
     */
    public StructureGrowEvent(World world, List<BlockState> blocks) {
        super(world);
        this.blocks = blocks;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
