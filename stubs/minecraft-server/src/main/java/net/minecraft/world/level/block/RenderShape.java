// Stand-in for Minecraft's RenderShape: whether a block state is drawn at all.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
