// Stand-in for Bukkit's SpawnChangeEvent: a world's spawn location changed.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class SpawnChangeEvent extends WorldEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Unlike Bukkit's, takes and keeps no previous spawn location.
     */
    public SpawnChangeEvent(World world) {
        super(world);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
