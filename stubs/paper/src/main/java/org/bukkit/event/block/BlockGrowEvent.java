// Stand-in for Bukkit's BlockGrowEvent: a block grew naturally.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Never cancelled here, as Event.isCancelled returns false; Bukkit's can be.
 */
public class BlockGrowEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockGrowEvent(Block block) {
        super(block);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
