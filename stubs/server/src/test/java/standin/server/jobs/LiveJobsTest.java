package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S16 live re-render, S19 player positions and their hiding rules, S22 Chunky pregeneration. */
class LiveJobsTest {

    private static ServerProcess server;

    /** Changes render at once; chunk 2,2 of the overworld is hidden; Chunky is on the server. */
    @BeforeAll
    static void start() throws Exception {
        final Path folder = Files.createTempDirectory("taerra-live");
        Files.createDirectories(folder.resolve("plugins/Chunky"));
        Files.createDirectories(folder.resolve("plugins/TAERRA"));
        Files.writeString(folder.resolve("plugins/TAERRA/limits.yml"),
                "hidden:\n- world: minecraft:overworld\n  chunks: ['2,2']\n");
        server = new ServerProcess(folder, "rendering:\n  update-interval: 0\n"
                + "worlds:\n- minecraft:overworld\n- minecraft:the_nether\n");
        server.await("Enabled in");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void placedBlockIsRenderedAndAnnounced() throws Exception {
        try (Socket socket = new Socket(server, null); LinkPlayer player = server.join("Mason")) {
            socket.send("{\"type\":\"subscribe\",\"world\":\"minecraft:overworld\"}");
            Thread.sleep(200);
            player.send("{\"type\":\"block\",\"action\":\"place\",\"world\":\"world\",\"x\":3,\"y\":120,\"z\":3,\"block\":\"minecraft:stone\"}");
            // The top-down tile at ground zoom (Leaflet zoom 4) holding block 3, 3 is announced once drawn, and served.
            final JsonObject update = socket.await(message -> message.get("type").getAsString().equals("tile_updated")
                    && message.has("tiles")
                    && message.getAsJsonArray("tiles").contains(JsonParser.parseString("[4,0,0,\"top_down\",0]")), 30);
            assertEquals("minecraft:overworld", update.get("world").getAsString());
            assertEquals(200, server.get("/api/tiles/minecraft:overworld/4/0/0.png").statusCode());
        }
    }

    @Test
    void playerPositionsHideWhoMustNotBeSeen() throws Exception {
        try (Socket socket = new Socket(server, null); LinkPlayer walker = server.join("Walker")) {
            walker.send("{\"type\":\"move\",\"world\":\"world\",\"x\":5.5,\"y\":70,\"z\":-6.5,\"yaw\":90}");
            // The first broadcast may still show the player at the spawn; the one after the move has floored coordinates.
            socket.await(message -> message.get("type").getAsString().equals("players")
                    && message.getAsJsonArray("data").asList().stream().map(JsonObject.class::cast)
                    .anyMatch(entry -> entry.get("name").getAsString().equals("Walker")
                            && entry.get("x").getAsInt() == 5 && entry.get("z").getAsInt() == -7), 10);
            assertTrue(server.get("/api/players").body().contains("\"Walker\""));

            walker.send("{\"type\":\"gamemode\",\"mode\":\"spectator\"}");
            awaitPlayers(body -> !body.contains("\"Walker\""));
            walker.send("{\"type\":\"gamemode\",\"mode\":\"survival\"}");
            awaitPlayers(body -> body.contains("\"Walker\""));
            // Invisible, vanished and taerra.hide players are left out; each shows again once it ends.
            for (final String[] rule : new String[][]{{"effect give Walker minecraft:invisibility", "effect clear Walker"},
                    {"vanish Walker", "vanish Walker"}, {"permission Walker taerra.hide true", "permission Walker taerra.hide false"}}) {
                server.console(rule[0]);
                awaitPlayers(body -> !body.contains("\"Walker\""));
                server.console(rule[1]);
                awaitPlayers(body -> body.contains("\"Walker\""));
            }
            // A player who disallows server listings is shown without a name.
            server.console("listing Walker false");
            awaitPlayers(body -> !body.contains("\"Walker\"") && body.contains("\"anonymous\":true"));
            server.console("listing Walker true");
            awaitPlayers(body -> body.contains("\"Walker\""));
            walker.send("{\"type\":\"move\",\"world\":\"world\",\"x\":40,\"y\":70,\"z\":40}");
            awaitPlayers(body -> !body.contains("\"Walker\""));

            // An operator's web session sees the hidden player, flagged as hidden.
            server.console("op Warden");
            server.await("Made Warden");
            try (LinkPlayer warden = server.join("Warden")) {
                warden.send("{\"type\":\"move\",\"world\":\"world\",\"x\":-20,\"y\":70,\"z\":-20}");
                final String cookie = server.webLogin(warden);
                final String seen = server.get("/api/players", "Cookie", cookie).body();
                final JsonObject hidden = JsonParser.parseString(seen).getAsJsonArray().asList().stream()
                        .map(JsonObject.class::cast).filter(entry -> entry.get("name").getAsString().equals("Walker"))
                        .findFirst().orElseThrow();
                assertTrue(hidden.get("hidden").getAsBoolean());
            }
        }
    }

    @Test
    void chunkyGenerationIsNotRenderedLiveButSuggested() throws Exception {
        try (Socket socket = new Socket(server, null)) {
            socket.send("{\"type\":\"subscribe\",\"world\":\"minecraft:the_nether\"}");
            server.command("chunky start minecraft:the_nether", "Task started");
            server.await(line -> line.contains("Task finished"), 30);
            final String suggestion = server.await(line -> line.contains("Chunky generated"), 10);
            assertTrue(suggestion.contains("20 chunks") && suggestion.contains("/taerra render full minecraft:the_nether"),
                    suggestion);
            Thread.sleep(1000);
            assertFalse(socket.received(message -> message.get("type").getAsString().equals("tile_updated")));
        }
    }

    private static void awaitPlayers(final Predicate<String> match) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String body = "";
        while (System.nanoTime() < end) {
            body = server.get("/api/players").body();
            if (match.test(body)) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Players never matched: " + body);
    }

    /** A map page's socket on /ws: the messages it received. */
    private static final class Socket implements AutoCloseable, WebSocket.Listener {

        private final WebSocket socket;
        private final List<JsonObject> received = new ArrayList<>();
        private final StringBuilder partial = new StringBuilder();

        Socket(final ServerProcess server, final String cookie) {
            final WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
            if (cookie != null) {
                builder.header("Cookie", cookie).header("Origin", "http://127.0.0.1:" + server.webPort);
            }
            this.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + server.webPort + "/ws"), this).join();
        }

        void send(final String json) {
            this.socket.sendText(json, true).join();
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
            this.partial.append(data);
            if (last) {
                synchronized (this.received) {
                    this.received.add(JsonParser.parseString(this.partial.toString()).getAsJsonObject());
                    this.received.notifyAll();
                }
                this.partial.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        boolean received(final Predicate<JsonObject> match) {
            synchronized (this.received) {
                return this.received.stream().anyMatch(match);
            }
        }

        JsonObject await(final Predicate<JsonObject> match, final int seconds) throws InterruptedException {
            final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            synchronized (this.received) {
                while (true) {
                    final JsonObject found = this.received.stream().filter(match).findFirst().orElse(null);
                    if (found != null) {
                        return found;
                    }
                    final long left = end - System.nanoTime();
                    if (left <= 0) {
                        throw new AssertionError("No such socket message; received: " + this.received);
                    }
                    this.received.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                }
            }
        }

        @Override
        public void close() {
            this.socket.abort();
        }
    }
}
