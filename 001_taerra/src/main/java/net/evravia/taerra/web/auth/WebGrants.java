package net.evravia.taerra.web.auth;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.permission.TaerraPermission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which taerra permissions a player's web session carries: the configured web permissions and
 * the built-in web nodes the player holds, plus {@code taerra.mod} for players whose client
 * speaks the plugin channel.
 *
 * Permission changes reach open sessions within a second through a repeating task.
 */
public final class WebGrants {

  /** The grant for players whose client speaks the plugin channel. */
  public static final @NotNull String MOD = "taerra.mod";

  private WebGrants() {}

  /**
   * The grants a player's session carries, decided now.
   *
   * @param player the player behind the session
   * @param config the web grants source
   * @return the permission nodes to keep granted while their session lives
   */
  public static @NotNull Set<String> of(final @NotNull Player player, final @NotNull TaerraConfig config) {
    // MOD bypasses hasPermission, since it is added only when the client listens on the channel.
    // Configured and built-in nodes survive only if the player holds them. A node listed in both
    // sources ends up once in the set.
    return Stream.concat(Stream.concat(config.webPermissions().stream(), ModHandshake.uses(player) ? Stream.of(WebGrants.MOD) : Stream.empty()),
            Stream.of(
            TaerraPermission.WEB_TELEPORT.node(), TaerraPermission.WEB_SEE_HIDDEN.node(), TaerraPermission.WEB_RENDER.node(),
            TaerraPermission.WEB_HIDE.node(), TaerraPermission.WEB_MARKERS.node(),
            TaerraPermission.WEB_MARKERS_PRIVATE.node(), TaerraPermission.WEB_MARKERS_PERSONAL.node(),
            TaerraPermission.WEB_CONFIG.node()
            ))
        .filter((node) -> node.equals(WebGrants.MOD) || player.hasPermission(node))
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Starts the reconciliation loop: for accounts with open sessions, the grants of online
   * players are recomputed every second, banned offline accounts lose all sessions, and other
   * offline accounts lose the mod grant.
   *
   * @param plugin the plugin the loop belongs to
   * @param config the web grants source
   * @param sessions the session table
   */
  public static void start(final @NotNull Plugin plugin, final @NotNull TaerraConfig config, final @NotNull WebSessions sessions) {
    // The loop runs on the main thread. It first fires after REFRESH_TICKS and then repeats every
    // REFRESH_TICKS.
    Bukkit.getScheduler().runTaskTimer(plugin, () -> {
      for (final UUID uuid : sessions.accounts()) {
        final Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
          // Online players get their grants rebuilt from scratch, so a lost permission or a
          // dropped channel is reflected on the next pass.
          sessions.grant(uuid, WebGrants.of(player, config));
        } else if (Bukkit.getOfflinePlayer(uuid).isBanned()) {
          // Banned accounts lose every session.
          sessions.endAll(uuid);
        } else {
          // Offline: no client on the channel, so the mod grant goes.
          sessions.revoke(uuid, WebGrants.MOD);
        }
      }
    }, REFRESH_TICKS, REFRESH_TICKS);
  }

  /**
   * 20 ticks is one second when the server runs at its full 20 ticks per second. A lagging server
   * stretches the interval.
   */
  private static final long REFRESH_TICKS = 20L;
}
