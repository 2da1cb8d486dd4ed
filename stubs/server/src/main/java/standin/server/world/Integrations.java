// Stand-in server: WorldGuard, Chunky and ChunkyBorder played by the server, each when its folder is in plugins/.
package standin.server.world;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedPolygonalRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.plugin.ServicePriority;
import org.popcraft.chunky.api.ChunkyAPI;
import org.popcraft.chunky.api.ChunkyAPIImpl;
import org.popcraft.chunky.shape.Ellipse;
import org.popcraft.chunky.shape.Rectangle;
import org.popcraft.chunky.shape.Shape;
import org.popcraft.chunkyborder.BorderData;
import org.popcraft.chunkyborder.ChunkyBorder;
import org.popcraft.chunkyborder.ChunkyBorderProvider;
import org.yaml.snakeyaml.Yaml;

import standin.server.StandInServer;

/**
 * <p>{@code plugins/WorldGuard/regions.yml}: world name (or key) -> region id -> region:
 * <pre>
 * world:
 *   spawn:
 *     type: cuboid            # cuboid (default), polygon or global
 *     min: [-10, 0, -10]      # cuboid corners as x, y, z (any order)
 *     max: [10, 100, 10]
 *     owners: [Alice, 069a79f4-44e9-4726-a5be-fca90e38aaf5, g:admins]   # names, UUIDs, g:groups
 *     members: [Bob]
 *     priority: 5             # default 0
 *   plaza:
 *     type: polygon
 *     points: [[0, 0], [20, 0], [10, 20]]   # x, z
 *     min-y: 60
 *     max-y: 80
 * </pre>
 * <p>{@code plugins/ChunkyBorder/borders.yml}: world name (or key) -> border:
 * <pre>
 * world:
 *   shape: circle       # circle, ellipse, square or rectangle
 *   center: [0, 0]      # x, z (default 0, 0)
 *   radius: 100         # one number, or [x, z] radii for ellipse and rectangle
 * </pre>
 */
public final class Integrations {
    private static final Logger LOGGER = Logger.getLogger("Integrations");
    /** Pause between two generated chunks, so a task runs long enough to be seen. */
    private static final long CHUNK_MILLIS = 100;

    private static StandInServer server;
    private static ChunkyAPIImpl chunky;
    /** The running Chunky tasks by world name; a task stops once its flag is cleared. */
    private static final Map<String, AtomicBoolean> tasks = new ConcurrentHashMap<>();

    private Integrations() {
    }

    /** Enables each integration whose folder exists under {@code folder/plugins}. */
    public static void enable(StandInServer server, Path folder) {
        Integrations.server = server;
        Path plugins = folder.resolve("plugins");
        // A folder with the plugin's name is enough to enable it here, whereas Paper enables a
        // plugin only from a jar in plugins/ and treats the folder as its data folder.
        if (Files.isDirectory(plugins.resolve("WorldGuard"))) {
            BuiltinPlugin plugin = plugin("WorldGuard", plugins);
            RegionContainer container = new RegionContainer();
            for (World world : server.getWorlds()) {
                container.load(BukkitAdapter.adapt(world));
            }
            // One regions.yml keyed by world is read here, whereas WorldGuard keeps a separate
            // regions.yml for each world under its worlds folder.
            read(plugins.resolve("WorldGuard/regions.yml")).forEach((worldName, regions) -> {
                World world = world(worldName);
                if (world == null) {
                    LOGGER.warning("regions.yml: unknown world " + worldName);
                    return;
                }
                RegionManager manager = container.load(BukkitAdapter.adapt(world));
                map(regions).forEach((id, region) -> {
                    try {
                        manager.addRegion(region(id, map(region)));
                    } catch (RuntimeException e) {
                        LOGGER.warning("regions.yml: region " + id + " in " + worldName + ": " + e);
                    }
                });
            });
            WorldGuard.getInstance().setPlatform(() -> container);
            server.getPluginManager().addBuiltinPlugin(plugin);
        }
        if (Files.isDirectory(plugins.resolve("ChunkyBorder"))) {
            BuiltinPlugin plugin = plugin("ChunkyBorder", plugins);
            ChunkyBorder borders = new ChunkyBorder();
            read(plugins.resolve("ChunkyBorder/borders.yml")).forEach((worldName, border) -> {
                World world = world(worldName);
                if (world == null) {
                    LOGGER.warning("borders.yml: unknown world " + worldName);
                    return;
                }
                try {
                    borders.getBorders().put(world.getName(), new BorderData(world.getName(), shape(map(border))));
                } catch (RuntimeException e) {
                    LOGGER.warning("borders.yml: border of " + worldName + ": " + e);
                }
            });
            ChunkyBorderProvider.register(borders);
            server.getPluginManager().addBuiltinPlugin(plugin);
        }
        if (Files.isDirectory(plugins.resolve("Chunky"))) {
            BuiltinPlugin plugin = plugin("Chunky", plugins);
            chunky = new ChunkyAPIImpl();
            server.getServicesManager().register(ChunkyAPI.class, chunky, plugin, ServicePriority.Normal);
            server.getPluginManager().addBuiltinPlugin(plugin);
        }
    }

    /**
     * Console {@code chunky start <world>}: generates, one by one off the main thread, the ring of chunks around
     * the world's existing chunks, while ChunkyAPI.isRunning(world) is true; {@code chunky cancel [world]} stops
     * the tasks. The leading word "chunky" may be given or left out.
     */
    public static void command(String[] args) {
        List<String> words = new ArrayList<>(List.of(args));
        if (!words.isEmpty() && words.getFirst().equalsIgnoreCase("chunky")) {
            words.removeFirst();
        }
        if (chunky == null) {
            say(Component.text("Chunky is not enabled (no plugins/Chunky folder)", NamedTextColor.RED));
            return;
        }
        String action = words.isEmpty() ? "" : words.getFirst().toLowerCase(Locale.ROOT);
        switch (action) {
            // Unlike Chunky's start, this takes no shape, center or radius and uses no selection:
            // it only fills the ring, one chunk wide, around the chunks the world already has.
            case "start" -> {
                World world = words.size() == 2 ? world(words.get(1)) : null;
                if (!(world instanceof StandInWorld standIn)) {
                    say(Component.text("Usage: chunky start <world>", NamedTextColor.RED));
                    return;
                }
                start(standIn);
            }
            case "cancel" -> {
                List<String> names = words.size() > 1 ? List.of(name(words.get(1))) : List.copyOf(tasks.keySet());
                List<String> stopped = names.stream().filter(Integrations::stop).toList();
                if (stopped.isEmpty()) {
                    say(Component.text("No task is running", NamedTextColor.RED));
                }
                stopped.forEach(name -> say(Component.text("Task cancelled for " + name)));
            }
            default -> say(Component.text("Usage: chunky start <world> | chunky cancel [world]", NamedTextColor.RED));
        }
    }

    private static synchronized void start(StandInWorld world) {
        AtomicBoolean running = new AtomicBoolean(true);
        if (tasks.containsKey(world.getName()) || !chunky.startTask(world.getName())) {
            say(Component.text("A task is already running for " + world.getName(), NamedTextColor.RED));
            return;
        }
        tasks.put(world.getName(), running);
        int[] bounds = world.chunkBounds();
        List<int[]> ring = new ArrayList<>();
        for (int x = bounds[0] - 1; x <= bounds[2] + 1; x++) {
            for (int z = bounds[1] - 1; z <= bounds[3] + 1; z++) {
                if (x < bounds[0] || x > bounds[2] || z < bounds[1] || z > bounds[3]) {
                    ring.add(new int[] {x, z});
                }
            }
        }
        say(Component.text("Task started for " + world.getName() + ": " + ring.size() + " chunks"));
        Thread.ofPlatform().daemon().name("Chunky " + world.getName()).start(() -> {
            int done = 0;
            try {
                for (int[] chunk : ring) {
                    if (!running.get()) {
                        return;
                    }
                    world.generateChunk(chunk[0], chunk[1]);
                    done++;
                    Thread.sleep(CHUNK_MILLIS);
                }
                if (running.get()) {
                    say(Component.text("Task finished for " + world.getName() + ": " + done + " chunks generated"));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Chunky task for " + world.getName() + " failed", e);
            } finally {
                stop(world.getName(), running);
            }
        });
    }

    /** Stops the world's task; false if none was running. */
    private static boolean stop(String name) {
        AtomicBoolean running = tasks.get(name);
        return running != null && stop(name, running);
    }

    private static synchronized boolean stop(String name, AtomicBoolean running) {
        if (tasks.remove(name, running)) {
            chunky.cancelTask(name);
        }
        return running.getAndSet(false);
    }

    private static ProtectedRegion region(String id, Map<String, Object> values) {
        String type = String.valueOf(values.getOrDefault("type", "cuboid")).toLowerCase(Locale.ROOT);
        ProtectedRegion region = switch (type) {
            case "cuboid" -> new ProtectedCuboidRegion(id, vector3(values.get("min")), vector3(values.get("max")));
            case "polygon" -> new ProtectedPolygonalRegion(id, list(values.get("points")).stream()
                    .map(point -> new BlockVector2(number(list(point).get(0)), number(list(point).get(1)))).toList(),
                    number(values.getOrDefault("min-y", 0)), number(values.getOrDefault("max-y", 255)));
            case "global" -> new GlobalProtectedRegion(id);
            default -> throw new IllegalArgumentException("unknown type " + type);
        };
        domain(region.getOwners(), values.get("owners"));
        domain(region.getMembers(), values.get("members"));
        region.setPriority(number(values.getOrDefault("priority", 0)));
        return region;
    }

    private static void domain(DefaultDomain domain, Object entries) {
        for (Object entry : entries == null ? List.of() : list(entries)) {
            String value = String.valueOf(entry);
            if (value.startsWith("g:")) {
                domain.addGroup(value.substring(2));
                continue;
            }
            try {
                domain.addPlayer(UUID.fromString(value));
            } catch (IllegalArgumentException notUuid) {
                domain.addPlayer(value);
            }
        }
    }

    private static Shape shape(Map<String, Object> values) {
        List<?> center = values.containsKey("center") ? list(values.get("center")) : List.of(0, 0);
        double x = decimal(center.get(0));
        double z = decimal(center.get(1));
        Object radius = values.get("radius");
        double radiusX = radius instanceof List<?> pair ? decimal(pair.get(0)) : decimal(radius);
        double radiusZ = radius instanceof List<?> pair ? decimal(pair.get(1)) : radiusX;
        String shape = String.valueOf(values.getOrDefault("shape", "square")).toLowerCase(Locale.ROOT);
        return switch (shape) {
            case "circle" -> new Ellipse(x, z, radiusX, radiusX);
            case "ellipse" -> new Ellipse(x, z, radiusX, radiusZ);
            case "square" -> new Rectangle(x, z, radiusX, radiusX);
            case "rectangle" -> new Rectangle(x, z, radiusX, radiusZ);
            default -> throw new IllegalArgumentException("unknown shape " + shape);
        };
    }

    private static BlockVector3 vector3(Object value) {
        List<?> xyz = list(value);
        return new BlockVector3(number(xyz.get(0)), number(xyz.get(1)), number(xyz.get(2)));
    }

    private static Map<String, Object> read(Path file) {
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Object root = new Yaml().load(reader);
            return root == null ? Map.of() : map(root);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Cannot read " + file + ": " + e);
            return Map.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("expected a map, found " + value);
        }
        Map<String, Object> strings = new java.util.LinkedHashMap<>();
        ((Map<Object, Object>) map).forEach((key, entry) -> strings.put(String.valueOf(key), entry));
        return strings;
    }

    private static List<?> list(Object value) {
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("expected a list, found " + value);
        }
        return list;
    }

    private static int number(Object value) {
        return (int) Math.floor(decimal(value));
    }

    private static double decimal(Object value) {
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("expected a number, found " + value);
        }
        return number.doubleValue();
    }

    /** A world by name, or by key such as minecraft:the_nether. */
    private static World world(String name) {
        World world = server.getWorld(name);
        NamespacedKey key = world == null && name.contains(":") ? NamespacedKey.fromString(name) : null;
        return key == null ? world : server.getWorld(key);
    }

    private static String name(String world) {
        World found = world(world);
        return found == null ? world : found.getName();
    }

    private static BuiltinPlugin plugin(String name, Path plugins) {
        return new BuiltinPlugin(name, server, plugins.resolve(name).toFile());
    }

    private static void say(Component message) {
        server.getConsoleSender().sendMessage(Component.text("[Chunky] ").append(message));
    }
}
