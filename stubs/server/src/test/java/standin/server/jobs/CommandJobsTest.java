package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** S2 help, S3 status, S9 waypoints, S10 config, S11 Dynmap import, S12 login link and pairing. */
class CommandJobsTest {

    @Test
    void helpListsOnlyTheSubCommandsTheSenderMayUse() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        server.console("taerra");
        assertTrue(server.await(line -> line.startsWith("TAERRA ◦ "), 30).matches("TAERRA ◦ \\S+"));
        for (String name : new String[] {"status", "render", "limit", "waypoint", "config", "import", "login", "logout",
                "devices", "mod"}) {
            server.await("  /taerra " + name + " ◦ ");
        }
        try (LinkPlayer visitor = server.join("HelpVisitor")) {
            final String help = visitor.command("taerra", "TAERRA ◦ ");
            assertEquals(4, help.lines().count(), help);
            assertTrue(help.contains("/taerra login ◦ Log in to the web map"), help);
            assertTrue(help.contains("/taerra devices"), help);
            assertFalse(help.contains("/taerra render") || help.contains("/taerra status"), help);
        }
    }

    @Test
    void statusShowsTheRendererTilesAndTheRunningRender() throws Exception {
        final ServerProcess server = idle();
        server.console("status");
        server.await("TAERRA ◦ Status");
        server.await(line -> line.matches("  Renderer  ● (idle|working).*"), 10);
        server.await(line -> line.matches("  Tiles  \\d+ top-down ◦ \\d+ isometric"), 10);
        server.await("  Last render  ");
        // while a render runs, its mode, world and phase replace the last render
        server.console("taerra render full world_nether");
        server.console("taerra status");
        server.await(line -> line.matches("  Render  Full render ◦ minecraft:the_nether ◦ (scanning|rendering)"), 10);
        RenderJobsTest.awaitLastRender(server, "Full render ◦ minecraft:the_nether", "completed");
        try (LinkPlayer visitor = server.join("StatusVisitor")) {
            assertFalse(visitor.command("taerra status", "<--[HERE]").contains("Renderer"));
        }
    }

    @Test
    void playerAddsAndRemovesAWaypoint() throws Exception {
        final ServerProcess server = idle();
        server.command("op Scout", "Made Scout a server operator");
        try (LinkPlayer scout = server.join("Scout")) {
            scout.send("{\"type\":\"move\",\"world\":\"world\",\"x\":5.5,\"y\":70,\"z\":-3.5,\"yaw\":0}");
            scout.command("taerra waypoint add \"#52a535\" Camp One", "Waypoint Camp One added at 5, 70, -4");
            awaitBody(server, "/api/markers/minecraft:overworld", body -> body.contains("\"label\":\"Camp One\""));
            scout.command("taerra waypoint add \"#52a535\" <Camp>", "That is not a valid name");
            scout.command("taerra waypoint add green Camp Two", "green is not a colour, use one like #4fa3e0");
            scout.command("taerra waypoint remove Camp One", "Waypoint Camp One removed");
            awaitBody(server, "/api/markers/minecraft:overworld", body -> !body.contains("Camp One"));
            scout.command("taerra waypoint remove Camp One", "There is no waypoint Camp One.");
        }
        server.command("taerra waypoint add \"#52a535\" Desk", "Only players can use this command.");
    }

    @Test
    void configListsShowsAndAppliesSettingsLive() throws Exception {
        final ServerProcess server = idle();
        server.console("taerra config");
        server.await("TAERRA ◦ Settings");
        server.await("  web.port  " + server.webPort);
        server.await("  rendering.update-interval  900");
        server.command("taerra config cache.max-tiles", "cache.max-tiles is 500");
        server.command("taerra config cache.max-chunks 5", "Integer must not be less than 256");
        server.command("taerra config rendering.update-interval 60", "✔ rendering.update-interval set to 60");
        server.await("Rendering world changes every 60s");
        server.command("taerra config rendering.update-interval 900", "Rendering world changes every 900s");

        // a new port restarts the web server there
        final int port = ServerProcess.freePort();
        try {
            server.command("taerra config web.port " + port, "✔ web.port set to " + port + ", the web server restarts");
            server.await("Web server listening on 127.0.0.1:" + port);
            final HttpResponse<String> moved = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/worlds")).timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, moved.statusCode());
        } finally {
            server.command("taerra config web.port " + server.webPort, "Web server listening on 127.0.0.1:" + server.webPort);
        }

        try {
            server.command("taerra config world world_the_end enable",
                    "minecraft:the_end is on the map now, render it with /taerra render full minecraft:the_end");
            awaitBody(server, "/api/worlds", body -> body.contains("minecraft:the_end"));
            server.command("taerra config world world_the_end position 1", "minecraft:the_end moved to position 1");
            server.command("taerra config", "  Worlds  minecraft:the_end, minecraft:overworld, minecraft:the_nether");
            server.command("taerra config world world_the_end name End Zone", "minecraft:the_end is now called End Zone");
            awaitBody(server, "/api/worlds", body -> body.contains("End Zone"));
            server.command("taerra config world world_the_end private",
                    "minecraft:the_end is private now, visible with the permission taerra.web.world.minecraft.the_end");
            awaitBody(server, "/api/worlds", body -> !body.contains("minecraft:the_end"));
            server.command("taerra config world world_the_end public", "minecraft:the_end is public now");
            server.command("taerra config world world_the_end name \"\"", "minecraft:the_end has its default name again");
        } finally {
            server.command("taerra config world world_the_end disable", "minecraft:the_end is no longer on the map");
        }
        awaitBody(server, "/api/worlds", body -> !body.contains("minecraft:the_end"));
        server.command("taerra config world world_the_end position 1", "minecraft:the_end is not enabled on the map.");

        try {
            server.command("taerra config layer waypoints private",
                    "Layer waypoints is private now, visible with the permission taerra.web.layer.waypoints");
            awaitBody(server, "/api/markers/minecraft:overworld", body -> !body.contains("\"id\":\"waypoints\""));
        } finally {
            server.command("taerra config layer waypoints public", "Layer waypoints is public now");
        }
        awaitBody(server, "/api/markers/minecraft:overworld", body -> body.contains("\"id\":\"waypoints\""));
        server.command("taerra config layer nope private", "There is no layer nope.");
    }

    @Test
    void dynmapMarkersBecomeWaypoints() throws Exception {
        final ServerProcess server = idle();
        final Path markers = server.folder.resolve("plugins/dynmap/markers.yml");
        Files.createDirectories(markers.getParent());
        Files.writeString(markers, """
                sets:
                  markers:
                    label: Markers
                    markers:
                      harbor:
                        world: world
                        x: 10.0
                        y: 70.0
                        z: -5.0
                        icon: redflag
                        label: Dyn Harbor
                      _spawn_world:
                        world: world
                        x: 0.0
                        y: 64.0
                        z: 0.0
                        label: Spawn
                  towns:
                    label: Dyn Towns
                    markers:
                      town:
                        world: world_nether
                        x: 1.0
                        y: 64.0
                        z: 1.0
                        label: Dyn Town
                      lost:
                        world: no_such_world
                        x: 1.0
                        y: 64.0
                        z: 1.0
                        label: Dyn Lost
                    areas:
                      field:
                        world: world
                """);
        Files.writeString(server.folder.resolve("plugins/dynmap/empty.yml"), "sets: {}\n");
        try {
            server.command("taerra import dynmap", "✔ Imported 2 waypoints");
            server.await("1 marker sets became layers, make them private with /taerra config layer");
            server.await("⚠ 1 markers are in unknown worlds and were skipped.");
            server.await("1 lines, areas and circles were not imported.");
            awaitBody(server, "/api/markers/minecraft:overworld", body -> body.contains("\"label\":\"Dyn Harbor\""));
            awaitBody(server, "/api/markers/minecraft:the_nether", body -> body.contains("\"label\":\"Dyn Town\""));
            server.command("taerra import dynmap", "✔ Imported 0 waypoints");
            server.await("2 waypoints already exist and were skipped.");
            server.command("taerra import dynmap dynmap/empty.yml", "The file holds no markers to import.");
            server.command("taerra import dynmap dynmap/none.yml", "✖ File not found: plugins/dynmap/none.yml");
        } finally {
            server.command("taerra waypoint remove Dyn Harbor", "Dyn Harbor");
            server.command("taerra waypoint remove Dyn Town", "Dyn Town");
        }
    }

    @Test
    void loginLinkAndPairingCode() throws Exception {
        final ServerProcess server = idle();
        server.command("taerra login", "Only players can use this command.");
        try (LinkPlayer pilot = server.join("Pilot")) {
            pilot.send("{\"type\":\"command\",\"line\":\"taerra login\"}");
            final JsonObject link = pilot.await(line -> line.get("type").getAsString().equals("message")
                    && line.get("text").getAsString().contains("Open the map logged in: web map"));
            final String url = link.getAsJsonArray("links").get(0).getAsString();
            assertTrue(url.startsWith("http://localhost:" + server.webPort + "/#login="), url);
            // the link's code logs a browser in once
            final String code = url.substring(url.indexOf("#login=") + 7);
            assertEquals(200, server.http("POST", "/api/login", code).statusCode());
            assertEquals(401, server.http("POST", "/api/login", code).statusCode());

            final JsonObject pair = JsonParser.parseString(server.http("POST", "/api/login/pair", null).body()).getAsJsonObject();
            final String claim = pair.get("claim").getAsString();
            assertEquals(202, server.http("POST", "/api/login/claim", claim).statusCode());
            final String pairCode = pair.get("code").getAsString();
            pilot.command("taerra login " + pairCode.toLowerCase(), "Device with code " + pairCode + " is logged in.");
            final HttpResponse<String> claimed = server.http("POST", "/api/login/claim", claim);
            assertEquals(200, claimed.statusCode());
            assertTrue(claimed.headers().firstValue("Set-Cookie").orElse("").startsWith("taerra_session="));
            pilot.message("You are logged in on the web map.");

            for (int i = 0; i < 5; i++) {
                pilot.command("taerra login WRONG" + i, "Unknown or expired code: WRONG" + i);
            }
            pilot.command("taerra login " + pairCode, "Too many wrong codes, try again later.");
        }
    }

    /** Polls the path until its body matches: the world list and the markers are published once a second. */
    private static void awaitBody(final ServerProcess server, final String path, final Predicate<String> match)
            throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String body = server.get(path).body();
        while (!match.test(body)) {
            if (System.nanoTime() > end) {
                throw new AssertionError(path + " answers " + body);
            }
            Thread.sleep(100);
            body = server.get(path).body();
        }
    }

    /** The shared server once no render of another test runs on it. */
    private static ServerProcess idle() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        RenderJobsTest.awaitLastRender(server);
        return server;
    }
}
