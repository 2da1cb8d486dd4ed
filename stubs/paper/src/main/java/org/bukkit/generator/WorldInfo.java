// Stand-in for Bukkit's WorldInfo: the basic facts of a world, only the members TAERRA calls.
package org.bukkit.generator;

import org.bukkit.World;

public interface WorldInfo {
    String getName();

    World.Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();
}
