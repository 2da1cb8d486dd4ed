/*
 * Publishes WorldGuard regions as map markers on a "worldguard" layer, rebuilding the whole set on
 * an asynchronous timer. start registers the layer and schedules regions, which walks every Bukkit
 * world enabled in the config, skips worlds that have no region manager, and turns each non-global
 * region into a polygon marker through marker. details and put build each marker's detail map from
 * the region's owners, members and priority. Nothing is kept between runs: each run builds a new
 * list and hands it to the layer's setAll.
 */
package net.evravia.taerra.integration;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionType;
import com.sk89q.worldguard.util.profile.cache.ProfileCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.WorldKeys;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the WorldGuard regions of each world, except the global ones.
 */
public final class WorldGuardRegions {

    /**
     * At the standard 20 ticks per second this is a resync every ten seconds.
     */
    private static final long SYNC_INTERVAL_TICKS = 200L;

    private static final @NotNull Color UNCLAIMED = Color.fromRGB(0x52A535);

    private static final @NotNull Color CLAIMED = Color.fromRGB(0xE34A4A);

    private WorldGuardRegions() {
    }

    public static @NotNull BukkitTask start(
            final @NotNull Plugin plugin,
            final @NotNull MarkerRegistry registry,
            final @NotNull TaerraConfig config,
            final boolean shownByDefault
    ) {
        final @NotNull MarkerLayer layer = registry.layer(plugin, "worldguard", "Regions", shownByDefault);
        // Runs on a scheduler thread rather than the main server thread. The first sync comes 20
        // ticks after start, and later ones come every SYNC_INTERVAL_TICKS.
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> layer.setAll(regions(config)), 20L, SYNC_INTERVAL_TICKS);
    }

    private static @NotNull List<Marker> regions(final @NotNull TaerraConfig config) {
        // Fetched once per run and shared by every marker, so owner and member names are resolved
        // against the same cache.
        final @NotNull ProfileCache profiles = WorldGuard.getInstance().getProfileCache();
        final @NotNull List<Marker> markers = new ArrayList<>();
        for (final @NotNull World world : Bukkit.getWorlds()) {
            if (!config.worldEnabled(WorldKeys.id(world))) {
                continue;
            }

            final @Nullable RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            if (manager == null) {
                continue;
            }

            for (final @NotNull ProtectedRegion region : manager.getRegions().values()) {
                // Global regions cover the whole world and have no shape to draw.
                if (region.getType() != RegionType.GLOBAL) {
                    markers.add(marker(world, region, profiles));
                }
            }
        }
        return markers;
    }

    private static @NotNull Marker marker(
            final @NotNull World world,
            final @NotNull ProtectedRegion region,
            final @NotNull ProfileCache profiles
    ) {
        final @NotNull BlockVector3 min = region.getMinimumPoint();
        final @NotNull BlockVector3 max = region.getMaximumPoint();
        final @NotNull String id = WorldKeys.id(world) + "/" + region.getId();

        // A cuboid is drawn around the outer edge of its blocks; the points of a
        // polygon are taken at the middle of their blocks.
        final @NotNull List<Vector> outline;
        // For example, a cuboid from block (0, 0) to (9, 4) gets corners at x 0 and 10 and z 0 and
        // 5. That outlines a 10 by 5 area that covers every block.
        if (region.getType() == RegionType.CUBOID) {
            outline = List.of(
                    new Vector(min.x(), 0, min.z()),
                    new Vector(max.x() + 1, 0, min.z()),
                    new Vector(max.x() + 1, 0, max.z() + 1),
                    new Vector(min.x(), 0, max.z() + 1)
            );
        } else {
            // For example, the point (3, 7) becomes (3.5, 7.5).
            outline = region.getPoints().stream().map(point -> new Vector(point.x() + 0.5, 0, point.z() + 0.5)).toList();
        }

        // The top is max y + 1 so the highest block layer is inside; y 60 to 70 becomes 60 to 71.
        // A region with any owner or member is coloured CLAIMED, otherwise UNCLAIMED.
        return Marker.polygon(id, world.getKey(), outline, min.y(), max.y() + 1, region.getId())
                .withColor(region.getOwners().size() + region.getMembers().size() > 0 ? CLAIMED : UNCLAIMED)
                .withDetails(details(region, profiles));
    }

    private static @NotNull Map<String, String> details(
            final @NotNull ProtectedRegion region,
            final @NotNull ProfileCache profiles
    ) {
        // Insertion order is kept, so the details always read owners, members, then priority.
        final @NotNull Map<String, String> details = new LinkedHashMap<>();
        put(details, "owners", region.getOwners(), profiles);
        put(details, "members", region.getMembers(), profiles);
        // The default priority of 0 is left out to keep the details short.
        if (region.getPriority() != 0) {
            details.put("priority", Integer.toString(region.getPriority()));
        }
        return details;
    }

    private static void put(
            final @NotNull Map<String, String> details,
            final @NotNull String key,
            final @NotNull DefaultDomain domain,
            final @NotNull ProfileCache profiles
    ) {
        // Empty domains add no entry, so a region with nobody in it has no owners or members key
        // at all.
        if (domain.size() > 0) {
            details.put(key, domain.toUserFriendlyString(profiles));
        }
    }

}
