package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** W5 waypoints, W6 navigation, W7 teleport, W9 settings with conflicts. */
class WebEditJobsTest {

    private static final String SITE = "Sec-Fetch-Site";
    private static final String SAME = "same-origin";

    @Test
    void sharedWaypointsAreEditedByMarkerEditorsOnly() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.command("op WeMarker", "Made WeMarker a server operator");
        try (LinkPlayer op = server.join("WeMarker"); LinkPlayer guest = server.join("WeGuest")) {
            final String cookie = server.webLogin(op);
            final String plain = server.webLogin(guest);
            assertEquals(403, server.get("/api/waypoints/groups", "Cookie", plain).statusCode());
            final String camp = "{\"name\":\"WeCamp\",\"color\":\"#00ff00\",\"group\":\"WeGroup\",\"world\":\"minecraft:overworld\",\"x\":5,\"y\":70,\"z\":-5}";
            assertEquals(403, server.http("PUT", "/api/waypoints", camp, SITE, SAME, "Cookie", plain).statusCode());
            assertEquals(403, server.http("PUT", "/api/waypoints", camp, SITE, "cross-site", "Cookie", cookie).statusCode());
            assertEquals(400, server.http("PUT", "/api/waypoints", camp.replace("#00ff00", "green"), SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(400, server.http("PUT", "/api/waypoints", camp.replace("overworld", "the_end"), SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(204, server.http("PUT", "/api/waypoints", camp, SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(409, server.http("PUT", "/api/waypoints", camp, SITE, SAME, "Cookie", cookie).statusCode());
            assertTrue(server.get("/api/markers/minecraft:overworld").body().contains("\"label\":\"WeCamp\""));
            final HttpResponse<String> groups = server.get("/api/waypoints/groups", "Cookie", cookie);
            assertEquals(200, groups.statusCode());
            assertTrue(groups.body().contains("\"label\":\"WeGroup\""), groups.body());

            assertEquals(403, server.http("DELETE", "/api/waypoints/WeCamp", null, SITE, SAME, "Cookie", plain).statusCode());
            assertEquals(204, server.http("DELETE", "/api/waypoints/WeCamp", null, SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(404, server.http("DELETE", "/api/waypoints/WeCamp", null, SITE, SAME, "Cookie", cookie).statusCode());
            assertFalse(server.get("/api/markers/minecraft:overworld").body().contains("\"label\":\"WeCamp\""));
        }
    }

    @Test
    void personalWaypointsAreSavedHiddenAndImported() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("WeKeeper")) {
            final String cookie = server.webLogin(player);
            final String nook = "{\"name\":\"WeNook\",\"color\":\"#0000ff\",\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":2,\"personal\":true}";
            assertEquals(403, server.http("PUT", "/api/waypoints", nook, SITE, SAME).statusCode());
            assertEquals(204, server.http("PUT", "/api/waypoints", nook, SITE, SAME, "Cookie", cookie).statusCode());
            assertTrue(server.get("/api/markers/minecraft:overworld", "Cookie", cookie).body().contains("\"label\":\"WeNook\""));
            assertFalse(server.get("/api/markers/minecraft:overworld").body().contains("WeNook"));

            final HttpResponse<String> hidden = server.http("PUT", "/api/waypoints/personal/hidden",
                    "{\"names\":[\"WeNook\"],\"hidden\":true}", SITE, SAME, "Cookie", cookie);
            assertEquals("{\"changed\":1}", hidden.body());
            final String list = server.get("/api/waypoints/personal", "Cookie", cookie).body();
            assertTrue(list.contains("\"name\":\"WeNook\"") && list.contains("\"hidden\":true"), list);

            final String upload = "{\"mode\":\"%s\",\"waypoints\":[{\"name\":\"WeShed\",\"world\":\"minecraft:overworld\",\"x\":3,\"y\":64,\"z\":4,\"color\":\"#123456\"},"
                    + "{\"name\":\"WeVoid\",\"world\":\"minecraft:the_end\",\"x\":0,\"y\":64,\"z\":0},null]}";
            assertEquals(400, server.http("POST", "/api/waypoints/personal/import", upload.formatted("merge"), SITE, SAME, "Cookie", cookie).statusCode());
            final JsonObject imported = JsonParser.parseString(server.http("POST", "/api/waypoints/personal/import",
                    upload.formatted("add"), SITE, SAME, "Cookie", cookie).body()).getAsJsonObject();
            assertEquals(1, imported.get("added").getAsInt(), imported.toString());
            assertEquals(2, imported.get("invalid").getAsInt(), imported.toString());
            assertTrue(server.get("/api/waypoints/personal", "Cookie", cookie).body().contains("\"name\":\"WeShed\""));

            assertEquals(204, server.http("DELETE", "/api/waypoints/WeNook?personal=true", null, SITE, SAME, "Cookie", cookie).statusCode());
            assertFalse(server.get("/api/waypoints/personal", "Cookie", cookie).body().contains("WeNook"));
        }
    }

    @Test
    void navigationIsKeptPerPlayer() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("WeNavigator")) {
            final String cookie = server.webLogin(player);
            final String target = "{\"label\":\"Home <b>!\",\"world\":\"minecraft:overworld\",\"x\":10.5,\"z\":-3,\"color\":\"#ABCDEF\"}";
            assertEquals(204, server.get("/api/navigation").statusCode());
            assertEquals(403, server.http("PUT", "/api/navigation", target, SITE, SAME).statusCode());
            assertEquals(403, server.http("PUT", "/api/navigation", target, SITE, "cross-site", "Cookie", cookie).statusCode());
            assertEquals(400, server.http("PUT", "/api/navigation", target.replace("#ABCDEF", "blue"), SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(400, server.http("PUT", "/api/navigation", target.replace("overworld", "the_end"), SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(400, server.http("PUT", "/api/navigation", target.replace("}", ",\"player\":\"someone\"}"), SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(204, server.http("PUT", "/api/navigation", target, SITE, SAME, "Cookie", cookie).statusCode());
            final JsonObject stored = JsonParser.parseString(server.get("/api/navigation", "Cookie", cookie).body()).getAsJsonObject();
            assertEquals("Home b!", stored.get("label").getAsString());
            assertEquals(10.5, stored.get("x").getAsDouble());
            assertEquals("#abcdef", stored.get("color").getAsString().toLowerCase());
            assertEquals(204, server.get("/api/navigation").statusCode());
            assertEquals(204, server.http("DELETE", "/api/navigation", null, SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(204, server.get("/api/navigation", "Cookie", cookie).statusCode());
        }
    }

    @Test
    void teleportMovesThePlayer() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.command("op WePorter", "Made WePorter a server operator");
        final String jump = "{\"world\":\"minecraft:overworld\",\"x\":20,\"z\":-20}";
        final String away;
        try (LinkPlayer op = server.join("WePorter"); LinkPlayer guest = server.join("WeWalker")) {
            final String cookie = server.webLogin(op);
            away = cookie;
            assertEquals(401, server.http("POST", "/api/teleport", jump, SITE, SAME).statusCode());
            assertEquals(403, server.http("POST", "/api/teleport", jump, SITE, "cross-site", "Cookie", cookie).statusCode());
            assertEquals(400, server.http("POST", "/api/teleport", "{\"world\":\"minecraft:overworld\",\"x\":20}", SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(400, server.http("POST", "/api/teleport", jump.replace("overworld", "the_end"), SITE, SAME, "Cookie", cookie).statusCode());
            assertEquals(403, server.http("POST", "/api/teleport", jump, SITE, SAME, "Cookie", server.webLogin(guest)).statusCode());

            assertEquals(204, server.http("POST", "/api/teleport", jump, SITE, SAME, "Cookie", cookie).statusCode());
            final JsonObject teleport = op.await(line -> line.get("type").getAsString().equals("teleport"));
            assertEquals("world", teleport.get("world").getAsString());
            assertEquals(20, (int) Math.floor(teleport.get("x").getAsDouble()));
            assertEquals(-20, (int) Math.floor(teleport.get("z").getAsDouble()));
            op.message("Teleported to");
        }
        // A player who left cannot be moved.
        final long end = System.currentTimeMillis() + 10_000;
        int status;
        while ((status = server.http("POST", "/api/teleport", jump, SITE, SAME, "Cookie", away).statusCode()) != 409) {
            assertFalse(System.currentTimeMillis() > end, "teleporting a player who left gave " + status);
            Thread.sleep(100);
        }
    }

    @Test
    void settingsAreSavedAndConflictsReported() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.command("op WeAdmin", "Made WeAdmin a server operator");
        try (LinkPlayer op = server.join("WeAdmin"); LinkPlayer guest = server.join("WeVisitor")) {
            final String cookie = server.webLogin(op);
            assertEquals(401, server.get("/api/settings").statusCode());
            assertEquals(403, server.get("/api/settings", "Cookie", server.webLogin(guest)).statusCode());
            final HttpResponse<String> view = server.get("/api/settings", "Cookie", cookie);
            assertEquals(200, view.statusCode());
            final long base = JsonParser.parseString(view.body()).getAsJsonObject().get("revision").getAsLong();
            final String change = "{\"base\":%d,\"changes\":{\"setting:web.name\":\"%s\"}}";

            assertEquals(403, server.http("PUT", "/api/settings", change.formatted(base, "WeTown"), SITE, "cross-site", "Cookie", cookie).statusCode());
            assertEquals(400, server.http("PUT", "/api/settings", "{\"changes\":{}}", SITE, SAME, "Cookie", cookie).statusCode());
            final HttpResponse<String> invalid = server.http("PUT", "/api/settings",
                    "{\"base\":" + base + ",\"changes\":{\"setting:web.port\":8200}}", SITE, SAME, "Cookie", cookie);
            assertEquals(400, invalid.statusCode());
            assertEquals("{\"invalid\":\"setting:web.port\"}", invalid.body());

            final HttpResponse<String> saved = server.http("PUT", "/api/settings", change.formatted(base, "WeTown"), SITE, SAME, "Cookie", cookie);
            assertEquals(200, saved.statusCode(), saved.body());
            final JsonObject after = JsonParser.parseString(saved.body()).getAsJsonObject();
            assertEquals("WeTown", after.getAsJsonObject("values").get("setting:web.name").getAsString());
            try {
                assertEquals("WeTown", JsonParser.parseString(server.get("/api/config").body()).getAsJsonObject().get("name").getAsString());
                final HttpResponse<String> stale = server.http("PUT", "/api/settings", change.formatted(base, "WeCity"), SITE, SAME, "Cookie", cookie);
                assertEquals(409, stale.statusCode());
                final JsonObject conflict = JsonParser.parseString(stale.body()).getAsJsonObject();
                assertEquals("setting:web.name", conflict.getAsJsonArray("conflicts").get(0).getAsJsonObject().get("field").getAsString());
                assertEquals("WeTown", conflict.getAsJsonObject("values").get("setting:web.name").getAsString());
            } finally {
                assertEquals(200, server.http("PUT", "/api/settings", change.formatted(after.get("revision").getAsLong(), ""),
                        SITE, SAME, "Cookie", cookie).statusCode());
            }
        }
    }
}
