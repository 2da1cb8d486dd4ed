// Stand-in for Minecraft's ClientPacketListener: the client's game connection, only what TAERRA's mod and
// Fabric's stand-in networking call.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The connection to a server in the play phase. The stand-in client creates it with a sink for
 * outgoing custom payloads (channel id and encoded bytes) and keeps the tab list up to date.
 */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private final @Nullable ServerData serverData;
    private final BiConsumer<Identifier, byte[]> outbound;

    public ClientPacketListener(final @Nullable ServerData serverData, final BiConsumer<Identifier, byte[]> outbound) {
        this.serverData = serverData;
        this.outbound = outbound;
    }

    public @Nullable PlayerInfo getPlayerInfo(final UUID uuid) {
        return players.get(uuid);
    }

    public void addPlayer(final PlayerInfo info) {
        players.put(info.getId(), info);
    }

    /** Sends an encoded custom payload on a channel to the server. */
    public void sendCustomPayload(final Identifier channel, final byte[] data) {
        outbound.accept(channel, data);
    }
}
