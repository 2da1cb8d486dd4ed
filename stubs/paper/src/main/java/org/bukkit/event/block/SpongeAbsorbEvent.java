// Stand-in for Bukkit's SpongeAbsorbEvent: a sponge absorbed the water of the listed block states.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Never cancelled here, as Event.isCancelled returns false and setCancelled is absent; Bukkit's
 * can be.
 */
public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<BlockState> blocks;

    public SpongeAbsorbEvent(Block block, List<BlockState> blocks) {
        super(block);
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
