// Stand-in for CraftBukkit's CraftPlayer: the Bukkit Player backed by a ServerPlayer; a stand-in server implements the rest.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.entity.Player;

public abstract class CraftPlayer implements Player {
    private final ServerPlayer handle;

    protected CraftPlayer(final ServerPlayer handle) {
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return this.handle;
    }
}
