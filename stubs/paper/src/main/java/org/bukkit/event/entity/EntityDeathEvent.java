// Stand-in for Bukkit's EntityDeathEvent: a living entity died.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Never cancelled here, as Event.isCancelled returns false; Paper's can be.
 */
public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public EntityDeathEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
