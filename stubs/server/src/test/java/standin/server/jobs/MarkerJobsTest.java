package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S20 marker layers, S21 personal waypoints and the death waypoint. */
class MarkerJobsTest {

    private static final Path EXAMPLE = Path.of(System.getProperty("taerra.example.jar",
            "../../examples/marker-example/target/marker-example-1.0.0.jar"));

    private static ServerProcess server;

    /**
     * WorldGuard with a region, ChunkyBorder with a circle around the nether, one hidden chunk, all layers on; the
     * example plugin beside TAERRA.
     */
    @BeforeAll
    static void start() throws Exception {
        final Path folder = Files.createTempDirectory("taerra-markers");
        Files.createDirectories(folder.resolve("plugins/WorldGuard"));
        Files.writeString(folder.resolve("plugins/WorldGuard/regions.yml"),
                "world:\n  plaza:\n    min: [-10, 60, -10]\n    max: [9, 90, 9]\n    owners: [Alice]\n");
        Files.createDirectories(folder.resolve("plugins/ChunkyBorder"));
        Files.writeString(folder.resolve("plugins/ChunkyBorder/borders.yml"),
                "world_nether:\n  shape: circle\n  radius: 100\n");
        Files.createDirectories(folder.resolve("plugins/TAERRA"));
        Files.writeString(folder.resolve("plugins/TAERRA/limits.yml"),
                "hidden:\n- world: minecraft:overworld\n  chunks: ['1,1']\n");
        server = new ServerProcess(folder, "worlds:\n- minecraft:overworld\n- minecraft:the_nether\n"
                + "markers:\n  worldguard:\n    enabled: true\n  loaded-chunks:\n    enabled: true\n", EXAMPLE);
        server.await("Enabled in");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void layersShowSpawnHiddenAreasBordersChunksAndRegions() throws Exception {
        final JsonArray overworld = markers("minecraft:overworld", null, layers -> layer(layers, "worldguard") != null
                && layer(layers, "chunks") != null && layer(layers, "hidden") != null);
        assertNotNull(marker(overworld, "waypoints", "spawn:minecraft:overworld"));
        final JsonObject hidden = marker(overworld, "hidden", "minecraft:overworld/0");
        assertTrue(hidden.get("points").toString().contains("[16.0,16.0]")
                && hidden.get("points").toString().contains("[32.0,32.0]"), hidden.toString());
        assertFalse(layer(overworld, "chunks").getAsJsonArray("markers").isEmpty());
        final JsonObject plaza = marker(overworld, "worldguard", "minecraft:overworld/plaza");
        assertEquals(JsonParser.parseString("[[-10.0,-10.0],[10.0,-10.0],[10.0,10.0],[-10.0,10.0]]"), plaza.get("points"));
        assertEquals(60.0, plaza.get("minY").getAsDouble());
        assertEquals(91.0, plaza.get("maxY").getAsDouble());
        assertTrue(plaza.get("details").toString().contains("Alice"), plaza.toString());
        // The game's own border shows once it is smaller than its maximum size.
        assertEquals(null, layer(overworld, "worldborder"));
        server.command("worldborder set 60", "60.0 blocks wide");
        final JsonObject vanilla = marker(markers("minecraft:overworld", null, layers -> layer(layers, "worldborder") != null),
                "worldborder", "minecraft:overworld/vanilla");
        assertTrue(vanilla.toString().contains("-30.0") && vanilla.toString().contains("30.0"), vanilla.toString());

        final JsonArray nether = markers("minecraft:the_nether", null, layers -> layer(layers, "worldborder") != null);
        final JsonObject border = marker(nether, "worldborder", "minecraft:the_nether/chunky");
        assertEquals(32, border.getAsJsonArray("points").size());
        assertEquals(JsonParser.parseString("[100.0,0.0]"), border.getAsJsonArray("points").get(0));
    }

    /** Another plugin's layer through TaerraApi: the example's point at the spawn and area around it. */
    @Test
    void anotherPluginsLayerShows() throws Exception {
        final JsonArray overworld = markers("minecraft:overworld", null,
                layers -> layer(layers, "MarkerExample:places") != null);
        assertEquals("Example places", layer(overworld, "MarkerExample:places").get("label").getAsString());
        assertEquals("point", marker(overworld, "MarkerExample:places", "spawn").get("type").getAsString());
        final JsonObject plaza = marker(overworld, "MarkerExample:places", "plaza");
        assertEquals(JsonParser.parseString("[[-16.0,-16.0],[16.0,-16.0],[16.0,16.0],[-16.0,16.0]]"), plaza.get("points"));
    }

    @Test
    void personalWaypointsAndTheDeathWaypointBelongToTheirPlayer() throws Exception {
        try (LinkPlayer player = server.join("Diego"); LinkPlayer other = server.join("Olga")) {
            final String cookie = server.webLogin(player);
            final String otherCookie = server.webLogin(other);
            final HttpResponse<String> saved = server.http("PUT", "/api/waypoints",
                    "{\"name\":\"Home\",\"color\":\"#00ff00\",\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":2,"
                            + "\"personal\":true}",
                    "Cookie", cookie, "Sec-Fetch-Site", "same-origin", "Content-Type", "application/json");
            assertEquals(204, saved.statusCode(), saved.body());

            player.send("{\"type\":\"move\",\"world\":\"world\",\"x\":12.3,\"y\":70,\"z\":-5.7}");
            player.send("{\"type\":\"death\"}");
            markers("minecraft:overworld", cookie,
                    found -> String.valueOf(marker(found, "personal", "personal:last death")).contains("[12.5,70.0,-5.5]"));
            // A second death moves the death waypoint instead of adding one.
            player.send("{\"type\":\"move\",\"world\":\"world\",\"x\":-3.2,\"y\":71,\"z\":4.9}");
            player.send("{\"type\":\"death\"}");
            final JsonArray layers = markers("minecraft:overworld", cookie,
                    found -> String.valueOf(marker(found, "personal", "personal:last death")).contains("[-3.5,71.0,4.5]"));
            final JsonArray personal = layer(layers, "personal").getAsJsonArray("markers");
            assertEquals(2, personal.size(), personal.toString());
            assertNotNull(marker(layers, "personal", "personal:home"));
            assertEquals("Last death", marker(layers, "personal", "personal:last death").get("label").getAsString());

            final String uuid = player.joined.get("uuid").getAsString();
            assertTrue(Files.readString(server.folder.resolve("plugins/TAERRA/personal-waypoints/" + uuid + ".yml"))
                    .contains("Home"));
            assertEquals(null, layer(markers("minecraft:overworld", otherCookie, found -> true), "personal"));
            assertEquals(null, layer(markers("minecraft:overworld", null, found -> true), "personal"));
        }
    }

    /** The world's marker layers as the viewer gets them, once they match. */
    private static JsonArray markers(final String world, final String cookie, final Predicate<JsonArray> match)
            throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        JsonArray layers;
        do {
            final HttpResponse<String> response = cookie == null ? server.get("/api/markers/" + world)
                    : server.get("/api/markers/" + world, "Cookie", cookie);
            assertEquals(200, response.statusCode(), response.body());
            layers = JsonParser.parseString(response.body()).getAsJsonArray();
            if (match.test(layers)) {
                return layers;
            }
            Thread.sleep(250);
        } while (System.nanoTime() < end);
        throw new AssertionError("Markers never matched: " + layers);
    }

    private static JsonObject layer(final JsonArray layers, final String id) {
        for (final JsonElement layer : layers) {
            if (layer.getAsJsonObject().get("id").getAsString().equals(id)) {
                return layer.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject marker(final JsonArray layers, final String layerId, final String id) {
        final JsonObject layer = layer(layers, layerId);
        if (layer == null) {
            return null;
        }
        for (final JsonElement marker : layer.getAsJsonArray("markers")) {
            if (marker.getAsJsonObject().get("id").getAsString().equals(id)) {
                return marker.getAsJsonObject();
            }
        }
        return null;
    }
}
