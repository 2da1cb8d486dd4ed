// Stand-in for Fabric's ServerboundPlayChannelEvents: raised when the server registers or unregisters the
// channels it receives on.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

/**
 * Channels the client may now send on. The stand-in client reports them with {@link #register} /
 * {@link #unregister}, which update {@link ClientPlayNetworking#getSendable} and raise the events.
 */
public final class ServerboundPlayChannelEvents {
    public static final Event<Register> REGISTER = EventFactory.createArrayBacked(Register.class,
            listeners -> (handler, sender, client, channels) -> {
                for (Register listener : listeners) {
                    listener.onChannelRegister(handler, sender, client, channels);
                }
            });
    public static final Event<Unregister> UNREGISTER = EventFactory.createArrayBacked(Unregister.class,
            listeners -> (handler, sender, client, channels) -> {
                for (Unregister listener : listeners) {
                    listener.onChannelUnregister(handler, sender, client, channels);
                }
            });

    private ServerboundPlayChannelEvents() {
    }

    /** Stand-in hook: the server registered channels; records them and raises REGISTER. */
    public static void register(final ClientPacketListener handler, final Minecraft client, final List<Identifier> channels) {
        ClientPlayNetworking.SENDABLE.addAll(channels);
        REGISTER.invoker().onChannelRegister(handler, ClientPlayNetworking.getSender(), client, List.copyOf(channels));
    }

    /** Stand-in hook: the server unregistered channels (or the connection ended, with all of them). */
    public static void unregister(final ClientPacketListener handler, final Minecraft client, final List<Identifier> channels) {
        ClientPlayNetworking.SENDABLE.removeAll(channels);
        UNREGISTER.invoker().onChannelUnregister(handler, ClientPlayNetworking.getSender(), client, List.copyOf(channels));
    }

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ClientPacketListener handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }

    @FunctionalInterface
    public interface Unregister {
        void onChannelUnregister(ClientPacketListener handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }
}
