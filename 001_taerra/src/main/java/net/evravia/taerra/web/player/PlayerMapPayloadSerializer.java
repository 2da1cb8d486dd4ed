package net.evravia.taerra.web.player;

import java.util.HashMap;
import java.util.Map;

import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.web.auth.ModHandshake;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ARGB;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

/**
 * Single source of truth for the serialized player position data used by the web map.
 * All fields sent to the shared viewer should be kept in sync here.
 */
public final class PlayerMapPayloadSerializer {

    private PlayerMapPayloadSerializer() {
    }

    /**
     * Whether a player is shown on the map: not a spectator, not invisible, not vanished, and
     * without the hide permission.
     */
    public static boolean shouldIncludePlayer(final @NotNull Player player) {
        return player.getGameMode() != GameMode.SPECTATOR
                && !player.hasPotionEffect(PotionEffectType.INVISIBILITY)
                && player.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean)
                && !TaerraPermission.HIDE.check(player);
    }

    public static @NotNull Map<String, Object> serialize(final @NotNull Player player) {
        final Map<String, Object> data = new HashMap<>();
        data.put("name", player.getName());
        data.put("uuid", player.getUniqueId().toString());
        data.put("world", WorldKeys.id(player.getWorld()));
        final Location loc = player.getLocation();
        // Block coordinates are floored, e.g. -0.5 gives -1. Yaw stays a float.
        data.put("x", loc.getBlockX());
        data.put("y", loc.getBlockY());
        data.put("z", loc.getBlockZ());
        data.put("yaw", loc.getYaw());
        // %06x zero-pads the color to six hex digits, e.g. 0x00FF00 gives "#00ff00".
        data.put("color", String.format("#%06x", locatorBarColor(player)));
        data.put("mod", ModHandshake.uses(player));
        return data;
    }

    /**
     * The player's locator-bar waypoint color as packed RGB: the color of their waypoint style, or,
     * when none is set, a color derived from the player UUID's hash at 90% brightness.
     */
    private static int locatorBarColor(final @NotNull Player player) {
        final ServerPlayer handle = ((CraftPlayer) player).getHandle();
        // The CraftPlayer cast fails outside CraftBukkit-based servers. Without a waypoint style,
        // the color is derived from the UUID hash, so it stays the same for the same player.
        final int color = handle.waypointIcon().cloneAndAssignStyle(handle).color.orElseGet(
                () -> ARGB.setBrightness(ARGB.color(255, player.getUniqueId().hashCode()), 0.9f));
        // Drops the alpha byte. Otherwise a set alpha would make the format above print eight
        // digits.
        return color & 0xFFFFFF;
    }
}
