// Stand-in for Minecraft's LightLayer: the two light kinds.
package net.minecraft.world.level;

/** Sky light or block light. */
public enum LightLayer {
    SKY, BLOCK
}
