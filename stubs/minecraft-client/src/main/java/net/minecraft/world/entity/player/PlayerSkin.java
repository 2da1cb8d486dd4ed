// Stand-in for Minecraft's PlayerSkin: a player's skin texture, what PlayerInfo.getSkin returns.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A skin: the texture id of the skin image (64x64) and whether it is the slim model. */
public record PlayerSkin(Identifier texture, boolean slim) {
}
