// Stand-in for Bukkit's BlockPlaceEvent: a player placed a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Never cancelled here, as Event.isCancelled returns false; Bukkit's can be.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockPlaceEvent(Block placedBlock) {
        super(placedBlock);
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
