// Stand-in for Minecraft's DefaultPlayerSkin: the default (Steve) skin.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE =
            new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"), false);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return STEVE;
    }
}
