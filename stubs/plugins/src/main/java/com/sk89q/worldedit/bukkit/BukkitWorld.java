// Stand-in for WorldEdit's BukkitWorld: a WorldEdit world backed by a Bukkit world, equal when the Bukkit world is.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

import java.util.Objects;

public final class BukkitWorld implements World {

    private final org.bukkit.World world;

    public BukkitWorld(org.bukkit.World world) {
        this.world = Objects.requireNonNull(world, "world");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BukkitWorld that && world.equals(that.world);
    }

    @Override
    public int hashCode() {
        return world.hashCode();
    }
}
