package net.evravia.taerra.mod.session;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/// The handshake exchanged with the plugin on the `taerra:web` channel.
///
/// A single JSON string; from the plugin it carries the protocol version and the
/// address of the map server.
public record HandshakePayload(String json) implements CustomPacketPayload {
	/**
	 * The plugin must register this same `taerra:web` identifier; it is what pairs the two sides.
	 */
	public static final Type<HandshakePayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("taerra", "web"));

	/// Carried as raw UTF-8 bytes filling the rest of the buffer, without a length prefix.
	public static final StreamCodec<RegistryFriendlyByteBuf, HandshakePayload> CODEC = StreamCodec.of(
		(buf, payload) ->
			buf.writeBytes(payload.json().getBytes(StandardCharsets.UTF_8)),
		buf -> {
			// The whole rest of the buffer is read as JSON, so nothing may follow this payload in
			// the packet.
			byte[] bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
			return new HandshakePayload(new String(bytes, StandardCharsets.UTF_8));
		}
	);

	/// A payload carrying this mod's version.
	public static @NotNull HandshakePayload version() {
		JsonObject json = new JsonObject();
		// Throws if no mod with the id `taerra` is loaded.
		json.addProperty("version", FabricLoader.getInstance().getModContainer("taerra").orElseThrow()
			.getMetadata().getVersion().getFriendlyString());
		return new HandshakePayload(json.toString());
	}

	@Override
	public @NotNull Type<HandshakePayload> type() {
		return TYPE;
	}
}
