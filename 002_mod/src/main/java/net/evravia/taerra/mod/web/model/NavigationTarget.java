package net.evravia.taerra.mod.web.model;

import org.jetbrains.annotations.Nullable;

/**
 * A map position to navigate to.
 *
 * @param label
 *            the name the panel lists
 * @param world
 *            the world id the position is in
 * @param x
 *            the anchor x
 * @param y
 *            the anchor y, when the entry records one
 * @param z
 *            the anchor z
 * @param color
 *            the marker color
 * @param player
 *            the player name, when the target is a player
 */
public record NavigationTarget(String label, String world, double x, @Nullable Double y, double z,
        String color, @Nullable String player) {

    /**
     * @return the anchor y, when the entry records one
     */
    public @Nullable Double y() {
        // Boxed so that "no y recorded" stays distinct from y = 0.
        return this.y;
    }

    /**
     * @return the player name, when the target is a player
     */
    public @Nullable String player() {
        // Null unless the target is a player.
        return this.player;
    }
}
