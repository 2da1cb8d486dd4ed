package net.evravia.taerra.mod.web.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.Gson;

import java.util.List;

import net.minecraft.locale.Language;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MarkerTextsTest {
    private Language before;

    @BeforeEach
    void english() throws Exception {
        before = Language.getInstance();
        Language.inject(Language.fromResources(getClass().getClassLoader(), "assets/taerra/lang/en_us.json"));
    }

    @AfterEach
    void restore() {
        Language.inject(before);
    }

    private static Layer layer(final String id, final String markers) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"label\":\"L\",\"shown\":true,\"private\":true,\"markers\":[" + markers + "]}",
                Layer.class);
    }

    private static String marker(final String label, final String details) {
        return "{\"id\":\"m\",\"label\":\"" + label + "\",\"color\":\"#ff0000\",\"type\":\"area\",\"details\":" + details
                + ",\"points\":[[0,0],[16,0],[16,16]],\"minY\":-64,\"maxY\":320}";
    }

    @Test
    void localizesTheMarkersOfKnownLayers() {
        final Layer plain = layer("waypoints", marker("Camp", "null"));
        assertSame(plain, MarkerTexts.localize(plain));

        // Hidden areas: one translated label, details as sent; the rest of the layer is copied.
        final Layer hidden = MarkerTexts.localize(layer("hidden", marker("x", "[[\"raw\",\"row\"]]")));
        assertEquals("Hidden area", hidden.markers().getFirst().label());
        assertEquals(List.of(List.of("raw", "row")), hidden.markers().getFirst().details());
        assertEquals(true, hidden.restricted());
        assertEquals(List.of(List.of(0.0, 0.0), List.of(16.0, 0.0), List.of(16.0, 16.0)), hidden.markers().getFirst().points());

        // WorldGuard keeps region names; known row labels and shapes are translated, unknown ones
        // kept, long rows cut to two cells and short rows kept.
        final Marker region = MarkerTexts.localize(layer("worldguard", marker("spawn",
                "[[\"shape\",\"polygon\"],[\"priority\",\"5\",\"extra\"],[\"shape\",\"blob\"],[\"flags\",\"pvp\"],[\"solo\"]]"))).markers().getFirst();
        assertEquals("spawn", region.label());
        assertEquals(List.of(List.of("Shape", "Polygon"), List.of("Priority", "5"), List.of("Shape", "blob"),
                List.of("flags", "pvp"), List.of("solo")), region.details());
        assertNull(MarkerTexts.localize(layer("worldborder", marker("b", "null"))).markers().getFirst().details());

        // Chunk markers are rebuilt from their facts: the first of a repeated key wins, the split
        // follows the level order, and one chunk is singular.
        final Marker chunks = MarkerTexts.localize(layer("chunks", marker("raw",
                "[[\"level\",\"entity_ticking\"],[\"chunks\",\"12\"],[\"ticking\",\"2\"],[\"entity_ticking\",\"10\"],"
                        + "[\"width\",\"4\"],[\"depth\",\"3\"],[\"minX\",\"0\"],[\"maxX\",\"63\"],[\"minZ\",\"-16\"],[\"maxZ\",\"31\"],"
                        + "[\"anonymous\",\"2\"],[\"view\",\"10\"],[\"simulation\",\"1\"],[\"level\",\"border\"],[\"cut\"]]"))).markers().getFirst();
        assertEquals("Entity-ticking chunks · 12 chunks", chunks.label());
        assertEquals(List.of(
                List.of("Level", "Everything runs, entities included"),
                List.of("Chunks", "12 (10 entity-ticking, 2 ticking)"),
                List.of("Size", "4 × 3 chunks"),
                List.of("Blocks", "X 0 to 63, Z -16 to 31"),
                List.of("Players", "2 hidden"),
                List.of("View distance", "10 chunks"),
                List.of("Simulation distance", "1 chunk")), chunks.details());
        // A single level shows no split; named players come before the hidden ones.
        final Marker one = MarkerTexts.localize(layer("chunks", marker("raw",
                "[[\"level\",\"border\"],[\"chunks\",\"1\"],[\"border\",\"1\"],[\"players\",\"Alex\"],[\"anonymous\",\"3\"],[\"forced\",\"1\"]]")))
                .markers().getFirst();
        assertEquals("Border chunks · 1 chunk", one.label());
        assertEquals(List.of("Chunks", "1"), one.details().get(1));
        assertEquals(List.of("Players", "Alex, 3 hidden"), one.details().get(4));
        assertEquals(List.of("Force-loaded", "1 chunk"), one.details().get(5));
        // An unknown level leaves the marker as shipped.
        final Layer odd = layer("chunks", marker("raw", "[[\"level\",\"inaccessible\"]]"));
        assertSame(odd.markers().getFirst(), MarkerTexts.localize(odd).markers().getFirst());
        // So does a chunk marker without a level row or without details.
        final Layer bare = layer("chunks", marker("raw", "[[\"chunks\",\"4\"]]") + "," + marker("none", "null"));
        assertEquals(bare.markers(), MarkerTexts.localize(bare).markers());
    }
}
