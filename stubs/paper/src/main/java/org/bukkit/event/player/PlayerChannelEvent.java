// Stand-in for Bukkit's PlayerChannelEvent: a player's client (un)registered a plugin channel.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerChannelEvent extends PlayerEvent {
    private final String channel;

    protected PlayerChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public final String getChannel() {
        return channel;
    }
}
