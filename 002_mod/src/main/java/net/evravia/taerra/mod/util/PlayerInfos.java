/*
 * Looks up the client's player-list entry for a UUID string through the current connection. It
 * returns null when there is no connection or the string is not a UUID.
 */
package net.evravia.taerra.mod.util;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlayerInfos {
    private PlayerInfos() {
    }

    @Nullable
    public static PlayerInfo find(@NotNull final String uuid) {
        final @Nullable ClientPacketListener connection = Minecraft.getInstance().getConnection();
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text, which the catch
            // turns into null.
            return connection == null ? null : connection.getPlayerInfo(UUID.fromString(uuid));
        } catch (final IllegalArgumentException invalidUuid) {
            return null;
        }
    }
}
