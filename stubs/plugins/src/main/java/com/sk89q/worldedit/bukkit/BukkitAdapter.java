// Stand-in for WorldEdit's BukkitAdapter: converts Bukkit worlds to WorldEdit ones.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world);
    }
}
