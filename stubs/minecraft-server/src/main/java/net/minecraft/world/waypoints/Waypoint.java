// Stand-in for Minecraft's Waypoint: only the locator-bar icon a player shows.
package net.minecraft.world.waypoints;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class Waypoint {
    private Waypoint() {
    }

    public static final class Icon {
        /** The icon's RGB colour, if one is set; empty lets the viewer derive one from the player. */
        public Optional<Integer> color = Optional.empty();

        /** A copy of this icon for the given player (the stand-in has no styles to assign; the colour is kept). */
        public Icon cloneAndAssignStyle(final ServerPlayer player) {
            final Icon copy = new Icon();
            copy.color = this.color;
            return copy;
        }
    }
}
