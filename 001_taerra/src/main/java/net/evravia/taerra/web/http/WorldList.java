package net.evravia.taerra.web.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.pipeline.TileGeneratorService;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.socket.MapWebSocketHandler;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The world list the map offers, withheld from viewers who may not see them.
 *
 * <p>{@link #publish()} builds and stores a snapshot of the list; {@link #visibleTo} filters that snapshot for
 * one viewer.
 */
public final class WorldList {
    private final @NotNull Plugin plugin;
    private final @NotNull TaerraConfig taerraConfig;
    private final @NotNull TileGeneratorService generatorService;
    private final @NotNull MapWebSocketHandler wsHandler;

    /**
     * Only serializes the list, to tell whether a publish changed anything.
     */
    private final @NotNull ObjectMapper mapper = new ObjectMapper();

    /** The last published snapshot, so a publish that changed nothing need not broadcast. */
    private volatile @NotNull List<Map<String, Object>> publishedWorlds = List.of();
    /**
     * Null until the first publish; that first publish stores the list but never broadcasts.
     */
    private volatile @Nullable String publishedWorldsJson;

    public WorldList(
        final @NotNull Plugin plugin,
        final @NotNull TaerraConfig taerraConfig,
        final @NotNull TileGeneratorService generatorService,
        final @NotNull MapWebSocketHandler wsHandler
    ) {
        this.plugin = plugin;
        this.taerraConfig = taerraConfig;
        this.generatorService = generatorService;
        this.wsHandler = wsHandler;
    }

    /** Ranks an environment for the world list: overworld first, then nether, end and whatever else. */
    private static int environmentSortOrder(final @NotNull String environmentName) {
        // Matches on the enum constant's name, so an environment unknown here ranks 3 rather than
        // failing.
        return switch (environmentName) {
            case "NORMAL" -> 0;
            case "NETHER" -> 1;
            case "THE_END" -> 2;
            default -> 3; // CUSTOM and anything else
        };
    }

    /** The part of the published world list this viewer may see. */
    public @NotNull List<Map<String, Object>> visibleTo(final @NotNull Viewer viewer) {
        // Filters on the "name" entry, which holds WorldKeys.id, the same key the config checks
        // use.
        return publishedWorlds.stream().filter(w -> viewer.canSee(taerraConfig, (String) w.get("name"))).toList();
    }

    /** Publishes the world list, and revalidates clients when it changed. */
    public void publish() {
        try {
            final var worlds = worlds();
            // Serialized before the snapshot is replaced: if serialization throws, both the old
            // list and its json stay in place together.
            final var json = mapper.writeValueAsString(worlds);
            publishedWorlds = worlds;

            final var previous = publishedWorldsJson;
            // A changed list only counts as a change from an earlier publish. Equal json means
            // nothing to broadcast.
            if (previous != null && !json.equals(previous)) {
                // Revalidate the clients first, then tell them to re-fetch the changed list.
                wsHandler.revalidate();
                wsHandler.broadcast("{\"type\":\"worlds\"}");
            }
            // Stored after broadcasting so the next publish compares against this list.
            publishedWorldsJson = json;
        } catch (final JsonProcessingException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to serialize the world list", e);
        }
    }

    /** Every enabled world, in the configured order, as the plain maps the json endpoints serve. */
    private @NotNull List<Map<String, Object>> worlds() {
        // A world that passes worldEnabled but is missing from enabledWorlds gets index -1, so it
        // sorts ahead of the listed ones. Ties fall back to environment rank, then name ignoring
        // case.
        return Bukkit.getWorlds().stream()
            .filter(world -> taerraConfig.worldEnabled(WorldKeys.id(world)))
            .sorted(Comparator
                .comparingInt((World world) -> taerraConfig.enabledWorlds().indexOf(WorldKeys.id(world)))
                .thenComparingInt(world -> environmentSortOrder(world.getEnvironment().name()))
                .thenComparing(WorldInfo::getName, String.CASE_INSENSITIVE_ORDER))
            .map(world -> {
                // Mutable so "bounds" can be added only when known.
                final Map<String, Object> worldData = new HashMap<>();
                worldData.put("name", WorldKeys.id(world));
                // A configured name wins over the one derived from the world key.
                worldData.put("displayName", taerraConfig.worldNames().getOrDefault(WorldKeys.id(world), WorldKeys.displayName(world.getKey())));
                worldData.put("environment", world.getEnvironment().name());
                worldData.put("private", taerraConfig.worldPrivate(WorldKeys.id(world)));
                // Pyramid depth sampled at tile 0/0/0: one number for top-down, one per rotation for isometric.
                worldData.put("depth", Map.of(
                    "top_down", generatorService.pyramidDepth(TileCoordinate.topDown(WorldKeys.id(world), 0, 0, 0)),
                    "isometric", Arrays.stream(MapRotation.values())
                        .map(rotation -> generatorService.pyramidDepth(TileCoordinate.isometric(WorldKeys.id(world), rotation, 0, 0, 0)))
                        .toList()));

                // Read as minX, minZ, maxX, maxZ. When null the entry has no "bounds" key at all,
                // so clients must treat it as optional.
                final int @Nullable [] area = generatorService.renderedArea(WorldKeys.id(world));
                if (area != null) {
                    worldData.put("bounds", Map.of(
                        "minX", area[0], "minZ", area[1],
                        "maxX", area[2], "maxZ", area[3]
                    ));
                }

                // Block coordinates, so a spawn at x = -0.5 is sent as -1.
                final var spawn = world.getSpawnLocation();
                worldData.put("spawn", Map.of(
                    "x", spawn.getBlockX(),
                    "y", spawn.getBlockY(),
                    "z", spawn.getBlockZ()
                ));

                return worldData;
            })
            .toList();
    }
}
