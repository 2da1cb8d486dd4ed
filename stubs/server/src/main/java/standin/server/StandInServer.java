// Stand-in server: the server itself. Does Paper's part in running the plugin and no more: reads
// server.properties, loads the worlds and integrations, loads and enables the plugin jars, opens the game
// link and reads console commands until `stop`.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffectType;
import standin.server.player.GameLink;
import standin.server.player.StandInPlayer;
import standin.server.world.Integrations;
import standin.server.world.StandInWorldBorder;
import standin.server.world.StandInWorlds;

/**
 * start reads the properties and ops on the calling thread, then loads the worlds, integrations
 * and plugins on the scheduler's main thread before it opens the game link. main then blocks on
 * the console. stop runs at most once, whether it is reached through `stop`, a failed start or the
 * shutdown hook. Console commands, command dispatch and events are passed to the main thread
 * through onMain, and the caller waits for them.
 */
public final class StandInServer implements Server {
    static {
        ConsoleLogging.install();
    }

    private static final Logger LOGGER = Logger.getLogger("Server");
    /** The Minecraft version this stand-in answers: the plugin's api-version. */
    public static final String MINECRAFT_VERSION = "26.3";

    private final Path folder;
    private final Properties properties = new Properties();
    private final List<Path> pluginJars = new ArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInMessenger messenger = new StandInMessenger(this);
    private final ConsoleSender console = new ConsoleSender();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, SeenPlayer> seen = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<JarPluginLoader.Loaded> loaded = new CopyOnWriteArrayList<>();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private GameLink gameLink;

    /** A player seen since the server started. */
    private record SeenPlayer(UUID uuid, String name, long lastLogin) implements OfflinePlayer {
        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isBanned() {
            // Always false here, because no ban list is consulted, whereas in Bukkit this reflects
            // the server's ban list.
            return false;
        }

        @Override
        public long getLastLogin() {
            return lastLogin;
        }
    }

    /** Who runs a command: the sender, and for an entity its location. */
    private record Source(CommandSender getSender) implements CommandSourceStack {
        @Override
        public Location getLocation() {
            return getSender instanceof Entity entity ? entity.getLocation() : null;
        }

        @Override
        public Entity getExecutor() {
            return getSender instanceof Entity entity ? entity : null;
        }
    }

    public StandInServer(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(".");
        final List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folder" -> folder = Path.of(args[++i]);
                case "--plugin" -> jars.add(Path.of(args[++i]));
                default -> {
                    System.err.println("Usage: java -jar stand-in-server.jar [--folder run] [--plugin plugin.jar]...");
                    System.exit(2);
                }
            }
        }
        final StandInServer server = new StandInServer(folder);
        jars.forEach(server::addPluginJar);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Shutdown"));
        try {
            server.start();
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "The server failed to start", throwable);
            server.stop();
            System.exit(1);
        }
        if (server.readConsole()) {
            server.stop();
            System.exit(0);
        }
    }

    public void addPluginJar(Path jar) {
        pluginJars.add(jar);
    }

    public void start() throws Exception {
        final long started = System.currentTimeMillis();
        Files.createDirectories(folder);
        readProperties();
        Files.createDirectories(folder.resolve("plugins"));
        readOps();
        Bukkit.setServer(this);
        LOGGER.info("Starting stand-in server for Minecraft " + MINECRAFT_VERSION + " in " + folder);
        scheduler.onMain(() -> {
            worlds.addAll(StandInWorlds.load(this, folder));
            Integrations.enable(this, folder);
            loadPlugins();
            return null;
        });
        final int port = Integer.parseInt(properties.getProperty("server-port").strip());
        gameLink = new GameLink(this, port);
        gameLink.start();
        LOGGER.info(String.format(Locale.ROOT, "Done (%.3fs)! Game link on port %d; type \"stop\" to stop",
                (System.currentTimeMillis() - started) / 1000.0, port));
    }

    private void readProperties() throws IOException {
        final Path file = folder.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        final Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("server-port", "25565");
        defaults.put("server-ip", "");
        defaults.put("motd", "A Minecraft Server");
        boolean missing = false;
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            if (properties.getProperty(entry.getKey()) == null) {
                properties.setProperty(entry.getKey(), entry.getValue());
                missing = true;
            }
        }
        if (missing) {
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "Minecraft server properties (stand-in server)");
            }
        }
    }

    /**
     * Copies the --plugin jars into plugins/, then loads every jar there (see {@link #loadPlugin}), enables them in
     * the order they loaded, then builds the commands.
     */
    private void loadPlugins() throws IOException {
        final Path plugins = folder.resolve("plugins");
        for (Path jar : pluginJars) {
            final Path target = plugins.resolve(jar.getFileName());
            if (!jar.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) {
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        final List<Path> jars;
        try (Stream<Path> files = Files.list(plugins)) {
            jars = files.filter(path -> path.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        final Map<String, JarPluginLoader.Meta> pending = new LinkedHashMap<>();
        for (Path jar : jars) {
            try {
                final JarPluginLoader.Meta meta = JarPluginLoader.readMeta(jar);
                final String name = meta.getName().toLowerCase(Locale.ROOT);
                if (pluginManager.getPlugin(name) != null || pending.putIfAbsent(name, meta) != null) {
                    LOGGER.severe("Ambiguous plugin name " + meta.getName() + " in " + jar + "; skipped");
                }
            } catch (Throwable throwable) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar, throwable);
            }
        }
        for (String name : List.copyOf(pending.keySet())) {
            loadPlugin(name, pending);
        }
        for (JarPluginLoader.Loaded plugin : loaded) {
            pluginManager.enablePlugin(plugin.plugin());
        }
        for (JarPluginLoader.Loaded plugin : loaded) {
            if (pluginManager.isPluginEnabled(plugin.plugin())) {
                plugin.lifecycle().buildCommands();
            }
        }
    }

    /**
     * Loads the pending plugin after the ones it names `load: BEFORE`, with the class loaders of those it names
     * `join-classpath`; skips it when one it names `required` is neither loaded nor pending.
     */
    private void loadPlugin(String name, Map<String, JarPluginLoader.Meta> pending) {
        final JarPluginLoader.Meta meta = pending.remove(name);
        if (meta == null) {
            return;
        }
        final List<ClassLoader> joined = new ArrayList<>();
        for (JarPluginLoader.Dependency dependency : meta.dependencies()) {
            final String other = dependency.name().toLowerCase(Locale.ROOT);
            if (dependency.loadBefore()) {
                loadPlugin(other, pending);
            }
            if (dependency.required() && pluginManager.getPlugin(other) == null && !pending.containsKey(other)) {
                LOGGER.severe("Could not load " + meta.jar() + ": it requires " + dependency.name() + ", which is missing");
                return;
            }
            loaded.stream().filter(plugin -> dependency.joinClasspath() && plugin.plugin().getName().equalsIgnoreCase(other))
                    .forEach(plugin -> joined.add(plugin.classLoader()));
        }
        try {
            final JarPluginLoader.Loaded plugin = JarPluginLoader.load(this, meta, joined, dispatcher);
            pluginManager.addPlugin(plugin.plugin());
            loaded.add(plugin);
            LOGGER.info("Loaded " + plugin.plugin().getName() + " from " + meta.jar().getFileName());
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Could not load " + meta.jar(), throwable);
        }
    }

    /** Reads console lines until `stop` (true) or the end of input (false: the server keeps running). */
    private boolean readConsole() throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.strip();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                return true;
            }
            try {
                consoleCommand(line);
            } catch (Throwable throwable) {
                LOGGER.log(Level.SEVERE, "Console command failed: " + line, throwable);
            }
        }
        return false;
    }

    private void consoleCommand(String line) {
        final String[] words = line.split("\\s+");
        switch (words[0]) {
            case "op", "deop" -> {
                if (words.length != 2) {
                    console.sendMessage(Component.text("Usage: " + words[0] + " <player>", NamedTextColor.RED));
                    return;
                }
                final boolean op = words[0].equals("op");
                onMain(() -> {
                    setOp(words[1], op);
                    return null;
                });
                console.sendMessage(Component.text(op ? "Made " + words[1] + " a server operator"
                        : "Made " + words[1] + " no longer a server operator"));
            }
            case "chunky" -> Integrations.command(words);
            case "worldborder" -> worldBorder(words);
            case "effect", "vanish", "permission", "listing" -> playerState(words);
            default -> dispatchCommand(console, line);
        }
    }

    /**
     * What the game, a vanish plugin, a permissions plugin and the player's own options would set: `effect give
     * <player> invisibility`, `effect clear <player>`, `vanish <player>` (toggles), `permission <player> <node>
     * true|false`, `listing <player> true|false` (the "Allow Server Listings" option).
     */
    private void playerState(String[] words) {
        final int at = words[0].equals("effect") ? 2 : 1;
        final StandInPlayer player = words.length <= at ? null : online.values().stream()
                .filter(online -> online.getName().equalsIgnoreCase(words[at])).map(StandInPlayer.class::cast)
                .findFirst().orElse(null);
        if (player == null) {
            console.sendMessage(Component.text("No such player online", NamedTextColor.RED));
            return;
        }
        final String done = onMain(() -> switch (words[0] + " " + words.length) {
            case "effect 4" -> {
                if (!words[1].equals("give") || !words[3].endsWith("invisibility")) {
                    yield null;
                }
                player.setEffect(PotionEffectType.INVISIBILITY, true);
                yield "Gave invisibility to " + player.getName();
            }
            case "effect 3" -> {
                if (!words[1].equals("clear")) {
                    yield null;
                }
                player.setEffect(PotionEffectType.INVISIBILITY, false);
                yield "Cleared the effects of " + player.getName();
            }
            case "vanish 2" -> {
                final boolean vanished = player.getMetadata("vanished").isEmpty();
                player.setVanished(vanished);
                yield player.getName() + (vanished ? " vanished" : " reappeared");
            }
            case "permission 4" -> {
                player.setPermission(words[2], Boolean.parseBoolean(words[3]));
                yield "Set " + words[2] + " to " + Boolean.parseBoolean(words[3]) + " for " + player.getName();
            }
            case "listing 3" -> {
                player.setListed(Boolean.parseBoolean(words[2]));
                yield player.getName() + (player.isAllowingServerListings() ? " allows" : " disallows") + " server listings";
            }
            default -> null;
        });
        console.sendMessage(done == null ? Component.text("Usage: effect give|clear <player> [invisibility], vanish <player>, "
                + "permission <player> <node> true|false, listing <player> true|false", NamedTextColor.RED) : Component.text(done));
    }

    /** `worldborder set <size>` and `worldborder center <x> <z>`: the overworld's border, as the game's console sets it. */
    private void worldBorder(String[] words) {
        final StandInWorldBorder border = (StandInWorldBorder) worlds.getFirst().getWorldBorder();
        try {
            if (words.length == 3 && words[1].equals("set")) {
                onMain(() -> {
                    border.setSize(Double.parseDouble(words[2]));
                    return null;
                });
            } else if (words.length == 4 && words[1].equals("center")) {
                onMain(() -> {
                    border.setCenter(Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    return null;
                });
            } else {
                console.sendMessage(Component.text("Usage: worldborder set <size> | worldborder center <x> <z>", NamedTextColor.RED));
                return;
            }
        } catch (NumberFormatException exception) {
            console.sendMessage(Component.text("Not a number: " + exception.getMessage(), NamedTextColor.RED));
            return;
        }
        console.sendMessage(Component.text("The world border is now " + border.getSize() + " blocks wide around "
                + border.getCenter().getX() + ", " + border.getCenter().getZ()));
    }

    /** Disables the plugins in reverse order, closes the game link and stops the scheduler; once. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        LOGGER.info("Stopping the server");
        try {
            scheduler.onMain(() -> {
                final List<JarPluginLoader.Loaded> plugins = new ArrayList<>(loaded);
                Collections.reverse(plugins);
                plugins.forEach(plugin -> pluginManager.disablePlugin(plugin.plugin()));
                return null;
            });
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Disabling the plugins failed", throwable);
        }
        if (gameLink != null) {
            try {
                gameLink.close();
            } catch (Throwable throwable) {
                LOGGER.log(Level.WARNING, "Closing the game link failed", throwable);
            }
        }
        scheduler.shutdown();
        for (JarPluginLoader.Loaded plugin : loaded) {
            try {
                plugin.classLoader().close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }

    public Path folder() {
        return folder;
    }

    /** Fires the event to its registered listeners on the main thread (waits when called from another). */
    public void callEvent(Event event) {
        // Every event, asynchronous ones included, runs on the main thread while the caller waits.
        // Bukkit instead runs an asynchronous event on the calling thread, throws when one is
        // fired from the main thread, and throws when a synchronous event is fired from any other
        // thread.
        onMain(() -> {
            pluginManager.fire(event);
            return null;
        });
    }

    public <T> T onMain(Callable<T> callable) {
        return scheduler.onMain(callable);
    }

    /** Runs a command line (without `/`) through the command tree as the sender; errors go to the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // The command is carried over to the main thread from any caller, whereas Paper refuses a
        // command that is dispatched off the main thread.
        return onMain(() -> {
            try {
                dispatcher.execute(line, new Source(sender));
                return true;
            } catch (CommandSyntaxException exception) {
                sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            } catch (Throwable throwable) {
                LOGGER.log(Level.SEVERE, "Command '" + line + "' of " + sender.getName() + " failed", throwable);
                sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command",
                        NamedTextColor.RED));
            }
            return false;
        });
    }

    public void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        seen.put(player.getUniqueId(), new SeenPlayer(player.getUniqueId(), player.getName(), System.currentTimeMillis()));
    }

    public void removePlayer(Player player) {
        online.remove(player.getUniqueId(), player);
    }

    public boolean isOp(String playerName) {
        return ops.contains(playerName.toLowerCase(Locale.ROOT));
    }

    /** Makes the player an operator or not; ops.txt keeps one name a line. */
    public void setOp(String playerName, boolean op) {
        final String name = playerName.toLowerCase(Locale.ROOT);
        if (op ? !ops.add(name) : !ops.remove(name)) {
            return;
        }
        try {
            Files.write(folder.resolve("ops.txt"), ops.stream().sorted().toList(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.log(Level.WARNING, "Could not save ops.txt", exception);
        }
    }

    private void readOps() throws IOException {
        final Path file = folder.resolve("ops.txt");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    ops.add(line.strip().toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public String getIp() {
        return properties.getProperty("server-ip", "").strip();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a copy taken at the time of the call, whereas Bukkit returns an unmodifiable
        // live view of the online players.
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player, else the record of a player seen, else an unknown player with no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        final Player player = online.get(id);
        if (player != null) {
            return player;
        }
        final SeenPlayer known = seen.get(id);
        return known != null ? known : new SeenPlayer(id, null, 0);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(String name) {
        // The name must match exactly, case included, whereas Bukkit looks world names up
        // case-insensitively.
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public World getWorld(NamespacedKey key) {
        for (World world : worlds) {
            if (world.getKey().equals(key)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }
}
