// Stand-in for CraftBukkit's CraftBlockType: the Bukkit BlockType backed by a Minecraft Block; a stand-in server implements the rest.
package org.bukkit.craftbukkit.block;

import net.minecraft.world.level.block.Block;

import org.bukkit.block.BlockType;

public abstract class CraftBlockType implements BlockType {
    private final Block handle;

    protected CraftBlockType(final Block handle) {
        this.handle = handle;
    }

    /** The Minecraft block behind a block type; every block type must be a CraftBlockType. */
    public static Block bukkitToMinecraftNew(final BlockType blockType) {
        return ((CraftBlockType) blockType).handle;
    }
}
