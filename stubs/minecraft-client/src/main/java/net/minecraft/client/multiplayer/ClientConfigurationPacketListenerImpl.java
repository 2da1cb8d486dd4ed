// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl: the connection during the configuration phase.
package net.minecraft.client.multiplayer;

import org.jetbrains.annotations.Nullable;

/** The configuration-phase connection; it only names the server here. */
public class ClientConfigurationPacketListenerImpl {
    private final @Nullable ServerData serverData;

    public ClientConfigurationPacketListenerImpl(final @Nullable ServerData serverData) {
        this.serverData = serverData;
    }
}
