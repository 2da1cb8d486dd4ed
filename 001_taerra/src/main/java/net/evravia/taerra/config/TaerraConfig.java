package net.evravia.taerra.config;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of the settings read from `config.yml`.
 */
public record TaerraConfig(
    int renderThreads,
    int updateInterval,
    int maxCacheTiles,
    int maxCacheChunks,
    @NotNull CopyOnWriteArrayList<String> enabledWorlds,
    @NotNull CopyOnWriteArrayList<String> privateWorlds,
    @NotNull CopyOnWriteArrayList<String> privateLayers,
    @NotNull Map<String, String> worldNames
) {

    /**
     * registerPermissions removes every node under these two prefixes that does not belong to a
     * current private world or layer.
     */
    private static final @NotNull String WORLD_PERMISSION = "taerra.web.world.";
    private static final @NotNull String LAYER_PERMISSION = "taerra.web.layer.";

    /**
     * Reads the settings from the plugin config.
     *
     * @param plugin The plugin instance
     * @return The config snapshot
     */
    public static @NotNull TaerraConfig load(final @NotNull Plugin plugin) {
        // The default file is only written when none exists. The reload picks up edits made on
        // disk.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        final @NotNull FileConfiguration file = plugin.getConfig();
        return new TaerraConfig(
            renderThreads(file),
            updateInterval(file),
            maxCacheTiles(file),
            maxCacheChunks(file),
            new CopyOnWriteArrayList<>(file.getStringList("worlds")),
            new CopyOnWriteArrayList<>(file.getStringList("private-worlds")),
            new CopyOnWriteArrayList<>(file.getStringList("markers.private-layers")),
            new ConcurrentHashMap<>(TaerraConfig.names(file.getConfigurationSection("world-names")))
        );
    }

    /**
     * Reads the render threads from the config,
     * `0` or less picks a default from the available cores.
     *
     * @param file The plugin config
     * @return The render thread count (at least 1)
     */
    public static int renderThreads(final @NotNull FileConfiguration file) {
        final int configured = file.getInt("rendering.render-threads", 0);
        if (configured > 0) {
            return configured;
        }
        return TaerraConfig.defaultRenderThreads(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Reads the minimum age of a tile before a new one is rendered.
     *
     * @param file The plugin config
     * @return The update interval in seconds (at least 0)
     */
    public static int updateInterval(final @NotNull FileConfiguration file) {
        return Math.max(0, file.getInt("rendering.update-interval", 900));
    }

    /**
     * Reads the count of tiles kept in memory.
     *
     * @param file The plugin config
     * @return The size limit for both the hot and the archive tile cache (at least 1)
     */
    public static int maxCacheTiles(final @NotNull FileConfiguration file) {
        return Math.max(1, file.getInt("cache.max-tiles", 500));
    }

    /**
     * Reads the count of chunk columns kept in memory.
     *
     * @param file The plugin config
     * @return The size limit for the chunk cache (at least 256)
     */
    public static int maxCacheChunks(final @NotNull FileConfiguration file) {
        return Math.max(256, file.getInt("cache.max-chunks", 8192));
    }

    private static @NotNull Map<String, String> names(final @Nullable ConfigurationSection section) {
        final @NotNull Map<String, String> names = new HashMap<>();
        if (section != null) {
            for (final @NotNull String world : section.getKeys(false)) {
                final @Nullable String name = section.getString(world);
                // Blank display names are skipped, so at load they act like having no name.
                if (name != null && !name.isBlank()) {
                    names.put(world, name);
                }
            }
        }
        return names;
    }

    /**
     * @param cores The available CPU cores
     * @return The default render thread count for this many cores (at least 1)
     */
    static int defaultRenderThreads(final int cores) {
        // Half the cores, at most all but two, at least 1
        return Math.max(1, Math.min(cores / 2, cores - 2));
    }

    /**
     * @param worldName The world name
     * @return The permission node that makes a private world visible
     */
    public static @NotNull String worldPermission(final @NotNull String worldName) {
        // Colons become dots, so "a:b" maps to "taerra.web.world.a.b", the same node as "a.b".
        return TaerraConfig.WORLD_PERMISSION + worldName.replace(':', '.');
    }

    /**
     * @param layerId The layer id
     * @return The permission node that makes a private layer visible
     */
    public static @NotNull String layerPermission(final @NotNull String layerId) {
        return TaerraConfig.LAYER_PERMISSION + layerId.replace(':', '.');
    }

    private static void setListed(
        final @NotNull Plugin plugin,
        final @NotNull String path,
        final @NotNull CopyOnWriteArrayList<String> list,
        final @NotNull String value,
        final boolean listed
    ) {
        // The list is kept in memory and mirrored into the plugin config
        if (listed) {
            // addIfAbsent keeps the list free of duplicates. Removing an absent value changes
            // nothing, but the file is still saved.
            list.addIfAbsent(value);
        } else {
            list.remove(value);
        }

        // A copy is written so that the config does not hold the live list.
        plugin.getConfig().set(path, List.copyOf(list));
        plugin.saveConfig();
    }

    /**
     * @param worldName The world name
     * @return `true` if the world is private
     */
    public boolean worldPrivate(final @NotNull String worldName) {
        return this.privateWorlds.contains(worldName);
    }

    /**
     * @param layerId The layer id
     * @return `true` if the layer is private
     */
    public boolean layerPrivate(final @NotNull String layerId) {
        return this.privateLayers.contains(layerId);
    }

    /**
     * @return The permission nodes of all private worlds and layers
     */
    public @NotNull Set<String> webPermissions() {
        return Stream.concat(
            this.privateWorlds.stream().map(TaerraConfig::worldPermission),
            this.privateLayers.stream().map(TaerraConfig::layerPermission)
        ).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Switches the private state of a world and persists it.
     *
     * @param plugin The plugin instance
     * @param worldName The world name
     * @param hidden `true` to make the world private
     */
    public synchronized void setWorldPrivate(
        final @NotNull Plugin plugin,
        final @NotNull String worldName,
        final boolean hidden
    ) {
        TaerraConfig.setListed(plugin, "private-worlds", this.privateWorlds, worldName, hidden);
        this.registerPermissions(plugin);
    }

    /**
     * Switches the private state of a layer and persists it.
     *
     * @param plugin The plugin instance
     * @param layerId The layer id
     * @param hidden `true` to make the layer private
     */
    public synchronized void setLayerPrivate(
        final @NotNull Plugin plugin,
        final @NotNull String layerId,
        final boolean hidden
    ) {
        TaerraConfig.setListed(plugin, "markers.private-layers", this.privateLayers, layerId, hidden);
        this.registerPermissions(plugin);
    }

    /**
     * Registers a permission node per private world and layer.
     * Nodes of private targets that no longer exist get removed.
     *
     * @param plugin The plugin instance
     */
    public synchronized void registerPermissions(final @NotNull Plugin plugin) {
        final @NotNull PluginManager manager = plugin.getServer().getPluginManager();
        final @NotNull Set<String> nodes = this.webPermissions();

        // The manager's set is copied because entries are removed while iterating.
        for (final @NotNull Permission permission : List.copyOf(manager.getPermissions())) {
            final @NotNull String node = permission.getName();
            if ((node.startsWith(TaerraConfig.WORLD_PERMISSION) || node.startsWith(TaerraConfig.LAYER_PERMISSION))
                && !nodes.contains(node)
            ) {
                manager.removePermission(permission);
            }
        }
        for (final @NotNull String world : this.privateWorlds) {
            TaerraConfig.register(manager,
                TaerraConfig.worldPermission(world),
                "Lets the user see the private world " + world + " on the web map while logged in."
            );
        }
        for (final @NotNull String layer : this.privateLayers) {
            TaerraConfig.register(manager,
                TaerraConfig.layerPermission(layer),
                "Lets the user see the private layer " + layer + " on the web map while logged in."
            );
        }
    }

    private static void register(
        final @NotNull PluginManager manager,
        final @NotNull String node,
        final @NotNull String description
    ) {
        // An existing node keeps its description and default. New nodes are granted to operators
        // only.
        if (manager.getPermission(node) == null) {
            manager.addPermission(new Permission(node, description, PermissionDefault.OP));
        }
    }

    /**
     * @param worldName The world name
     * @return `true` if the world is enabled
     */
    public boolean worldEnabled(final @NotNull String worldName) {
        return this.enabledWorlds.contains(worldName);
    }

    /**
     * Sets (or removes) the display name of a world and persists it.
     *
     * @param plugin The plugin instance
     * @param worldName The technical world name
     * @param name The display name, empty to remove
     */
    public synchronized void setWorldName(
        final @NotNull Plugin plugin,
        final @NotNull String worldName,
        final @NotNull String name
    ) {
        // Only an exactly empty name removes the entry. A blank name is stored as given.
        if (name.isEmpty()) {
            this.worldNames.remove(worldName);
        } else {
            this.worldNames.put(worldName, name);
        }
        // A TreeMap writes the names sorted by world.
        plugin.getConfig().set("world-names", new TreeMap<>(this.worldNames));
        plugin.saveConfig();
    }

    /**
     * Replaces the whole world list and persists it.
     *
     * @param plugin The plugin instance
     * @param enabled The enabled worlds in the new processing order
     * @param hidden The private worlds
     * @param names The new display names
     */
    public synchronized void setWorlds(
        final @NotNull Plugin plugin,
        final @NotNull List<String> enabled,
        final @NotNull Set<String> hidden,
        final @NotNull Map<String, String> names
    ) {
        // The list is changed in place so that holders of this list see the new contents. Missing
        // worlds are added, others dropped, then the list is sorted by position in enabled, with a
        // duplicate in enabled added once.
        this.enabledWorlds.addAllAbsent(enabled);
        this.enabledWorlds.retainAll(enabled);
        this.enabledWorlds.sort(Comparator.comparingInt(enabled::indexOf));
        this.privateWorlds.addAllAbsent(hidden);
        this.privateWorlds.retainAll(hidden);
        // After these two steps the names map equals the given names.
        this.worldNames.putAll(names);
        this.worldNames.keySet().retainAll(names.keySet());

        plugin.getConfig().set("worlds", List.copyOf(this.enabledWorlds));
        plugin.getConfig().set("private-worlds", List.copyOf(this.privateWorlds));
        plugin.getConfig().set("world-names", new TreeMap<>(this.worldNames));
        plugin.saveConfig();

        // Permissions follow the new private list, stale world nodes get removed.
        this.registerPermissions(plugin);
    }

    /**
     * Switches the enabled state of a world and persists it.
     *
     * @param plugin The plugin instance
     * @param worldName The world name
     * @param enabled Whether the world is enabled
     */
    public synchronized void setWorldEnabled(
        final @NotNull Plugin plugin,
        final @NotNull String worldName,
        final boolean enabled
    ) {
        // Unlike setWorlds, no permissions are re-registered, since the private list stays the
        // same.
        TaerraConfig.setListed(plugin, "worlds", this.enabledWorlds, worldName, enabled);
    }

    public @NotNull CopyOnWriteArrayList<String> enabledWorlds() {
        return this.enabledWorlds;
    }

    public @NotNull CopyOnWriteArrayList<String> privateWorlds() {
        return this.privateWorlds;
    }

    public @NotNull CopyOnWriteArrayList<String> privateLayers() {
        return this.privateLayers;
    }

    public @NotNull Map<String, String> worldNames() {
        return this.worldNames;
    }

}
