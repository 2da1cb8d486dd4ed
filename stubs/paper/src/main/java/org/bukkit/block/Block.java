// Stand-in for Bukkit's Block: a block position in a world; only the members TAERRA calls.
package org.bukkit.block;

import org.bukkit.World;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Block getRelative(BlockFace face);

    boolean isSolid();
}
