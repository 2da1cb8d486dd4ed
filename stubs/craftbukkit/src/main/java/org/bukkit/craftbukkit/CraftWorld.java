// Stand-in for CraftBukkit's CraftWorld: the Bukkit World backed by a ServerLevel; a stand-in server implements the rest.
package org.bukkit.craftbukkit;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.World;

public abstract class CraftWorld implements World {
    private final ServerLevel handle;

    protected CraftWorld(final ServerLevel handle) {
        this.handle = handle;
    }

    public ServerLevel getHandle() {
        return this.handle;
    }
}
