package net.evravia.taerra.mod.session;

import net.evravia.taerra.mod.web.WebMap;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// The connection to the world's map server: the client while it is open, the
/// word about why it is not.
///
/// Every feature reaches the server through [#map()], which is `null` exactly
/// while no map can be fetched.
public sealed interface MapSession permits MapSessionImpl {
	/// The open client; `null` while there is no server, no map plugin, or a
	/// handshake that has not arrived yet.
	@Nullable
	WebMap map();

	/// Why there is no client.
	Component unavailable();

	/**
	 * Drops the current client first, then opens a new one only if the handshake is usable.
	 */
	void connect(HandshakePayload handshake);

	void close();

	/**
	 * Forwarded each tick to the open client with the player's current world.
	 */
	void tick(String playerWorld);
}
