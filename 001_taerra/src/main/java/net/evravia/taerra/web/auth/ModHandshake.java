package net.evravia.taerra.web.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.web.player.PlayerAvatars;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code taerra:web} plugin channel. A hello payload is sent when a client joins already
 * listening on the channel, and whenever the client registers it later. The payload names the
 * HTTP endpoint and - for players allowed to log in - a session token.
 *
 * Clients may send back a JSON object announcing their version, which is remembered per player.
 */
public final class ModHandshake implements Listener, PluginMessageListener {

  /** The channel name. */
  public static final @NotNull String CHANNEL = "taerra:web";

  /** The payload format version. */
  public static final int PROTOCOL = 4;

  // Upper bound on the version string a client may announce.
  private static final int MAX_VERSION_LENGTH = 64;

  private final @NotNull Plugin plugin;
  private final @NotNull TaerraConfig config;
  private final @NotNull WebSettings web;
  private final @NotNull WebSessions sessions;
  private final @NotNull ObjectMapper mapper = new ObjectMapper();

  // One token per online player - reused for repeated handshakes, ended when the player quits.
  private final @NotNull Map<UUID, String> tokens = new ConcurrentHashMap<>();

  // The version each client announced on the channel.
  private final @NotNull Map<UUID, String> versions = new ConcurrentHashMap<>();

  /**
   * Creates the handshake.
   *
   * @param plugin the plugin the channel belongs to
   * @param config the web grants provider
   * @param web the endpoint the payload points at
   * @param sessions the table that holds the tokens
   */
  public ModHandshake(final @NotNull Plugin plugin, final @NotNull TaerraConfig config, final @NotNull WebSettings web, final @NotNull WebSessions sessions) {
    this.plugin = plugin;
    this.config = config;
    this.web = web;
    this.sessions = sessions;
  }

  /**
   * Whether the client has declared itself by listening on the channel.
   *
   * @param player the player to inspect
   * @return whether they speak {@code taerra:web}
   */
  public static boolean uses(final @NotNull Player player) {
    return player.getListeningPluginChannels().contains(CHANNEL);
  }

  /** Registers the outgoing and incoming channel and the event listeners. */
  public void start() {
    // The outgoing channel must be registered before sendPluginMessage can use it from send.
    this.plugin.getServer().getMessenger().registerOutgoingPluginChannel(this.plugin, CHANNEL);
    this.plugin.getServer().getMessenger().registerIncomingPluginChannel(this.plugin, CHANNEL, this);
    this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
  }

  /** Sends the hello to a client that registers the channel. */
  @EventHandler
  public void onRegister(final @NotNull PlayerRegisterChannelEvent event) {
    if (ModHandshake.CHANNEL.equals(event.getChannel())) {
      this.send(event.getPlayer());
    }
  }

  /** Sends the hello to a client that already listens on the channel when it joins. */
  @EventHandler
  public void onJoin(final @NotNull PlayerJoinEvent event) {
    if (ModHandshake.uses(event.getPlayer())) {
      this.send(event.getPlayer());
    }
  }

  /** Ends the player's token session and forgets their announced version. */
  @EventHandler
  public void onQuit(final @NotNull PlayerQuitEvent event) {
    // remove yields null for a player who never received a token, and that null is passed to end
    // as it is.
    this.sessions.end(this.tokens.remove(event.getPlayer().getUniqueId()));
    this.versions.remove(event.getPlayer().getUniqueId());
  }

  @Override
  public void onPluginMessageReceived(final @NotNull String channel, final @NotNull Player player, final byte @NotNull [] message) {
    if (!ModHandshake.CHANNEL.equals(channel)) {
      return;
    }
    final String version;
    try {
      // path gives a missing node instead of null, so an absent or JSON-null "version" becomes ""
      // here. Non-JSON bytes throw and are dropped below, which leaves any earlier announced
      // version in place.
      version = this.mapper.readTree(message).path("version").asText("");
    } catch (final IOException e) {
      return;
    }
    // The "+" quantifier rejects the empty string, and the class allows only word characters, '.',
    // '+' and '-'. "1.4.2+fabric" is accepted. A rejected value keeps the previous version rather
    // than clearing it.
    if (version.length() <= ModHandshake.MAX_VERSION_LENGTH && version.matches("[\\w.+-]+")) {
      this.versions.put(player.getUniqueId(), version);
    }
  }

  /**
   * The client version a player announced on the channel.
   *
   * @param player the player to ask
   * @return the announced version, or {@code null} when this session heard none
   */
  public @Nullable String version(final @NotNull Player player) {
    return this.versions.get(player.getUniqueId());
  }

  /**
   * Whether a session token was handed out through this channel.
   *
   * @param token the session token from a request
   * @return whether it belongs to an online player's handshake
   */
  public boolean isMod(final @Nullable String token) {
    // This scans every handed-out token, so its cost grows with the number of players holding one.
    return token != null && this.tokens.containsValue(token);
  }

  private void send(final @NotNull Player player) {
    final Map<String, Object> hello = new HashMap<>();
    hello.put("protocol", ModHandshake.PROTOCOL);
    hello.put("url", this.web.publicUrl());
    // Both url and port go out on every hello. The client receives them even when no token
    // follows.
    hello.put("port", this.web.port());
    // Only players allowed to log in receive a token.
    final String handle = this.token(player);
    if (handle != null) {
      hello.put("token", handle);
    }
    try {
      // Players without the login permission still get the hello, just without a "token" field.
      player.sendPluginMessage(this.plugin, ModHandshake.CHANNEL, this.mapper.writeValueAsBytes(hello));
    } catch (final JsonProcessingException e) {
      // The map holds only strings and integers, so a serialisation failure is treated as a
      // programming error and raised to the event caller.
      throw new IllegalStateException(e);
    }
  }

  private @Nullable String token(final @NotNull Player player) {
    if (!TaerraPermission.COMMAND_LOGIN.check(player)) {
      return null;
    }
    // computeIfAbsent reuses one token across repeated handshakes. The session is opened and
    // granted only on the first call for a UUID, and the reconciliation loop keeps those grants
    // current afterwards.
    return this.tokens.computeIfAbsent(player.getUniqueId(), (uuid) -> {
      final String handle = this.sessions.open(uuid, player.getName(), PlayerAvatars.skin(player));
      this.sessions.grant(uuid, WebGrants.of(player, this.config));
      return handle;
    });
  }
}
