package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** W3 map data, W8 chunk areas and full renders from the web, W10 the map socket. */
class WebMapJobsTest {

    private static final String SITE = "Sec-Fetch-Site";
    private static final String AREA = "{\"action\":\"%s\",\"world\":\"%s\",\"chunks\":%s}";

    @Test
    void mapDataIsServedAfterARender() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        awaitIdle(server);
        server.console("taerra render full minecraft:overworld");
        server.await("Queued ");
        awaitIdle(server);

        final JsonObject config = json(server.get("/api/config")).getAsJsonObject();
        assertEquals(4, config.get("maxZoom").getAsInt());
        assertTrue(config.get("tileSize").getAsInt() > 0 && config.getAsJsonObject("isometric").get("tileSize").getAsInt() > 0);
        final JsonArray worlds = json(server.get("/api/worlds")).getAsJsonArray();
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether"), names(worlds));
        assertTrue(worlds.get(0).getAsJsonObject().has("bounds"), worlds.toString());
        assertTrue(json(server.get("/api/sky")).getAsJsonObject().getAsJsonObject("minecraft:overworld").has("phase"));
        assertEquals("TAERRA", json(server.get("/api/manifest.json")).getAsJsonObject().get("name").getAsString());

        final String[] flat = tile(server, "tiles", 3);
        final HttpResponse<String> tile = server.get("/api/tiles/minecraft:overworld/4/" + flat[1] + "/" + flat[2] + ".png");
        assertEquals(200, tile.statusCode());
        assertEquals("image/png", tile.headers().firstValue("Content-Type").orElse(""));
        assertEquals(304, server.get("/api/tiles/minecraft:overworld/4/" + flat[1] + "/" + flat[2] + ".png",
                "If-None-Match", tile.headers().firstValue("ETag").orElseThrow()).statusCode());
        final HttpResponse<String> pick = server.get("/api/tiles/minecraft:overworld/" + flat[1] + "/" + flat[2] + ".pick");
        assertEquals(200, pick.statusCode());
        assertEquals("application/octet-stream", pick.headers().firstValue("Content-Type").orElse(""));
        final String[] iso = tile(server, "tiles-iso", 4);
        final String isoPath = "/api/iso/minecraft:overworld/" + iso[0] + "/4/" + iso[2] + "/" + iso[3];
        assertEquals(200, server.get(isoPath + ".png").statusCode());
        assertEquals(200, server.get(isoPath.replace("/4/", "/") + ".pick").statusCode());

        final JsonArray layers = json(server.get("/api/markers/minecraft:overworld")).getAsJsonArray();
        assertTrue(layers.toString().contains("\"label\":\"Spawn\""), layers.toString());
    }

    @Test
    void mapDataRefusesBadAndHiddenRequests() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        assertEquals(400, server.get("/api/tiles/minecraft:overworld/5/0/0.png").statusCode());
        assertEquals(400, server.get("/api/tiles/minecraft:overworld/4/a/0.png").statusCode());
        assertEquals(404, server.get("/api/tiles/minecraft:the_end/4/0/0.png").statusCode());
        assertEquals(404, server.get("/api/iso/minecraft:overworld/4/4/0/0.png").statusCode());
        final HttpResponse<String> missing = server.get("/api/tiles/minecraft:overworld/4/99/99.png");
        assertEquals(404, missing.statusCode());
        assertEquals("no-store", missing.headers().firstValue("Cache-Control").orElse(""));
        assertEquals(404, server.get("/api/markers/minecraft:the_end").statusCode());
        assertEquals(400, server.get("/api/avatars/nope.png").statusCode());
        assertEquals(404, server.get("/api/avatars/" + UUID.randomUUID() + ".png").statusCode());

        // A private world is hidden until a player with its permission logs in.
        server.command("op WmInsider", "Made WmInsider a server operator");
        try (LinkPlayer insider = server.join("WmInsider")) {
            final String cookie = server.webLogin(insider);
            server.command("taerra config world minecraft:the_nether private", "is private now");
            try {
                assertEquals(List.of("minecraft:overworld"), names(json(server.get("/api/worlds")).getAsJsonArray()));
                assertEquals(404, server.get("/api/markers/minecraft:the_nether").statusCode());
                assertEquals(404, server.get("/api/tiles/minecraft:the_nether/4/0/0.png").statusCode());
                // The session's grants follow the new world permission within a second.
                poll(() -> names(json(server.get("/api/worlds", "Cookie", cookie)).getAsJsonArray()),
                        names -> names.equals(List.of("minecraft:overworld", "minecraft:the_nether")));
                assertEquals(200, server.get("/api/markers/minecraft:the_nether", "Cookie", cookie).statusCode());
            } finally {
                server.command("taerra config world minecraft:the_nether public", "is public now");
            }
        }
    }

    @Test
    void areaAndFullRendersFromTheWeb() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.command("op WmRenderer", "Made WmRenderer a server operator");
        try (LinkPlayer op = server.join("WmRenderer"); LinkPlayer viewer = server.join("WmLooker")) {
            final String cookie = server.webLogin(op);
            final String plain = server.webLogin(viewer);
            final String one = AREA.formatted("render", "minecraft:overworld", "[[0,0],[0,0]]");
            assertEquals(403, server.http("POST", "/api/area", one, SITE, "cross-site", "Cookie", cookie).statusCode());
            assertEquals(403, server.http("POST", "/api/area", one, SITE, "same-origin", "Cookie", plain).statusCode());
            assertEquals(403, server.http("POST", "/api/area", AREA.formatted("hide", "minecraft:overworld", "[[0,0]]"),
                    SITE, "same-origin", "Cookie", plain).statusCode());
            assertEquals(400, server.http("POST", "/api/area", AREA.formatted("burn", "minecraft:overworld", "[[0,0]]"),
                    SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(400, server.http("POST", "/api/area", AREA.formatted("render", "minecraft:overworld", "[[0]]"),
                    SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(400, server.http("POST", "/api/area", AREA.formatted("render", "minecraft:the_end", "[[0,0]]"),
                    SITE, "same-origin", "Cookie", cookie).statusCode());

            awaitIdle(server);
            assertEquals(202, server.http("POST", "/api/area", one, SITE, "same-origin", "Cookie", cookie).statusCode());
            op.message("Scanning minecraft:overworld: 1 chunks");
            awaitIdle(server);
            final String hidden = "\"label\":\"Hidden area\"";
            assertEquals(202, server.http("POST", "/api/area", AREA.formatted("hide", "minecraft:overworld", "[[1,1],[1,0]]"),
                    SITE, "same-origin", "Cookie", cookie).statusCode());
            poll(() -> server.get("/api/markers/minecraft:overworld").body(), body -> body.contains(hidden));
            awaitIdle(server);
            // The hidden chunk (1, 1), blocks 16 to 31 of the zoom 0 tile (0, 0), draws in shaded yellow and black stripes.
            final BufferedImage tile = ImageIO.read(
                    server.folder.resolve("plugins/TAERRA/tiles/minecraft_overworld/0/0/0.png").toFile());
            final Set<String> stripes = new HashSet<>();
            for (int x = 16; x < 32; x++) {
                for (int z = 16; z < 32; z++) {
                    final int rgb = tile.getRGB(x, z);
                    final int red = rgb >> 16 & 0xFF;
                    stripes.add((rgb & 0xFF) >= 0x20 ? "other" : red >= 0x60 ? "yellow" : red < 0x20 ? "black" : "other");
                }
            }
            assertEquals(Set.of("yellow", "black"), stripes);
            assertEquals(202, server.http("POST", "/api/area", AREA.formatted("reveal", "minecraft:overworld", "[[1,1],[1,0]]"),
                    SITE, "same-origin", "Cookie", cookie).statusCode());
            poll(() -> server.get("/api/markers/minecraft:overworld").body(), body -> !body.contains(hidden));
            awaitIdle(server);

            final String full = "{\"action\":\"full\",\"world\":\"minecraft:overworld\"}";
            final String cancel = "{\"action\":\"cancel\",\"world\":\"minecraft:overworld\"}";
            assertEquals(403, server.http("POST", "/api/render", full, SITE, "same-origin", "Cookie", plain).statusCode());
            assertEquals(400, server.http("POST", "/api/render", "{\"action\":\"full\",\"world\":\"minecraft:the_end\"}",
                    SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(409, server.http("POST", "/api/render", cancel, SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(202, server.http("POST", "/api/render", full, SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(409, server.http("POST", "/api/render", full, SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(204, server.http("POST", "/api/render", cancel, SITE, "same-origin", "Cookie", cookie).statusCode());
            op.message("Render canceled");
        }
    }

    @Test
    void socketAnswersAndPushes() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.command("op WmSocket", "Made WmSocket a server operator");
        try (LinkPlayer op = server.join("WmSocket");
             Socket world = new Socket(server);
             Socket end = new Socket(server)) {
            world.send("{\"type\":\"ping\"}");
            world.await(message -> message.get("type").getAsString().equals("pong"));
            world.send("{\"type\":\"subscribe\",\"world\":\"minecraft:overworld\"}");
            end.send("{\"type\":\"subscribe\",\"world\":\"minecraft:the_end\"}");
            try (Socket editor = new Socket(server, "Cookie", server.webLogin(op), "Origin", "http://127.0.0.1:" + server.webPort)) {
                editor.send("{\"type\":\"settings\",\"open\":true}");
                editor.await(message -> message.get("type").getAsString().equals("settings_editors")
                        && message.toString().contains("\"name\":\"WmSocket\""));
            }
            world.send("{\"type\":\"ping\"}");
            world.await(message -> message.get("type").getAsString().equals("pong"));

            // The world border layer is synced every second; an unchanged border pushes no markers again.
            server.command("worldborder set 200", "200.0 blocks wide");
            try {
                final Predicate<JsonObject> markers = message -> message.get("type").getAsString().equals("markers");
                world.await(markers);
                Thread.sleep(2000);
                final long settled = world.received().stream().filter(markers).count();
                Thread.sleep(2500);
                assertEquals(settled, world.received().stream().filter(markers).count(), world.received().toString());
            } finally {
                server.command("worldborder set 1e9", "blocks wide");
            }
            op.command("taerra waypoint add \"#ff0000\" WmSockPoint", "Waypoint WmSockPoint added");
            try {
                world.await(message -> message.toString().equals("{\"type\":\"markers\",\"world\":\"minecraft:overworld\"}"));
                end.send("{\"type\":\"ping\"}");
                end.await(message -> message.get("type").getAsString().equals("pong"));
                assertFalse(end.received().stream().anyMatch(message -> message.get("type").getAsString().equals("markers")),
                        end.received().toString());
            } finally {
                op.command("taerra waypoint remove WmSockPoint", "Waypoint WmSockPoint removed");
            }
        }
    }

    /** A map socket as the page opens it; collects the JSON messages it receives. */
    private static final class Socket implements WebSocket.Listener, AutoCloseable {

        private final List<JsonObject> messages = new ArrayList<>();
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;

        Socket(final ServerProcess server, final String... headers) {
            final WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
            for (int i = 0; i < headers.length; i += 2) {
                builder.header(headers[i], headers[i + 1]);
            }
            this.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + server.webPort + "/ws"), this).join();
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
            this.partial.append(data);
            if (last) {
                synchronized (this.messages) {
                    this.messages.add(JsonParser.parseString(this.partial.toString()).getAsJsonObject());
                    this.messages.notifyAll();
                }
                this.partial.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        void send(final String json) {
            this.socket.sendText(json, true).join();
        }

        List<JsonObject> received() {
            synchronized (this.messages) {
                return List.copyOf(this.messages);
            }
        }

        JsonObject await(final Predicate<JsonObject> match) throws InterruptedException {
            final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            synchronized (this.messages) {
                while (true) {
                    for (final JsonObject message : this.messages) {
                        if (match.test(message)) {
                            this.messages.remove(message);
                            return message;
                        }
                    }
                    final long left = end - System.nanoTime();
                    if (left <= 0) {
                        throw new AssertionError("No such socket message; received: " + this.messages);
                    }
                    this.messages.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                }
            }
        }

        @Override
        public void close() {
            this.socket.abort();
        }
    }

    /** Waits until `/taerra status` reports the renderer idle. */
    private static void awaitIdle(final ServerProcess server) throws Exception {
        poll(() -> {
            try {
                server.console("taerra status");
                return server.await(line -> line.contains("Renderer"), 10);
            } catch (IOException | InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }, line -> line.contains("idle"));
    }

    private static <T> T poll(final Supplier<T> value, final Predicate<T> done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (true) {
            final T current = value.get();
            if (done.test(current)) {
                return current;
            }
            assertFalse(System.currentTimeMillis() > end, "still " + current);
            Thread.sleep(200);
        }
    }

    /** The path segments of a zoom-0 overworld tile file under the view's folder, e.g. {rotation, zoom, x, y}. */
    private static String[] tile(final ServerProcess server, final String view, final int segments) throws IOException {
        final Path world = server.folder.resolve("plugins/TAERRA/" + view + "/minecraft_overworld");
        try (Stream<Path> files = Files.walk(world)) {
            return files.map(file -> world.relativize(file).toString().replaceFirst("\\.png$", ""))
                    .filter(file -> Files.exists(world.resolve(file + ".png")))
                    .map(file -> file.split("/"))
                    .filter(parts -> parts.length == segments && parts[segments - 3].equals("0"))
                    .findFirst().orElseThrow();
        }
    }

    private static List<String> names(final JsonArray worlds) {
        final List<String> names = new ArrayList<>();
        for (final JsonElement world : worlds) {
            names.add(world.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private static JsonElement json(final HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }
}
