package net.evravia.taerra.world;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.permission.TaerraPermission;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Teleports players on request of the web map.
 */
public final class Teleports {

    /**
     * What the teleport call came to.
     */
    public enum Outcome {TELEPORTED, OFFLINE, FORBIDDEN, OUTSIDE_BORDER, REFUSED, FAILED}

    @NotNull
    private final Plugin plugin;

    public Teleports(@NotNull final Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Teleports the player to the column, keeping their yaw and pitch. When {@code announce} is
     * set, the player is told the resolved position.
     */
    @NotNull
    public CompletableFuture<Outcome> teleport(@NotNull final UUID uuid, @NotNull final String world,
                                               final int x, @Nullable final Integer y, final int z, final boolean announce) {
        // The returned future always completes with an Outcome. Failures are mapped to FAILED
        // rather than completing it exceptionally.
        final CompletableFuture<Outcome> result = new CompletableFuture<>();
        // The lookup, permission check and border check all run in a task on the server thread,
        // not on the caller's thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            final Player player = plugin.getServer().getPlayer(uuid);
            final World resolved = WorldKeys.resolve(world);
            if (player == null) {
                result.complete(Outcome.OFFLINE);
                return;
            }
            // The permission is checked when the task runs.
            if (!TaerraPermission.WEB_TELEPORT.check(player) || resolved == null) {
                result.complete(Outcome.FORBIDDEN);
                return;
            }
            // This tests the column centre, so a column straddling the border edge is judged by
            // its middle.
            if (!WorldPositions.insideBorder(resolved, x, z)) {
                result.complete(Outcome.OUTSIDE_BORDER);
                return;
            }
            // The given Y is used when the player fits there, otherwise the surface.
            WorldPositions.clearY(resolved, x, y, z)
                    .thenCompose(feet -> player.teleportAsync(new Location(
                                    resolved, x + 0.5, feet, z + 0.5, player.getYaw(), player.getPitch()),
                            PlayerTeleportEvent.TeleportCause.PLUGIN)
                            .thenApply(success -> {
                                if (success && announce) {
                                    player.sendMessage(Messages.webTeleport(x + " " + feet + " " + z, WorldKeys.id(resolved)));
                                }
                                // If teleportAsync reports false, the result is REFUSED, and no
                                // message is sent.
                                return success ? Outcome.TELEPORTED : Outcome.REFUSED;
                            }))
                    .whenComplete((outcome, failure) -> result.complete(failure != null ? Outcome.FAILED : outcome));
        });
        return result;
    }
}
