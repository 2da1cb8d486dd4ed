// Stand-in for Bukkit's BlockMultiPlaceEvent: one placement that set several blocks.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/**
 * Like its parent, never cancelled here, since Event.isCancelled returns false; Bukkit's can be.
 */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states) {
        super(states.getFirst().getBlock());
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() {
        return states;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
