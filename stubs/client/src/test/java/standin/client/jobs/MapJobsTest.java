package standin.client.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.server.jobs.ServerProcess;

/** M1-M15: the client mod in the stand-in client, joined to the shared server as an op (854x480, GUI scale 2). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapJobsTest {

    /** GUI coordinates: the middle of the map area and the footer buttons of the map screen. */
    private static final int MX = 213;
    private static final int MY = 107;
    /** A place menu with every entry an op gets (no navigation, nobody followed). */
    private static final int PLACE_ITEMS = 10;

    private static ServerProcess server;
    private static ClientProcess client;
    private static Path settings;

    @BeforeAll
    static void join() throws Exception {
        server = ServerProcess.shared();
        server.command("taerra render full world", "✔ Queued ");
        awaitIdle();
        server.command("op Tester", "Made Tester a server operator");
        final Path folder = Files.createTempDirectory("taerra-client");
        settings = folder.resolve("config/taerra.json");
        Files.createDirectories(settings.getParent());
        // a size beyond the range, clamped when read
        Files.writeString(settings, "{\"minimapSize\": 500}");
        client = new ClientProcess(folder, "Tester", server.gamePort);
    }

    @AfterAll
    static void leave() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    private static void awaitIdle() throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            server.console("taerra status");
            final String line = server.await(found -> found.startsWith("  Last render  ") || found.startsWith("  Render  "), 10);
            if (line.startsWith("  Last render  ") && line.contains("completed") || System.nanoTime() > end) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** Closes every screen, each escape going back one. */
    private static void reset() throws Exception {
        client.act("key escape", "key escape", "key escape", "key escape", "key escape", "wait 2", "screenshot sync.png");
        client.await("[screenshot] ");
    }

    /** Closes any screen and opens the map with its tiles loaded. */
    private static void openMap() throws Exception {
        reset();
        client.expect("[screen] MapScreen", "key m");
        client.act("wait 10", "screenshot sync.png");
        client.await("[screenshot] ");
    }

    /** Right-clicks (x, y) and picks entry i of the n in the menu that opens there. */
    private static void menu(final int x, final int y, final int n, final int i) throws Exception {
        client.act("click " + x + " " + y + " right", "click " + (x + 30) + " " + item(y, n, i));
    }

    /** The GUI y of entry i of a menu of n entries opened at y, clamped into the map area (top 32, bottom 182). */
    private static int item(final int y, final int n, final int i) {
        return Math.max(36, Math.min(y + 4, 182 - 4 - (12 * n + 12))) + 18 + 12 * i;
    }

    /** Copies the coordinates of the place at (x, y) from its menu: {x, z}. */
    private static int[] place(final int x, final int y, final int n) throws Exception {
        menu(x, y, n, 0);
        final String[] words = client.await("[clipboard] ").substring(12).split(" ");
        client.act("key escape");
        return new int[] {Integer.parseInt(words[0]), Integer.parseInt(words[words.length - 1])};
    }

    private static String link() throws Exception {
        menu(MX, MY, PLACE_ITEMS, 7);
        final String link = client.await("[clipboard] ");
        client.act("key escape");
        return link;
    }

    private static String settings() throws Exception {
        return Files.readString(settings).replaceAll("\\s+", "");
    }

    private static String text() {
        try {
            return settings();
        } catch (Exception e) {
            return "";
        }
    }

    private static int colourful(final BufferedImage image, final int x0, final int y0, final int x1, final int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                final int rgb = image.getRGB(x, y);
                final int r = rgb >> 16 & 0xFF;
                final int g = rgb >> 8 & 0xFF;
                final int b = rgb & 0xFF;
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean same(final BufferedImage a, final BufferedImage b, final int x0, final int y0, final int x1, final int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String player() {
        return server.get("/api/players").body();
    }

    /** Waits up to 10 s for the condition. */
    private static boolean eventually(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    private static String markers() {
        return server.get("/api/markers/minecraft:overworld").body();
    }

    /** Tester's personal waypoints as the server keeps them, its only file of them ("" while there is none). */
    private static String personal() {
        try (var files = Files.list(server.folder.resolve("plugins/TAERRA/personal-waypoints"))) {
            return Files.readString(files.findFirst().orElseThrow());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    @Order(1)
    void handshakeStartsTheMapSessionAndSettingsAreKept() throws Exception {
        // the version arrives with the handshake
        assertTrue(eventually(() -> {
            try {
                server.console("taerra mod");
                return server.await(line -> line.startsWith("  Tester ◦ "), 10).endsWith("1.0.0");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        openMap();
        client.act("key escape", "wait 2", "key n", "wait 2");
        client.await("[screen] none");
        assertTrue(eventually(() -> text().contains("\"minimap\":false") && text().contains("\"minimapSize\":192")), settings());
        client.act("key n", "wait 2");
        assertTrue(eventually(() -> text().contains("\"minimap\":true")), settings());
    }

    @Test
    @Order(2)
    void mapShowsTilesPansZoomsRotatesGraysAndPicksWorlds() throws Exception {
        openMap();
        // the rendered tiles around 0, 0 at the middle of the map area (pixels, scale 2)
        final BufferedImage map = client.screenshot();
        assertTrue(colourful(map, 366, 153, 486, 273) > 5000, "no terrain drawn");
        // the minus button zooms out to one level past the top of the pyramid (zoom 1), scrolling zooms back in
        assertTrue(link().contains("&zoom=3"), link());
        client.act("click 410 70", "wait 5", "click 410 70", "wait 5", "click 410 70", "wait 10");
        assertTrue(link().contains("&zoom=1"), link());
        assertFalse(same(map, client.screenshot(), 130, 70, 720, 360), "the zoomed-out map looks the same");
        client.act("scroll " + MX + " " + MY + " 1", "wait 5", "scroll " + MX + " " + MY + " 1", "wait 10");
        assertTrue(link().contains("&zoom=3"), link());
        final BufferedImage gray = client.screenshot("key g", "wait 3");
        // only the markers keep their colours
        assertTrue(colourful(gray, 366, 153, 486, 273) < 200, "the gray map has colours");
        client.act("key g");
        final int[] before = place(MX, MY, PLACE_ITEMS);
        client.act("drag 213 107 263 107", "wait 12");
        final int[] after = place(MX, MY, PLACE_ITEMS);
        assertTrue(after[0] < before[0] - 10 && Math.abs(after[1] - before[1]) <= 1, before[0] + " -> " + after[0]);
        // the view button (Top-down, Isometric) and the map; rotating turns the isometric map
        final BufferedImage top = client.screenshot("wait 5");
        final BufferedImage iso = client.screenshot("key i", "wait 10");
        assertFalse(same(top, iso, 355, 380, 500, 420), "the view button still says top-down");
        final BufferedImage turned = client.screenshot("key r", "wait 10");
        assertFalse(same(iso, turned, 200, 130, 650, 360), "the isometric map did not turn");
        final BufferedImage back = client.screenshot("key t", "wait 5");
        assertTrue(same(top, back, 355, 380, 500, 420), "the view button does not say top-down again");
        // the world picker: the nether, then back
        final BufferedImage overworld = client.screenshot();
        final BufferedImage nether = client.screenshot("click 133 200", "wait 2", "click 136 166", "wait 5");
        assertFalse(same(overworld, nether, 195, 380, 340, 420), "the world button still names the overworld");
        client.act("click 133 200", "wait 2", "click 136 138", "wait 5");
    }

    @Test
    @Order(3)
    void playersPanelFollowsAndLayersPanelToggles() throws Exception {
        openMap();
        client.act("click 316 17", "wait 5");
        final BufferedImage shown = client.screenshot("click 382 17", "wait 3");
        final BufferedImage hidden = client.screenshot("click 313 67", "wait 3");
        // the spawn marker and its label at the middle of the map
        assertFalse(same(shown, hidden, 380, 190, 480, 250), "the waypoints layer is still drawn");
        client.act("click 313 67", "click 382 17", "wait 2");
        client.act("move 40 70 -20 90", "wait 10");
        client.act("click 45 17", "wait 3", "click 60 45", "wait 5", "click 45 17", "wait 5");
        // following adds an entry to the menu
        final int[] at = place(MX, MY, PLACE_ITEMS + 1);
        assertTrue(Math.abs(at[0] - 40) <= 1 && Math.abs(at[1] + 20) <= 1, at[0] + " " + at[1]);
        client.act("click 45 17", "wait 3", "click 60 45", "wait 2", "click 45 17", "wait 2");
    }

    @Test
    @Order(4)
    void searchJumpsToAWaypoint() throws Exception {
        client.expect("[chat] ", "chat /taerra waypoint add \"#ff0000\" Watchtower");
        openMap();
        client.expect("[screen] SearchScreen", "key k");
        client.act("wait 2", "type watch", "wait 10", "key enter", "wait 5");
        client.await("[screen] MapScreen");
        final int[] at = place(MX, MY, PLACE_ITEMS);
        assertTrue(Math.abs(at[0] - 40) <= 1 && Math.abs(at[1] + 20) <= 1, at[0] + " " + at[1]);
    }

    @Test
    @Order(5)
    void markerMenuTeleportsAndEdits() throws Exception {
        client.act("move 0 78 0", "wait 5");
        openMap();
        client.expect("[screen] SearchScreen", "key k");
        client.expect("[screen] MapScreen", "wait 2", "type watch", "wait 10", "key enter");
        // navigate, teleport, move, edit
        // the marker under the mouse is found as the frame is drawn
        client.act("move-mouse " + MX + " " + MY, "wait 2", "click " + MX + " " + MY, "wait 2", "click " + (MX + 30) + " " + item(MY, 4, 1));
        client.await("[toast] Teleported - To 40, -20");
        assertTrue(eventually(() -> player().contains("\"x\":40")), player());
        openMap();
        client.act("move-mouse " + MX + " " + MY, "wait 2", "click " + MX + " " + MY, "wait 2", "click " + (MX + 30) + " " + item(MY, 4, 3));
        client.await("[screen] WaypointScreen");
        client.expect("[screen] MapScreen", "key escape");
    }

    @Test
    @Order(6)
    void placeMenuCopiesTeleportsAndLinks() throws Exception {
        openMap();
        client.act("click 316 17", "wait 5");
        final int[] at = place(MX + 30, MY, PLACE_ITEMS);
        menu(MX + 30, MY, PLACE_ITEMS, 1);
        client.await("[toast] Teleported - To " + at[0] + ", " + at[1]);
        openMap();
        assertTrue(eventually(() -> player().contains("\"x\":" + at[0] + ".5") || player().contains("\"x\":" + at[0] + ",")), player());
        final String link = link();
        assertTrue(link.contains("/#world=minecraft%3Aoverworld&x="), link);
        menu(MX, MY, PLACE_ITEMS, 2);
        client.await("[screen] WaypointScreen");
        client.expect("[screen] MapScreen", "key escape");
    }

    @Test
    @Order(7)
    void selectedChunksAreHiddenAndRevealed() throws Exception {
        openMap();
        client.act("click 316 17", "wait 5");
        menu(MX, MY, PLACE_ITEMS, 5);
        client.act("wait 2", "click 190 90", "wait 2", "click 270 224");
        client.await("[chat] ✔ Queued ");
        assertTrue(eventually(() -> markers().contains("\"label\":\"Hidden area\"")), markers());
        awaitIdle();
        client.act("click 190 90", "wait 2", "click 317 224");
        client.await("[chat] ✔ Queued ");
        assertTrue(eventually(() -> !markers().contains("\"label\":\"Hidden area\"")), markers());
        awaitIdle();
        client.act("click 365 224", "wait 2");
    }

    @Test
    @Order(8)
    void waypointScreenCreatesASharedWaypoint() throws Exception {
        openMap();
        menu(MX - 20, MY + 20, PLACE_ITEMS, 2);
        client.await("[screen] WaypointScreen");
        // the group cycles from "Only me" to "No group", which the web map shows everyone
        client.act("wait 3", "type Beacon Hill", "click 213 182", "wait 2", "click 293 224");
        client.await("[screen] MapScreen");
        assertTrue(eventually(() -> markers().contains("\"label\":\"Beacon Hill\"")), markers());
    }

    @Test
    @Order(9)
    void waypointListFiltersAndDeletes() throws Exception {
        client.act("key escape", "key escape");
        for (String name : new String[] {"Alpha Camp", "Beta Mine"}) {
            client.expect("[screen] WaypointScreen", "key h");
            client.expect("[screen] none", "wait 3", "type " + name, "click 293 224");
        }
        client.expect("[screen] WaypointListScreen", "key j");
        client.act("wait 5", "click 110 34", "type beta", "wait 3", "click 405 67", "wait 2", "click 405 67", "wait 10");
        assertTrue(eventually(() -> personal().contains("Alpha Camp") && !personal().contains("Beta Mine")), personal());
    }

    @Test
    @Order(10)
    void settingsScreenAndModMenuChangeSettings() throws Exception {
        openMap();
        client.expect("[screen] SettingsScreen", "click 213 224");
        client.act("click 293 49", "wait 2", "click 213 224");
        client.await("[screen] MapScreen");
        assertTrue(eventually(() -> text().contains("\"minimapRotates\":true")), settings());
        client.expect("[screen] SettingsScreen", "key escape", "wait 2", "modmenu");
        client.act("click 293 49", "wait 2", "click 213 224");
        client.await("[screen] none");
        assertTrue(eventually(() -> text().contains("\"minimapRotates\":false")), settings());
    }

    @Test
    @Order(11)
    void devicesScreenLogsOutABrowser() throws Exception {
        final String pair = server.http("POST", "/api/login/pair", "", "Sec-Fetch-Site", "same-origin").body();
        final String code = pair.replaceAll(".*\"code\":\"([^\"]+)\".*", "$1");
        final String claim = pair.replaceAll(".*\"claim\":\"([^\"]+)\".*", "$1");
        client.expect("[chat] ✔ Device with code " + code + " is logged in.", "chat /taerra login " + code);
        final String cookie = server.http("POST", "/api/login/claim", claim, "Sec-Fetch-Site", "same-origin",
                "User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:130.0) Gecko/20100101 Firefox/130.0")
                .headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertTrue(server.get("/api/account", "Cookie", cookie).body().contains("Tester"));
        openMap();
        client.expect("[screen] SettingsScreen", "click 213 224");
        client.expect("[screen] DevicesScreen", "wait 2", "click 133 200");
        client.act("wait 10", "click 325 76", "wait 10", "screenshot sync.png");
        client.await("[screenshot]");
        assertTrue(eventually(() -> !server.get("/api/account", "Cookie", cookie).body().contains("Tester")));
    }

    @Test
    @Order(12)
    void serverSettingsSaveChangesTheConfig() throws Exception {
        openMap();
        client.expect("[screen] SettingsScreen", "click 213 224");
        client.expect("[screen] ServerSettingsScreen", "wait 2", "click 293 200");
        // the nether's Public button, then Save
        client.act("wait 20", "click 329 117", "wait 2", "click 277 214");
        server.await("Tester set world:minecraft:the_nether:private to true");
        assertTrue(Files.readString(server.folder.resolve("plugins/TAERRA/config.yml")).contains("private-worlds:\n- minecraft:the_nether"));
        server.command("taerra config world world_nether public", "");
    }

    @Test
    @Order(13)
    void minimapKeysToggleAndZoom() throws Exception {
        reset();
        final BufferedImage shown = client.screenshot("wait 5");
        assertTrue(colourful(shown, 460, 20, 840, 390) > 2000, "no minimap");
        final BufferedImage hidden = client.screenshot("key n", "wait 2");
        assertTrue(colourful(hidden, 460, 20, 840, 390) < 50, "the minimap is still drawn");
        // the zoom keys go out to one level past the top of the world's pyramid (zoom 1) and back in to zoom 3
        client.act("key n", "key minus", "key minus", "key minus", "wait 2", "screenshot sync.png");
        client.await("[screenshot]");
        assertTrue(eventually(() -> text().contains("\"minimap\":true") && text().contains("\"minimapZoom\":1")), settings());
        assertFalse(same(shown, client.screenshot("wait 10"), 460, 20, 840, 390), "the minimap did not zoom out");
        client.act("key equal", "key equal", "key equal", "wait 2", "screenshot sync.png");
        client.await("[screenshot]");
        assertTrue(eventually(() -> text().contains("\"minimapZoom\":3")), settings());
    }

    @Test
    @Order(14)
    void navigationShowsTheBeamAndArrives() throws Exception {
        openMap();
        client.act("click 316 17", "wait 5");
        final int[] at = place(MX + 20, MY + 20, PLACE_ITEMS);
        menu(MX + 20, MY + 20, PLACE_ITEMS, 9);
        client.await("[screen] none");
        client.await("[level] beacon beam at ");
        client.act("move " + at[0] + " 70 " + at[1], "wait 5");
        client.await("[toast] You have arrived");
    }

    @Test
    @Order(15)
    void waypointLabelsToggleWithB() throws Exception {
        client.act("key escape", "move 0 78 0", "wait 5", "screenshot sync.png");
        client.await("[screenshot]");
        client.act("key b", "wait 3", "screenshot sync.png");
        client.await("[screenshot]");
        assertTrue(eventually(() -> text().contains("\"waypointLabels\":false")), settings());
        client.act("move 2 78 2", "wait 10", "screenshot sync.png");
        client.await("[screenshot]");
        assertTrue(client.since().stream().noneMatch(line -> line.startsWith("[level] text")), String.join("\n", client.since()));
        client.expect("[level] text \"Beacon Hill ", "key b");
    }

    @Test
    @Order(16)
    void waypointListExportsAndImportsJson() throws Exception {
        reset();
        client.expect("[screen] WaypointListScreen", "key j");
        // Export All, cancelled in the file chooser, then to the file that it answers from now on
        client.act("wait 5", "dialog cancel", "click 281 224", "wait 20");
        client.act("dialog waypoints.json", "click 281 224", "wait 10");
        assertTrue(eventually(() -> Files.exists(client.folder.resolve("waypoints.json"))));
        assertFalse(Files.exists(client.folder.resolve(".json")), "a cancelled export wrote .json");
        assertTrue(Files.readString(client.folder.resolve("waypoints.json")).contains("\"name\": \"Alpha Camp\""));
        // deleted, then added back from the file: chosen in the open dialog, then dropped on the window
        for (String pick : new String[] {"click 187 224", "drop waypoints.json"}) {
            client.act("click 405 67", "wait 2", "click 405 67", "wait 10");
            assertTrue(eventually(() -> !personal().contains("Alpha Camp")), personal());
            client.act(pick, "wait 5", "click 355 224", "wait 10");
            assertTrue(eventually(() -> personal().contains("Alpha Camp")), personal());
        }
        // a file that holds no waypoints: the status line says so in red
        Files.writeString(client.folder.resolve("notes.json"), "{\"notes\": []}");
        final BufferedImage refused = client.screenshot("dialog notes.json", "click 187 224", "wait 5");
        final int[] status = refused.getRGB(0, 385, 854, 30, null, 0, 854);
        assertTrue(Arrays.stream(status).filter(rgb -> rgb == 0xFFFF5555).count() > 100, "no red status line");
    }
}
