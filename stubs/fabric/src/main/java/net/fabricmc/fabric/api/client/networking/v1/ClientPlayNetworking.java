// Stand-in for Fabric's ClientPlayNetworking: play-phase payload receivers and sending, coding payloads
// for real with the codecs in PayloadTypeRegistry.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Receivers for payloads from the server, and sending payloads to it.
 *
 * <p>Stand-in client side: {@link #receive} decodes bytes that arrived on a channel and calls the
 * receiver (call it on the client's main thread); {@link #send} encodes a payload and hands the
 * bytes to {@code Minecraft.getInstance().getConnection().sendCustomPayload}. Channels the server
 * registered (see ServerboundPlayChannelEvents) are what {@link #getSendable} reports.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    static final Set<Identifier> SENDABLE = ConcurrentHashMap.newKeySet();

    private ClientPlayNetworking() {
    }

    /** Registers the receiver of a channel; false when the channel already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(final CustomPacketPayload.Type<T> type,
            final PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is not registered for clientbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels this client receives on (announced to the server on join). */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** The channels the server said it receives on. */
    public static Set<Identifier> getSendable() {
        return Set.copyOf(SENDABLE);
    }

    /** Encodes a payload with its serverbound codec into bytes. */
    @SuppressWarnings("unchecked")
    public static byte[] encode(final CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> entry =
                PayloadTypeRegistry.serverboundPlay().get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for serverbound play");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        return buf.toByteArray();
    }

    /** Sends a payload to the server over the current connection. */
    public static void send(final CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads while not in game");
        }
        connection.sendCustomPayload(payload.type().id(), encode(payload));
    }

    /** The sender for the current connection. */
    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    /**
     * Stand-in hook: bytes arrived from the server on a channel. Decodes them with the channel's
     * clientbound codec and calls its receiver. Returns false when the channel has no receiver.
     * Decoding errors (including bytes left unread) throw.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(final Identifier channel, final byte[] data) {
        PlayPayloadHandler handler = RECEIVERS.get(channel);
        CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> entry =
                PayloadTypeRegistry.clientboundPlay().get(channel);
        if (handler == null || entry == null) {
            return false;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(data);
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + channel + " left " + buf.readableBytes() + " bytes unread");
        }
        handler.receive(payload, new Context());
        return true;
    }

    /** Handles a payload on the client's main thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets with the payload. */
    public record Context() {
    }
}
