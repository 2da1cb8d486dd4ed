// Stand-in for Bukkit's PlayerRegisterChannelEvent: a player's client registered a plugin channel.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRegisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player, channel);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
