/*
 * Turns the plugin's handshake into a map client. connect first closes any previous client, then
 * parses the JSON and compares its protocol number with the one given at construction. On a
 * mismatch it records a message naming the outdated side; on a match it builds a WebMapImpl over
 * the derived address. close clears both fields, so unavailable() shows the generic message until
 * a later mismatch sets one again.
 */
package net.evravia.taerra.mod.session;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.net.URI;

import net.evravia.taerra.mod.config.Settings;
import net.evravia.taerra.mod.util.Toasts;
import net.evravia.taerra.mod.web.WebClientImpl;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.WebMapImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class MapSessionImpl implements MapSession {
	private static final Logger LOGGER = LogUtils.getLogger();

	// The protocol version this mod speaks; compared with the handshake's so the
	// outdated side can be named.
	private final int protocol;
	private final Settings settings;
	private @Nullable WebMap map;
	private @Nullable Component unavailable;

	public MapSessionImpl(final int protocol, final Settings settings) {
		this.protocol = protocol;
		this.settings = settings;
	}

	/// The server's address from the handshake; without a `url`, the host of the
	/// game connection is used with the handshake's port over plain http.
	private static @NotNull String baseUrl(final @NotNull JsonObject handshake) {
		// A missing or blank url falls back to the game connection's host; a scheme other than
		// http(s) throws, and connect drops that handshake as malformed.
		String url = handshake.has("url") ? handshake.get("url").getAsString() : "";
		if (!url.isBlank()) {
			String scheme = String.valueOf(URI.create(url).getScheme());
			if (!scheme.equals("http") && !scheme.equals("https"))
				throw new IllegalArgumentException("not an http(s) address: " + url);
			return url;
		}
		ServerData server = Minecraft.getInstance().getCurrentServer();
		String host = server == null ? "localhost" : ServerAddress.parseString(server.ip).getHost();
		if (host.contains(":"))
			host = "[" + host + "]";
		// Without a port field this throws, and connect drops the handshake.
		return "http://" + host + ":" + handshake.get("port").getAsInt();
	}

	@Override
	public @Nullable WebMap map() {
		return this.map;
	}

	@Override
	public @NotNull Component unavailable() {
		return this.unavailable != null ? this.unavailable : Component.translatable("taerra.unavailable");
	}

	@Override
	public void connect(final @NotNull HandshakePayload handshake) {
		// Closing first means a failed or mismatched handshake leaves no earlier map open.
		close();
		JsonObject json;
		int protocol;
		// The answer is acted upon only once it has been read whole: a
		// half-understood handshake must not leave a map behind.
		String base;
		try {
			json = com.google.gson.JsonParser.parseString(handshake.json()).getAsJsonObject();
			// A missing protocol counts as 0.
			protocol = json.has("protocol") ? json.get("protocol").getAsInt() : 0;
			// The address is derived only on a matching protocol, so a mismatch is still reported
			// when the address is unusable.
			base = protocol == this.protocol ? baseUrl(json) : "";
		} catch (RuntimeException e) {
			LOGGER.warn("TAERRA: ignoring a malformed handshake: {}", e.toString());
			return;
		}
		if (protocol != this.protocol) {
			// With this mod at protocol 3, a handshake of 2 names the plugin as outdated, and 4
			// names the mod.
			this.unavailable = Component.translatable(protocol < this.protocol
				? "taerra.outdated.plugin"
				: "taerra.outdated.mod");
			Toasts.show(Component.translatable("taerra.outdated"), this.unavailable);
			return;
		}
		// Only a JSON string token is used; a number, object or absent field becomes null.
		String token = json.get("token") instanceof JsonPrimitive value && value.isString()
			? value.getAsString()
			: null;
		this.map = new WebMapImpl(new WebClientImpl(base, token), this.settings);
	}

	@Override
	public void close() {
		this.unavailable = null;
		if (this.map != null) {
			this.map.close();
			this.map = null;
		}
	}

	@Override
	public void tick(final String playerWorld) {
		if (this.map != null)
			this.map.tick(playerWorld);
	}
}
