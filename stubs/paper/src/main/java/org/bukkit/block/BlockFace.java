// Stand-in for Bukkit's BlockFace: the six directions a block can be approached from.
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, UP, DOWN
}
