// Stand-in for Bukkit's Entity: only the members TAERRA calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Lacks teleport, remove and getType, which the real Bukkit Entity declares.
 */
public interface Entity extends CommandSender, Metadatable, PersistentDataHolder {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    float getYaw();

    float getPitch();

    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);

    EntityScheduler getScheduler();
}
