// Stand-in for Minecraft's PlayerInfo: a tab-list entry, only what TAERRA's mod calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** An online player as the client knows it: uuid, name and skin. */
public class PlayerInfo {
    private final UUID uuid;
    private final String name;
    private volatile PlayerSkin skin;

    public PlayerInfo(final UUID uuid, final String name, final PlayerSkin skin) {
        this.uuid = uuid;
        this.name = name;
        this.skin = skin;
    }

    /** A player with the default (steve) skin texture. */
    public PlayerInfo(final UUID uuid, final String name) {
        this(uuid, name, new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"), false));
    }

    public UUID getId() {
        return uuid;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
