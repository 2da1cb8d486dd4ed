// Stand-in for Bukkit's Chunk: only the members TAERRA calls.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    LoadLevel getLoadLevel();

    enum LoadLevel {
        INACCESSIBLE, BORDER, TICKING, ENTITY_TICKING, UNLOADED
    }
}
