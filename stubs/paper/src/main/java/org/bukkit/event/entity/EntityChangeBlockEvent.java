// Stand-in for Bukkit's EntityChangeBlockEvent: an entity changed a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Never cancelled here, as Event.isCancelled returns false; Bukkit's can be.
 */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block block;

    public EntityChangeBlockEvent(Entity entity, Block block) {
        super(entity);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
