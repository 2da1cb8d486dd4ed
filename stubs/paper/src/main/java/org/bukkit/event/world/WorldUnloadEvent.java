// Stand-in for Bukkit's WorldUnloadEvent: a world is being unloaded.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable, unlike Bukkit's WorldUnloadEvent.
 */
public class WorldUnloadEvent extends WorldEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public WorldUnloadEvent(World world) {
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
