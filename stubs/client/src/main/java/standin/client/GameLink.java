// Stand-in client: the game link to the stand-in server (/work/shared/LINK.md), a TCP connection of JSON lines.
// Joins, builds the level, player and connection the mod reads, and carries payloads, chat and teleports.
package standin.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

final class GameLink {
    private final Minecraft mc;
    private final String name;
    private final ServerData server;
    private Socket socket;
    private Writer out;
    private ClientPacketListener connection;
    /** The server's name of the player's world (`world`, `world_nether`, ...), sent back with moves. */
    private String world;

    GameLink(Minecraft mc, String name, String address) {
        this.mc = mc;
        this.name = name;
        this.server = new ServerData("Minecraft Server", address);
    }

    /** Connects and sends `join`; the server's lines are handled on the main thread from then on. */
    void connect() throws IOException {
        final String address = server.ip;
        final int colon = address.lastIndexOf(':');
        // A plain socket carries JSON lines here, unlike Minecraft, which speaks its binary packet
        // protocol. An address without a colon gets Minecraft's default port 25565.
        socket = new Socket(colon < 0 ? address : address.substring(0, colon),
                colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1)));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        mc.setCurrentServer(server);
        final JsonObject join = line("join");
        join.addProperty("name", name);
        join.addProperty("locale", "en_us");
        send(join);
        Thread.ofPlatform().name("game-link").daemon().start(this::read);
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String text;
            while ((text = in.readLine()) != null) {
                if (!text.isBlank()) {
                    final JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                    mc.execute(() -> handle(json));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!socket.isClosed()) {
                System.out.println("[link] " + e);
            }
        }
        mc.execute(() -> {
            if (connection != null) {
                System.out.println("[link] the server closed the connection");
                leave();
            }
        });
    }

    private void handle(JsonObject json) {
        switch (string(json, "type")) {
            case "joined" -> joined(json);
            case "register" -> {
                final List<Identifier> channels = new ArrayList<>();
                json.getAsJsonArray("channels").forEach(channel -> channels.add(Identifier.parse(channel.getAsString())));
                ServerboundPlayChannelEvents.register(connection, mc, channels);
            }
            case "payload" -> {
                final String channel = string(json, "channel");
                if (!ClientPlayNetworking.receive(Identifier.parse(channel), Base64.getDecoder().decode(string(json, "data")))) {
                    System.out.println("[link] no receiver for payload on " + channel);
                }
            }
            case "message" -> mc.gui.getChat().addMessage(Component.literal(string(json, "text")));
            case "teleport" -> place(json);
            default -> System.out.println("[link] unknown line " + json);
        }
    }

    /** Sets up the connection, level and player, fires the join events and announces the channels the mod receives on. */
    private void joined(JsonObject json) {
        // Only the configuration INIT event fires, and the client goes straight on to play,
        // whereas Minecraft first runs a configuration phase with the server.
        ClientConfigurationConnectionEvents.INIT.invoker().onConfigurationInit(new ClientConfigurationPacketListenerImpl(server), mc);
        connection = new ClientPacketListener(server, this::payload);
        mc.setConnection(connection);
        final UUID uuid = UUID.fromString(string(json, "uuid"));
        world = string(json, "world");
        mc.level = ClientLevel.of(dimension(world));
        mc.player = new LocalPlayer(uuid, name, mc.level);
        mc.player.teleport(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(),
                json.get("yaw").getAsFloat(), 0);
        connection.addPlayer(new PlayerInfo(uuid, name));
        System.out.println("[link] joined " + server.ip + " in " + world + " as " + name);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, mc);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking.getSender(), mc);
        final JsonArray channels = new JsonArray();
        ClientPlayNetworking.getGlobalReceivers().forEach(id -> channels.add(id.toString()));
        final JsonObject register = line("register");
        register.add("channels", channels);
        send(register);
    }

    /** The server moved the player, maybe into another world. */
    private void place(JsonObject json) {
        if (mc.player == null) {
            return;
        }
        final String to = string(json, "world");
        if (!to.equals(world)) {
            world = to;
            mc.level = ClientLevel.of(dimension(to));
            mc.player.setLevel(mc.level);
        }
        mc.player.teleport(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(),
                json.get("yaw").getAsFloat(), mc.player.getXRot());
    }

    /** A world's dimension: Bukkit's default world names, or the key itself (`minecraft:overworld`). */
    static ResourceKey<Level> dimension(String world) {
        final String id = switch (world) {
            case "world" -> "minecraft:overworld";
            case "world_nether" -> "minecraft:the_nether";
            case "world_the_end" -> "minecraft:the_end";
            default -> world;
        };
        return ResourceKey.create(Level.DIMENSION, Identifier.parse(id));
    }

    private void payload(Identifier channel, byte[] data) {
        final JsonObject payload = line("payload");
        payload.addProperty("channel", channel.toString());
        payload.addProperty("data", Base64.getEncoder().encodeToString(data));
        send(payload);
    }

    /** The local player moved: tells the server. */
    void move(double x, double y, double z, float yaw) {
        final JsonObject move = line("move");
        move.addProperty("world", world);
        move.addProperty("x", x);
        move.addProperty("y", y);
        move.addProperty("z", z);
        move.addProperty("yaw", yaw);
        send(move);
    }

    void command(String command) {
        final JsonObject line = line("command");
        line.addProperty("line", command);
        send(line);
    }

    boolean joined() {
        return connection != null;
    }

    /** Fires the disconnect events, drops the connection, level and player, and says `quit`. */
    void leave() {
        if (connection != null) {
            ServerboundPlayChannelEvents.unregister(connection, mc, List.copyOf(ClientPlayNetworking.getSendable()));
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
            mc.setConnection(null);
            mc.level = null;
            mc.player = null;
            connection = null;
        }
        if (socket != null && !socket.isClosed()) {
            send(line("quit"));
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static JsonObject line(String type) {
        final JsonObject line = new JsonObject();
        line.addProperty("type", type);
        return line;
    }

    private static String string(JsonObject json, String field) {
        final JsonElement value = json.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void send(JsonObject line) {
        synchronized (this) {
            try {
                out.write(line.toString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                System.out.println("[link] cannot send: " + e);
            }
        }
    }
}
