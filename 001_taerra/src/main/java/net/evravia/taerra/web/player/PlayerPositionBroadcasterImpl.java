package net.evravia.taerra.web.player;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.socket.MapWebSocketHandler;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Periodically broadcasts player positions to all web map clients.
 */
public final class PlayerPositionBroadcasterImpl implements PlayerPositionBroadcaster {

    /**
     * At 20 ticks per second this runs once per second.
     */
    private static final long UPDATE_INTERVAL_TICKS = 20L;
    // Muted gray marking anonymous players.
    private static final String ANONYMOUS_COLOR = "#a0a0a0";

    private final @NotNull Plugin plugin;
    private final @NotNull TaerraConfig config;
    private final @NotNull MapWebSocketHandler wsHandler;
    private final @NotNull WorldLimits limits;
    private final @NotNull ObjectMapper mapper;

    // Per-load salt the anonymous ids are derived from, so they cannot track a player across reloads.
    private final @NotNull String anonymousSalt = UUID.randomUUID().toString();

    // World id -> serialized JSON array of the players in it,
    // refreshed by the broadcast task only.
    private volatile @NotNull Map<String, String> lastSent = Map.of();

    // The same broadcast, incl. hidden players (flagged "hidden"); only served to viewers that may see them.
    private volatile @NotNull Map<String, String> lastSentWithHidden = Map.of();
    // uuid -> the live player as of the last broadcast.
    private volatile @NotNull Map<UUID, Player> shown = Map.of();
    private volatile @NotNull Map<UUID, Player> shownWithHidden = Map.of();

    private @Nullable BukkitTask task;

    public PlayerPositionBroadcasterImpl(final @NotNull Plugin plugin, final @NotNull TaerraConfig config,
                                         final @NotNull MapWebSocketHandler wsHandler, final @NotNull WorldLimits limits) {
        this.plugin = plugin;
        this.config = config;
        this.wsHandler = wsHandler;
        this.limits = limits;
        this.mapper = new ObjectMapper();
    }

    @Override
    public void start() {
        // Runs on the server thread, which the Bukkit world and player calls need. Each run's
        // exception is caught so the timer keeps going.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                broadcastPlayerUpdates();
            } catch (final Exception e) {
                plugin.getLogger().warning("Failed to send player positions: " + e.getMessage());
            }
        }, 0L, UPDATE_INTERVAL_TICKS);
    }

    @Override
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public @NotNull String players(final @NotNull Viewer viewer) {
        final StringJoiner players = new StringJoiner(",", "[", "]");
        // Each volatile field is read once, so one response is built from a single broadcast.
        final Map<String, String> source = viewer.canSeeHidden() ? lastSentWithHidden : lastSent;
        source.forEach((world, json) -> {
            // Strip the enclosing brackets, keeping the world's array elements for the join.
            if (json.length() > 2 && viewer.canSee(config, world))
                players.add(json.substring(1, json.length() - 1));
        });
        return players.toString();
    }

    @Override
    public @Nullable Player shown(final @NotNull UUID uuid, final boolean canSeeHidden) {
        // Anonymized players are never in the normal map, so a lookup by their real uuid returns
        // null.
        return (canSeeHidden ? shownWithHidden : shown).get(uuid);
    }

    /**
     * The serialized player data with the real uuid replaced by a salted hash of it, the name and the
     * mod handshake dropped, and the locator-bar color masked as anonymous, so viewers cannot
     * identify the player.
     */
    private @NotNull Map<String, Object> anonymize(final @NotNull Map<String, Object> data, final @NotNull Player player) {
        // A copy, because the original map is also in dataWithHidden and must keep the real name
        // and uuid.
        final Map<String, Object> anonymous = new HashMap<>(data);
        anonymous.remove("name");
        anonymous.remove("mod");
        anonymous.put("anonymous", true);
        anonymous.put("color", ANONYMOUS_COLOR);
        // Keyed by the login time so the id rotates with each session while staying stable within one.
        anonymous.put("uuid", UUID.nameUUIDFromBytes((anonymousSalt + player.getUniqueId() + player.getLastLogin())
                .getBytes(StandardCharsets.UTF_8)).toString());
        return anonymous;
    }

    private void broadcastPlayerUpdates() {
        final Map<String, String> sent = new HashMap<>();
        final Map<String, String> sentWithHidden = new HashMap<>();
        final Map<UUID, Player> shown = new HashMap<>();
        final Map<UUID, Player> shownWithHidden = new HashMap<>();

        for (final World world : Bukkit.getWorlds()) {
            final String worldName = WorldKeys.id(world);
            // Disabled worlds get no entry, so players() never includes them.
            if (!config.worldEnabled(worldName)) continue;

            final List<Map<String, Object>> playerData = new ArrayList<>();
            final List<Map<String, Object>> dataWithHidden = new ArrayList<>();
            final WorldLimit limit = limits.get(worldName);

            for (final Player player : world.getPlayers()) {
                // Players outside the world limit are left out of both sets, even for viewers who
                // may see hidden players.
                if (limit != null && !limit.contains(player.getLocation().getBlockX(), player.getLocation().getBlockZ()))
                    continue;
                // Shifting by 4 gives the chunk coordinate, e.g. block x -1 gives chunk -1 and
                // block x 17 gives chunk 1.
                final boolean hidden = !PlayerMapPayloadSerializer.shouldIncludePlayer(player)
                        || limits.hidden(worldName, player.getLocation().getBlockX() >> 4,
                        player.getLocation().getBlockZ() >> 4);
                final Map<String, Object> data = PlayerMapPayloadSerializer.serialize(player);
                data.put("hidden", hidden);
                dataWithHidden.add(data);
                shownWithHidden.put(player.getUniqueId(), player);

                if (hidden) continue;
                // Players that disallow server listings are only sent anonymized and are never
                // added to shown.
                if (player.isAllowingServerListings()) {
                    playerData.add(data);
                    shown.put(player.getUniqueId(), player);
                } else playerData.add(anonymize(data, player));
            }

            try {
                sent.put(worldName, mapper.writeValueAsString(playerData));
                sentWithHidden.put(worldName, mapper.writeValueAsString(dataWithHidden));
            } catch (final Exception e) {
                plugin.getLogger().warning("Failed to serialize player positions: " + e.getMessage());
            }
        }

        // Must be computed before the fields below are replaced. Any change in the serialized
        // data, including yaw, triggers a broadcast.
        final boolean changed = !sent.equals(lastSent) || !sentWithHidden.equals(lastSentWithHidden);
        // Immutable copies are published through volatile fields, so readers on other threads see
        // whole maps.
        lastSent = Map.copyOf(sent);
        lastSentWithHidden = Map.copyOf(sentWithHidden);
        this.shown = Map.copyOf(shown);
        this.shownWithHidden = Map.copyOf(shownWithHidden);

        if (changed)
            wsHandler.broadcast(viewer -> "{\"type\":\"players\",\"data\":" + players(viewer) + "}");
    }
}
