package standin.server.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** S4 full render, S5 radius render, S6 cancel and flush, S7 image export, S8 render limits. */
class RenderJobsTest {

    /**
     * Polls `/taerra status` until no render runs and the last render line holds all the texts; returns that line.
     */
    static String awaitLastRender(final ServerProcess server, final String... texts) throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            server.console("taerra status");
            final String line = server.await(found -> found.startsWith("  Last render  ") || found.startsWith("  Render  "), 10);
            if (line.startsWith("  Last render  ") && Arrays.stream(texts).allMatch(line::contains)) {
                return line;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("The status still shows: " + line);
            }
            Thread.sleep(100);
        }
    }

    private static ServerProcess idle() throws Exception {
        final ServerProcess server = ServerProcess.shared();
        awaitLastRender(server);
        return server;
    }

    private static Path data(final ServerProcess server, final String path) {
        return server.folder.resolve("plugins/TAERRA").resolve(path);
    }

    private static List<Path> pngs(final Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> file.toString().endsWith(".png")).toList();
        }
    }

    /** Asserts the file is a PNG written since the given time, and returns it. */
    private static BufferedImage fresh(final Path file, final long since) throws IOException {
        assertTrue(Files.getLastModifiedTime(file).toMillis() >= since, file + " is old");
        final BufferedImage image = ImageIO.read(file.toFile());
        assertNotNull(image, file + " is no image");
        return image;
    }

    /** Makes the tile a minute old, as a tile of an earlier render is. */
    private static void backdate(final Path tile) throws IOException {
        Files.setLastModifiedTime(tile, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
    }

    @Test
    void fullRenderWritesTopDownAndIsometricTilesWithTheirPyramid() throws Exception {
        final ServerProcess server = idle();
        final long since = System.currentTimeMillis() - 2000;
        server.command("taerra render full world", "› Scanning minecraft:overworld: the whole world");
        server.await("✔ Queued 36 tiles in minecraft:overworld, progress: /taerra status");
        awaitLastRender(server, "Full render ◦ minecraft:overworld", "completed");
        // the generated world spans chunks -9..8, so six top-down tiles across, -3..2, and two zoomed-out levels
        for (int x = -3; x <= 2; x++) {
            for (int z = -3; z <= 2; z++) {
                fresh(data(server, "tiles/minecraft_overworld/0/" + x + "/" + z + ".png"), since);
            }
        }
        for (int zoom = 1; zoom <= 2; zoom++) {
            final List<Path> tiles = pngs(data(server, "tiles/minecraft_overworld/" + zoom));
            assertFalse(tiles.isEmpty(), "no top-down tiles at zoom " + zoom);
            for (Path tile : tiles) {
                fresh(tile, since);
            }
        }
        assertTrue(server.get("/api/worlds").body().contains("\"top_down\":2"), server.get("/api/worlds").body());
        // four rotations, each with its base level and a zoomed-out level above it
        for (int rotation = 0; rotation < 4; rotation++) {
            final Path iso = data(server, "tiles-iso/minecraft_overworld/" + rotation);
            for (int zoom = 0; zoom <= 1; zoom++) {
                final List<Path> tiles = pngs(iso.resolve(String.valueOf(zoom)));
                assertFalse(tiles.isEmpty(), "no isometric tiles in " + iso + " at zoom " + zoom);
                for (Path tile : tiles) {
                    fresh(tile, since);
                }
            }
        }
    }

    @Test
    void radiusRenderAroundThePlayerOrAGivenCentre() throws Exception {
        final ServerProcess server = idle();
        server.command("op Surveyor", "Made Surveyor a server operator");
        try (LinkPlayer surveyor = server.join("Surveyor")) {
            surveyor.send("{\"type\":\"move\",\"world\":\"world\",\"x\":-20.5,\"y\":70,\"z\":-20.5,\"yaw\":0}");
            surveyor.command("taerra render radius world 5", "Scanning minecraft:overworld: radius 5 around -21, -21");
            surveyor.message("✔ Queued 1 tiles in minecraft:overworld");
        }
        awaitLastRender(server, "Radius render ◦ minecraft:overworld", "completed");
        server.command("taerra render radius world 20", "Scanning minecraft:overworld: radius 20 around 0, 0");
        server.await("✔ Queued 4 tiles in minecraft:overworld");
        awaitLastRender(server, "Radius render ◦ minecraft:overworld", "completed");
        server.command("taerra render radius world 16 16 4", "Scanning minecraft:overworld: radius 4 around 16, 16");
        server.await("✔ Queued 1 tiles in minecraft:overworld");
        awaitLastRender(server, "Radius render ◦ minecraft:overworld", "completed");
        server.command("taerra render radius world 1000 1000 10", "✖ Nothing to render in minecraft:overworld.");
    }

    @Test
    void cancelStopsTheRenderAndFlushDropsBufferedChanges() throws Exception {
        final ServerProcess server = idle();
        server.command("taerra render cancel", "✖ No render is running.");
        server.console("taerra render full world_nether");
        server.command("taerra render cancel", "✔ Render canceled, ");
        awaitLastRender(server, "Full render ◦ minecraft:the_nether", "canceled");

        server.command("taerra render flush", "✔ Queue cleared, ");
        try (LinkPlayer builder = server.join("FlushBuilder")) {
            builder.send("{\"type\":\"block\",\"action\":\"place\",\"world\":\"world\",\"x\":-9,\"y\":120,\"z\":9,\"block\":\"minecraft:stone\"}");
            builder.send("{\"type\":\"block\",\"action\":\"break\",\"world\":\"world\",\"x\":-9,\"y\":120,\"z\":9}");
            Thread.sleep(300);
        }
        final String flushed = server.command("taerra render flush", "✔ Queue cleared, ");
        assertFalse(flushed.contains("cleared, 0 tiles"), flushed);
        server.command("taerra render flush", "✔ Queue cleared, 0 tiles dropped");
    }

    @Test
    void imageExportWritesOnePngALayer() throws Exception {
        final ServerProcess server = idle();
        server.command("taerra render full world", "✔ Queued ");
        awaitLastRender(server, "Full render ◦ minecraft:overworld", "completed");
        final long since = System.currentTimeMillis() - 2000;
        server.command("taerra render image world", "› Exporting 5 images of minecraft:overworld at scale 1/1");
        for (String layer : new String[] {"top_down", "isometric-0", "isometric-1", "isometric-2", "isometric-3"}) {
            final String done = server.await("✔ Exported " + layer + ": exports/");
            final BufferedImage image = fresh(data(server, done.substring(done.indexOf("exports/"))), since);
            assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        }
        server.command("taerra render image world 5", "at scale 1/32");
        server.await("⚠ Nothing rendered yet for top_down-z5, no image.");
        server.await("⚠ Nothing rendered yet for isometric-3-z5, no image.");
        server.command("taerra render image world 13", "Integer must not be more than 12");
    }

    @Test
    void limitIsShownStoredAndRendered() throws Exception {
        final ServerProcess server = idle();
        final Path limits = data(server, "limits.yml");
        final Path inside = data(server, "tiles/minecraft_the_nether/0/0/0.png");
        final Path outside = data(server, "tiles/minecraft_the_nether/0/-1/-1.png");
        server.command("taerra limit world_nether", "› minecraft:the_nether has no render limit.");
        server.command("taerra render full world_nether", "✔ Queued ");
        awaitLastRender(server, "Full render ◦ minecraft:the_nether", "completed");

        // a limit render sweeps the tiles outside the limit that are older than the render
        backdate(outside);
        server.command("taerra limit world_nether circle 16 16 8",
                "› Scanning minecraft:the_nether: limit a circle of radius 8 around 16, 16");
        server.await("✔ Queued 1 tiles in minecraft:the_nether");
        awaitLastRender(server, "Limit render ◦ minecraft:the_nether", "completed");
        assertTrue(Files.exists(inside));
        assertFalse(Files.exists(outside), "the tile outside the limit is kept");
        assertTrue(Files.readString(limits).contains("shape: circle"));
        server.command("taerra limit world_nether", "› minecraft:the_nether is limited to a circle of radius 8 around 16, 16");

        server.command("taerra limit world_nether square 16 16 8", "limit a square of radius 8 around 16, 16");
        awaitLastRender(server, "Limit render ◦ minecraft:the_nether", "completed");
        assertTrue(Files.readString(limits).contains("shape: square"));

        backdate(inside);
        server.command("taerra limit world_nether rectangle -10 -20 -20 -10", "limit a rectangle from -20, -20 to -10, -10");
        awaitLastRender(server, "Limit render ◦ minecraft:the_nether", "completed");
        assertTrue(Files.exists(outside));
        assertFalse(Files.exists(inside), "the tile outside the limit is kept");
        server.command("taerra limit world_nether", "is limited to a rectangle from -20, -20 to -10, -10");

        server.command("taerra limit world_nether remove", "› Scanning minecraft:the_nether: no limit");
        server.await("✔ Queued 4 tiles in minecraft:the_nether");
        awaitLastRender(server, "Limit render ◦ minecraft:the_nether", "completed");
        assertTrue(Files.exists(inside) && Files.exists(outside));
        assertFalse(Files.readString(limits).contains("the_nether"));
        server.command("taerra limit world_nether", "› minecraft:the_nether has no render limit.");
    }

    @Test
    void renderIsRefusedForADisabledWorldAndWhileAnotherRuns() throws Exception {
        final ServerProcess server = idle();
        server.command("taerra render full world_the_end",
                "✖ minecraft:the_end is not on the map, enable it with /taerra config world minecraft:the_end enable");
        server.console("taerra render full world");
        server.command("taerra render radius world 10", "✖ A render is already running, see /taerra status or stop it with /taerra render cancel");
        // a refused limit is not stored
        server.command("taerra limit world circle 0 0 5", "✖ A render is already running");
        awaitLastRender(server, "Full render ◦ minecraft:overworld", "completed");
        server.command("taerra limit world", "› minecraft:overworld has no render limit.");
        try (LinkPlayer visitor = server.join("RenderVisitor")) {
            visitor.command("taerra render full world", "<--[HERE]");
        }
    }
}
