// Stand-in for Minecraft's ServerPlayer: only the waypoint icon TAERRA reads; the server sets its colour.
package net.minecraft.server.level;

import net.minecraft.world.waypoints.Waypoint;

public final class ServerPlayer {
    private final Waypoint.Icon waypointIcon = new Waypoint.Icon();

    /** The player's own icon; set {@code waypointIcon().color} to give the player a locator-bar colour. */
    public Waypoint.Icon waypointIcon() {
        return this.waypointIcon;
    }
}
