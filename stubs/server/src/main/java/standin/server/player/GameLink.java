// Stand-in server: the game link, a TCP server of JSON lines through which players join (/work/shared/LINK.md).
package standin.server.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockType;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import standin.server.StandInMessenger;
import standin.server.StandInServer;
import standin.server.world.StandInWorld;

public final class GameLink {
    private static final Logger LOGGER = Logger.getLogger("GameLink");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final StandInServer server;
    private final int port;
    /** Persistent data per player UUID, kept across re-joins. */
    private final Map<UUID, MemoryDataContainer> data = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket socket;
    private volatile boolean closed;

    public GameLink(StandInServer server, int port) {
        this.server = server;
        this.port = port;
    }

    /** Listens on the `server-ip` address (all interfaces when empty) and accepts connections on a daemon thread. */
    public void start() {
        final String ip = server.getIp();
        try {
            socket = new ServerSocket();
            socket.bind(ip == null || ip.isBlank() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + port, e);
        }
        LOGGER.info("Game link listening on " + socket.getLocalSocketAddress());
        Thread.ofPlatform().name("game-link").daemon().start(this::accept);
    }

    /** Stops listening and drops every connection (no quit events: the plugins are already disabled). */
    public void close() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        connections.forEach(Connection::close);
    }

    private void accept() {
        while (!closed) {
            try {
                final Connection connection = new Connection(socket.accept());
                connections.add(connection);
                Thread.ofPlatform().name("game-link-" + connection.socket.getPort()).daemon().start(connection::read);
            } catch (IOException e) {
                if (!closed) {
                    LOGGER.log(Level.WARNING, "Game link accept failed", e);
                }
            }
        }
    }

    /** A world by name, or by key such as minecraft:overworld. */
    private World world(String id) {
        final World byName = server.getWorld(id);
        if (byName != null) {
            return byName;
        }
        final NamespacedKey key = NamespacedKey.fromString(id);
        return key == null ? null : server.getWorld(key);
    }

    /** en_us -> Locale.US; en -> Locale.ENGLISH. */
    private static Locale locale(String tag) {
        final String[] parts = tag.split("[_-]", 2);
        return parts.length == 2 ? Locale.of(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT))
                : Locale.of(parts[0].toLowerCase(Locale.ROOT));
    }

    private static String string(JsonObject json, String field, String fallback) {
        final JsonElement value = json.get(field);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private final class Connection {
        private final Socket socket;
        private final Writer out;
        private volatile StandInPlayer player;

        private Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** Reads lines until the client goes; each action runs on the main thread. */
        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String text;
                while (!closed && (text = in.readLine()) != null) {
                    if (text.isBlank()) {
                        continue;
                    }
                    try {
                        final JsonObject line = JsonParser.parseString(text).getAsJsonObject();
                        server.onMain(() -> {
                            handle(line);
                            return null;
                        });
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Game link line failed: " + text, e);
                    }
                }
            } catch (IOException ignored) {
                // The connection was closed.
            } finally {
                try {
                    if (!closed) {
                        server.onMain(() -> {
                            quit();
                            return null;
                        });
                    }
                } finally {
                    close();
                }
            }
        }

        private void handle(JsonObject line) {
            final String type = string(line, "type", "");
            if (type.equals("join")) {
                join(line);
                return;
            }
            if (player == null) {
                LOGGER.warning("Game link: '" + type + "' before join");
                return;
            }
            switch (type) {
                case "register" -> register(line.getAsJsonArray("channels"));
                case "payload" -> ((StandInMessenger) server.getMessenger()).dispatchIncoming(player,
                        string(line, "channel", ""), Base64.getDecoder().decode(string(line, "data", "")));
                // The command goes straight to dispatch; a real server first fires a cancellable
                // PlayerCommandPreprocessEvent, which this link skips.
                case "command" -> server.dispatchCommand(player, string(line, "line", "").replaceFirst("^/", ""));
                case "move" -> move(line);
                case "block" -> block(line);
                case "gamemode" -> player.setGameMode(GameMode.valueOf(string(line, "mode", "").toUpperCase(Locale.ROOT)));
                case "death" -> server.callEvent(new PlayerDeathEvent(player));
                case "quit" -> {
                    quit();
                    close();
                }
                default -> LOGGER.warning("Game link: unknown type '" + type + "'");
            }
        }

        private void join(JsonObject line) {
            if (player != null) {
                return;
            }
            final String name = string(line, "name", null);
            if (name == null || name.isBlank()) {
                LOGGER.warning("Game link: join without name");
                return;
            }
            final String id = string(line, "uuid", null);
            final UUID uuid = id != null ? UUID.fromString(id)
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // The same player joining again replaces the older connection, as a real server kicks it.
            for (final Connection other : connections) {
                if (other != this && other.player != null && other.player.getUniqueId().equals(uuid)) {
                    other.quit();
                    other.close();
                }
            }
            final Location spawn = server.getWorlds().getFirst().getSpawnLocation();
            player = new StandInPlayer(server, this::send, name, uuid, locale(string(line, "locale", "en_us")), spawn,
                    data.computeIfAbsent(uuid, key -> new MemoryDataContainer()));
            server.addPlayer(player);
            server.callEvent(new PlayerJoinEvent(player));
            final JsonObject joined = player.position("joined");
            joined.addProperty("uuid", uuid.toString());
            send(joined);
            final JsonArray channels = new JsonArray();
            ((StandInMessenger) server.getMessenger()).getOutgoingChannels().forEach(channels::add);
            final JsonObject register = new JsonObject();
            register.addProperty("type", "register");
            register.add("channels", channels);
            send(register);
        }

        private void register(JsonArray channels) {
            for (final JsonElement channel : channels) {
                if (player.addChannel(channel.getAsString())) {
                    server.callEvent(new PlayerRegisterChannelEvent(player, channel.getAsString()));
                }
            }
        }

        private void move(JsonObject line) {
            final Location at = player.getLocation();
            final World world = line.has("world") ? world(line.get("world").getAsString()) : at.getWorld();
            if (world == null) {
                LOGGER.warning("Game link: unknown world in " + line);
                return;
            }
            // No PlayerMoveEvent fires, unlike a real server, so listeners can neither see nor
            // cancel a move.
            player.setLocation(new Location(world, line.get("x").getAsDouble(), line.get("y").getAsDouble(),
                    line.get("z").getAsDouble(), line.has("yaw") ? line.get("yaw").getAsFloat() : at.getYaw(), at.getPitch()));
        }

        /** Changes the block, then fires the place or break event with the block at that position. */
        private void block(JsonObject line) {
            final World world = line.has("world") ? world(line.get("world").getAsString()) : player.getWorld();
            if (!(world instanceof StandInWorld standIn)) {
                LOGGER.warning("Game link: unknown world in " + line);
                return;
            }
            final int x = line.get("x").getAsInt();
            final int y = line.get("y").getAsInt();
            final int z = line.get("z").getAsInt();
            switch (string(line, "action", "")) {
                case "place" -> {
                    final NamespacedKey key = NamespacedKey.fromString(string(line, "block", ""));
                    final BlockType type = key == null ? null
                            : RegistryAccess.registryAccess().getRegistry(RegistryKey.BLOCK).get(key);
                    if (type == null) {
                        LOGGER.warning("Game link: unknown block in " + line);
                        return;
                    }
                    // Unlike a real server, the block changes before the event fires and stays
                    // changed even if a listener cancels the event.
                    if (!standIn.setType(x, y, z, type)) {
                        LOGGER.warning("Game link: block outside the world's height in " + line);
                        return;
                    }
                    server.callEvent(new BlockPlaceEvent(world.getBlockAt(x, y, z)));
                }
                case "break" -> {
                    // The break also lands before its event, and a cancelled BlockBreakEvent does
                    // not restore the block, unlike a real server.
                    if (!standIn.setType(x, y, z, BlockType.AIR)) {
                        LOGGER.warning("Game link: block outside the world's height in " + line);
                        return;
                    }
                    server.callEvent(new BlockBreakEvent(world.getBlockAt(x, y, z)));
                }
                default -> LOGGER.warning("Game link: unknown block action in " + line);
            }
        }

        /** Fires the quit event and drops the player (main thread). */
        private void quit() {
            final StandInPlayer leaving = player;
            if (leaving == null) {
                return;
            }
            player = null;
            server.callEvent(new PlayerQuitEvent(leaving));
            leaving.remove();
            server.removePlayer(leaving);
        }

        private void send(JsonObject line) {
            synchronized (out) {
                try {
                    out.write(GSON.toJson(line));
                    out.write('\n');
                    out.flush();
                } catch (IOException ignored) {
                    // The client is gone; its reader ends the connection.
                }
            }
        }

        private void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
