package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** S13 logout, S14 devices, S15 mod users, S18 join hint, S23 permissions. */
class SessionJobsTest {

    private static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";
    private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36";

    @Test
    void logoutEndsOwnAndOthersSessions() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("Lou")) {
            player.command("taerra logout", "You are not logged in anywhere.");
            final String cookie = server.webLogin(player, "User-Agent", FIREFOX);
            assertEquals(200, account(server, cookie));
            player.command("taerra logout", "Logged out of the web map everywhere.");
            assertEquals(204, account(server, cookie));

            // Another player's sessions need taerra.command.logout.others, which the console has.
            final String again = server.webLogin(player, "User-Agent", FIREFOX);
            player.command("taerra logout Lou", "Incorrect argument");
            assertEquals(200, account(server, again));
            server.command("taerra logout lou", "lou is logged out everywhere.");
            assertEquals(204, account(server, again));
            server.command("taerra logout Nobody", "Nobody is not logged in anywhere.");
        }
    }

    @Test
    void devicesListsSessionsAndLogsOneOut() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("Dee")) {
            player.command("taerra devices", "You are not logged in anywhere.");
            final String linux = server.webLogin(player, "User-Agent", FIREFOX);
            final String windows = server.webLogin(player, "User-Agent", CHROME);
            final String list = player.command("taerra devices", "Your devices");
            assertTrue(list.contains("Firefox on Linux") && list.contains("Chrome on Windows")
                    && list.contains("Log out everywhere"), list);

            final String id = JsonParser.parseString(server.get("/api/account/sessions", "Cookie", windows).body())
                    .getAsJsonArray().asList().stream().map(JsonObject.class::cast)
                    .filter(device -> device.get("current").getAsBoolean()).findFirst().orElseThrow()
                    .get("id").getAsString();
            player.command("taerra devices logout " + id, "Logged out: Chrome on Windows");
            assertEquals(204, account(server, windows));
            assertEquals(200, account(server, linux));
            player.command("taerra devices logout " + id, "That device is not logged in.");
            server.command("taerra devices", "Only players can use this command.");
            player.command("taerra logout", "Logged out");
        }
    }

    @Test
    void modListsPlayersWithTheirVersion() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer modded = server.join("Moda"); LinkPlayer odd = server.join("Modb");
                LinkPlayer plain = server.join("Alf")) {
            modded.send("{\"type\":\"register\",\"channels\":[\"taerra:web\"]}");
            final JsonObject hello = JsonParser.parseString(new String(Base64.getDecoder().decode(modded.await(
                    line -> line.get("type").getAsString().equals("payload")).get("data").getAsString()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(4, hello.get("protocol").getAsInt());
            assertEquals(server.webPort, hello.get("port").getAsInt());
            assertTrue(hello.has("token"));
            modded.send(payload("{\"version\":\"1.4.2+fabric\"}"));
            odd.send("{\"type\":\"register\",\"channels\":[\"taerra:web\"]}");
            odd.await(line -> line.get("type").getAsString().equals("payload"));
            odd.send(payload("{\"version\":\"1.4 beta!\"}"));
            Thread.sleep(300);

            server.console("taerra mod");
            final List<String> lines = new ArrayList<>();
            server.await(line -> lines.add(line) && line.contains("Modb"), 10);
            assertTrue(lines.stream().anyMatch(line -> line.contains("Moda") && line.contains("1.4.2+fabric")), lines.toString());
            assertTrue(lines.getLast().contains("unknown version"), lines.toString());
            // Alf, without the mod, would be listed before them.
            assertTrue(lines.stream().noneMatch(line -> line.contains("Alf")), lines.toString());
            plain.command("taerra mod", "Incorrect argument");
        }
    }

    @Test
    void joinHintOnlyForPlayersWithoutTheMod() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer modded = server.join("Hinta"); LinkPlayer plain = server.join("Hintb")) {
            modded.send("{\"type\":\"register\",\"channels\":[\"taerra:web\"]}");
            final String code = modded.loginCode();
            plain.message("right in the game with the TAERRA mod");
            Thread.sleep(500);
            // A web log-in greets the player in the game: any hint would have come before it.
            redeem(server, code, FIREFOX);
            assertFalse(hintOrGreeting(modded).contains("TAERRA mod"));
            modded.command("taerra logout", "Logged out");
        }
        // Shown once per interval: joining again brings no second hint.
        try (LinkPlayer plain = server.join("Hintb")) {
            final String code = plain.loginCode();
            Thread.sleep(5500);
            redeem(server, code, FIREFOX);
            assertFalse(hintOrGreeting(plain).contains("TAERRA mod"));
            plain.command("taerra logout", "Logged out");
        }
    }

    private static String hintOrGreeting(final LinkPlayer player) throws InterruptedException {
        return player.await(line -> line.get("type").getAsString().equals("message")
                && (line.get("text").getAsString().contains("TAERRA mod")
                        || line.get("text").getAsString().contains("You are logged in"))).get("text").getAsString();
    }

    @Test
    void privateWorldsAndLayersNeedTheirPermission() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.console("op Opal");
        server.await("Made Opal");
        try (LinkPlayer member = server.join("Memo"); LinkPlayer op = server.join("Opal")) {
            // Fixed nodes: operator commands are refused to others.
            member.command("taerra status", "Incorrect argument");
            op.command("taerra status", "Status");

            server.command("taerra config world minecraft:the_nether private",
                    "visible with the permission taerra.web.world.minecraft.the_nether");
            server.command("taerra config layer waypoints private", "visible with the permission taerra.web.layer.waypoints");
            try {
                final String memberCookie = server.webLogin(member, "User-Agent", FIREFOX);
                final String opCookie = server.webLogin(op, "User-Agent", FIREFOX);
                assertFalse(server.get("/api/worlds", "Cookie", memberCookie).body().contains("minecraft:the_nether"));
                assertEquals(404, server.get("/api/markers/minecraft:the_nether", "Cookie", memberCookie).statusCode());
                assertFalse(server.get("/api/markers/minecraft:overworld", "Cookie", memberCookie).body()
                        .contains("\"waypoints\""));
                assertTrue(server.get("/api/worlds", "Cookie", opCookie).body().contains("minecraft:the_nether"));
                assertEquals(200, server.get("/api/markers/minecraft:the_nether", "Cookie", opCookie).statusCode());
                assertTrue(server.get("/api/markers/minecraft:overworld", "Cookie", opCookie).body().contains("\"waypoints\""));
            } finally {
                server.command("taerra config world minecraft:the_nether public", "is public now");
                server.command("taerra config layer waypoints public", "is public now");
                member.command("taerra logout", "Logged out");
                op.command("taerra logout", "Logged out");
            }
        }
    }

    private static String payload(final String json) {
        return "{\"type\":\"payload\",\"channel\":\"taerra:web\",\"data\":\""
                + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    private static int account(final ServerProcess server, final String cookie) {
        return server.get("/api/account", "Cookie", cookie).statusCode();
    }

    /** Logs a browser in with the code, as the map page does; returns the cookie header value. */
    private static String redeem(final ServerProcess server, final String code, final String browser) {
        final HttpResponse<String> response = server.http("POST", "/api/login", code,
                "Sec-Fetch-Site", "same-origin", "User-Agent", browser);
        assertEquals(200, response.statusCode(), response.body());
        return response.headers().allValues("Set-Cookie").stream().filter(value -> value.startsWith("taerra_session="))
                .map(value -> value.substring(0, value.indexOf(';'))).findFirst().orElseThrow();
    }
}
