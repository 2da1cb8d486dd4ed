package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** W1 the page and manifest, W2 log-in, W4 sessions, W11 the mod handshake. */
class WebAccountJobsTest {

    private static final String SITE = "Sec-Fetch-Site";

    @TempDir
    Path folder;

    @Test
    void pageAndManifestCarryTheServerName() throws Exception {
        final Path config = this.folder.resolve("plugins/TAERRA/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(this.folder.resolve("server.properties"), "server-port=" + ServerProcess.freePort() + "\n");
        Files.writeString(config, "web:\n  host: 127.0.0.1\n  port: " + ServerProcess.freePort()
                + "\n  name: Ben & Co\nworlds:\n- minecraft:overworld\n");
        try (ServerProcess server = new ServerProcess(this.folder, "")) {
            final HttpResponse<String> page = server.get("/");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<title>Ben &amp; Co</title>"), page.body());
            assertTrue(page.body().contains("<span class=\"server-name\" id=\"server-name\">Ben &amp; Co</span>"));
            final JsonObject manifest = JsonParser.parseString(server.get("/api/manifest.json").body()).getAsJsonObject();
            assertEquals("Ben & Co", manifest.get("name").getAsString());
            assertEquals("Ben & Co", manifest.get("short_name").getAsString());
        }
    }

    @Test
    void loginLinkSignsInOnceAndLogsOut() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("WaLinker")) {
            final String code = player.loginCode();
            assertEquals(403, server.http("POST", "/api/login", code, SITE, "cross-site").statusCode());
            assertEquals(403, server.http("POST", "/api/login", code, "Origin", "http://evil.example").statusCode());
            final HttpResponse<String> login = server.http("POST", "/api/login", code, "Origin", "http://127.0.0.1:" + server.webPort);
            assertEquals(200, login.statusCode());
            player.message("You are logged in on the web map");
            assertEquals(401, server.http("POST", "/api/login", code, SITE, "same-origin").statusCode());
            final String cookie = cookie(login);
            final HttpResponse<String> account = server.get("/api/account", "Cookie", cookie);
            assertEquals(200, account.statusCode());
            assertEquals("WaLinker", JsonParser.parseString(account.body()).getAsJsonObject().get("name").getAsString());

            // A signed-in browser hands a code to another device; a visitor without session gets none.
            assertEquals(403, server.http("POST", "/api/login/link", "", SITE, "same-origin").statusCode());
            final HttpResponse<String> link = server.http("POST", "/api/login/link", "", SITE, "same-origin", "Cookie", cookie);
            assertEquals(200, link.statusCode());
            final String linked = JsonParser.parseString(link.body()).getAsJsonObject().get("code").getAsString();
            final HttpResponse<String> other = server.http("POST", "/api/login", linked, SITE, "same-origin");
            assertEquals(200, other.statusCode());

            assertEquals(204, server.http("POST", "/api/logout", "", SITE, "same-origin", "Cookie", cookie).statusCode());
            assertEquals(204, server.get("/api/account", "Cookie", cookie).statusCode());
            assertEquals(200, server.get("/api/account", "Cookie", cookie(other)).statusCode());
        }
    }

    @Test
    void pairingCodeApprovedInGame() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("WaPairer")) {
            final HttpResponse<String> pair = server.http("POST", "/api/login/pair", "", SITE, "same-origin");
            assertEquals(200, pair.statusCode());
            final JsonObject pairing = JsonParser.parseString(pair.body()).getAsJsonObject();
            final String code = pairing.get("code").getAsString();
            final String claim = pairing.get("claim").getAsString();
            assertEquals(202, server.http("POST", "/api/login/claim", claim, SITE, "same-origin").statusCode());
            player.command("taerra login nope", "Unknown or expired code: nope");
            final String typed = code.substring(0, 3).toLowerCase() + "-" + code.substring(3);
            player.command("taerra login " + typed, "Device with code " + code + " is logged in.");
            final HttpResponse<String> claimed = server.http("POST", "/api/login/claim", claim, SITE, "same-origin");
            assertEquals(200, claimed.statusCode());
            assertEquals("WaPairer", JsonParser.parseString(server.get("/api/account", "Cookie", cookie(claimed)).body())
                    .getAsJsonObject().get("name").getAsString());
            assertEquals(410, server.http("POST", "/api/login/claim", claim, SITE, "same-origin").statusCode());
        }
    }

    @Test
    void devicesAreListedAndLoggedOut() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        try (LinkPlayer player = server.join("WaDevices")) {
            final String first = server.webLogin(player);
            final String second = server.webLogin(player);
            assertEquals(401, server.get("/api/account/sessions").statusCode());
            final JsonArray devices = JsonParser.parseString(server.get("/api/account/sessions", "Cookie", first).body()).getAsJsonArray();
            assertEquals(2, devices.size(), devices.toString());
            String current = null;
            String other = null;
            for (final JsonElement device : devices) {
                final JsonObject entry = device.getAsJsonObject();
                if (entry.get("current").getAsBoolean()) {
                    current = entry.get("id").getAsString();
                } else {
                    other = entry.get("id").getAsString();
                }
            }
            assertTrue(current != null && other != null, devices.toString());
            assertEquals(403, server.http("DELETE", "/api/account/sessions/" + other, null, SITE, "cross-site", "Cookie", first).statusCode());
            assertEquals(401, server.http("DELETE", "/api/account/sessions/" + other, null, SITE, "same-origin").statusCode());
            assertEquals(204, server.http("DELETE", "/api/account/sessions/" + other, null, SITE, "same-origin", "Cookie", first).statusCode());
            assertEquals(204, server.get("/api/account", "Cookie", second).statusCode());
            assertEquals(404, server.http("DELETE", "/api/account/sessions/" + other, null, SITE, "same-origin", "Cookie", first).statusCode());
            final HttpResponse<String> own = server.http("DELETE", "/api/account/sessions/" + current, null, SITE, "same-origin", "Cookie", first);
            assertEquals(204, own.statusCode());
            assertTrue(own.headers().firstValue("Set-Cookie").orElse("").startsWith("taerra_session=;"), own.headers().toString());
            assertEquals(204, server.get("/api/account", "Cookie", first).statusCode());
        }
    }

    @Test
    void modHandshakeSendsHelloAndTakesTheVersion() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        final String token;
        try (LinkPlayer player = server.join("WaModder")) {
            player.send("{\"type\":\"register\",\"channels\":[\"taerra:web\"]}");
            final JsonObject payload = player.await(line -> line.get("type").getAsString().equals("payload")
                    && line.get("channel").getAsString().equals("taerra:web"));
            final JsonObject hello = JsonParser.parseString(new String(Base64.getDecoder().decode(payload.get("data").getAsString()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(4, hello.get("protocol").getAsInt());
            assertEquals(server.webPort, hello.get("port").getAsInt());
            assertEquals("", hello.get("url").getAsString());
            token = hello.get("token").getAsString();
            final JsonObject account = JsonParser.parseString(server.get("/api/account", "Cookie", "taerra_session=" + token).body()).getAsJsonObject();
            assertEquals("WaModder", account.get("name").getAsString());
            assertTrue(account.get("mod").getAsBoolean());
            // A session opened in game may not hand out link codes.
            assertEquals(403, server.http("POST", "/api/login/link", "", SITE, "same-origin", "Cookie", "taerra_session=" + token).statusCode());

            final String version = Base64.getEncoder().encodeToString("{\"version\":\"1.4.2+fabric\"}".getBytes(StandardCharsets.UTF_8));
            player.send("{\"type\":\"payload\",\"channel\":\"taerra:web\",\"data\":\"" + version + "\"}");
            // The payload travels apart from the console, so ask until it has arrived.
            final long end = System.currentTimeMillis() + 10_000;
            while (true) {
                server.console("taerra mod");
                if (server.await(line -> line.contains("WaModder"), 10).contains("1.4.2+fabric")) {
                    break;
                }
                assertFalse(System.currentTimeMillis() > end, "the announced version never showed in /taerra mod");
                Thread.sleep(100);
            }
        }
        // The game session ends with the player.
        final long end = System.currentTimeMillis() + 10_000;
        while (server.get("/api/account", "Cookie", "taerra_session=" + token).statusCode() != 204) {
            assertFalse(System.currentTimeMillis() > end, "the hello token outlived the player");
            Thread.sleep(100);
        }
    }

    private static String cookie(final HttpResponse<String> response) {
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";", 2)[0];
    }
}
