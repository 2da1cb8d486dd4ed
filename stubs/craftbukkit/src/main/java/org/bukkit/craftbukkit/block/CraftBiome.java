// Stand-in for CraftBukkit's CraftBiome: the Bukkit Biome backed by a Minecraft Biome; a stand-in server implements the rest.
package org.bukkit.craftbukkit.block;

import net.minecraft.world.level.biome.Biome;

public abstract class CraftBiome implements org.bukkit.block.Biome {
    private final Biome handle;

    protected CraftBiome(final Biome handle) {
        this.handle = handle;
    }

    public Biome getHandle() {
        return this.handle;
    }
}
