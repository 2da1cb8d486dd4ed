// Stand-in for Bukkit's PlayerDeathEvent: a player died.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerDeathEvent extends EntityDeathEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Takes only the player; Bukkit's also takes drops, experience and death message.
     */
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
