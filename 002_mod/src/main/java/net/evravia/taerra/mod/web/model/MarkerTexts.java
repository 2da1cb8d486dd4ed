package net.evravia.taerra.mod.web.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the texts of markers of some known layers with translated ones.
 */
public final class MarkerTexts {

    /**
     * The chunk levels that get translated descriptions.
     */
    private static final List<String> CHUNK_LEVELS = List.of("entity_ticking", "ticking", "border");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MarkerTexts() {
    }

    /**
     * Translates a layer's markers.
     *
     * @param layer
     *            the layer, straight from the feed
     * @return the same layer with translated labels and details
     */
    public static @NotNull Layer localize(final @NotNull Layer layer) {
        // Dispatches on the layer id. Any other layer is returned as the same instance, untouched.
        return switch (layer.id()) {
            // Every hidden marker gets the same translated label. Its details are kept as the host
            // sent them.
            case "hidden" -> withMarkers(layer, layer.markers().stream()
                    .map(marker -> with(marker, I18n.get("taerra.marker.hidden"), marker.details())).toList());
            // Chunk markers rebuild both label and details from their raw detail rows.
            case "chunks" -> withMarkers(layer, layer.markers().stream().map(MarkerTexts::chunk).toList());
            case "worldborder" -> withMarkers(layer, layer.markers().stream()
                    .map(marker -> with(marker, I18n.get("taerra.marker.worldborder"), details(marker))).toList());
            // WorldGuard labels are region names and stay as sent. Only the hover table is
            // translated.
            case "worldguard" -> withMarkers(layer,
                    layer.markers().stream().map(marker -> with(marker, marker.label(), details(marker))).toList());
            default -> layer;
        };
    }

    /**
     * Translates a hover table's labels and shape names where the mod knows
     * them and keeps the host's text where it does not.
     *
     * @return the marker's hover table, with known words translated
     */
    private static List<List<String>> details(final @NotNull Marker marker) {
        // Null details stay null. Rows shorter than two are kept as they are, while longer rows
        // are cut to their first two cells. Only a "shape" row has its value translated, so
        // ["shape", "polygon"] looks up "taerra.marker.shape.polygon".
        return marker.details() == null
                ? null
                : marker.details().stream().map(row -> row.size() < 2 ? row : List.of(
                        translatedOr("taerra.marker.detail." + row.get(0), row.get(0)),
                        row.get(0).equals("shape")
                                ? translatedOr("taerra.marker.shape." + row.get(1), row.get(1))
                                : row.get(1)))
                        .toList();
    }

    /**
     * @return the translation for the key when the mod has one, the given text
     *         otherwise
     */
    private static @NotNull String translatedOr(final @NotNull String key, final @NotNull String fallback) {
        // Checks for the key first, so an unknown key falls back to the host's text instead of
        // showing a raw key.
        return Language.getInstance().has(key) ? I18n.get(key) : fallback;
    }

    /**
     * Rebuilds a chunk marker's label and details from its raw details.
     *
     * @param marker
     *            a chunk marker, as the feed ships it
     * @return the same marker with translated label and details, or the marker
     *         unchanged when its level is unknown
     */
    private static @NotNull Marker chunk(final @NotNull Marker marker) {
        // Rows with fewer than two cells are dropped. When a key repeats, the first value wins.
        @NotNull
        Map<String, String> facts = marker.details() == null
                ? Map.of()
                : marker.details().stream().filter(row -> row.size() >= 2)
                        .collect(Collectors.toMap(row -> row.get(0),
                                row -> row.get(1), (kept, ignored) -> kept));
        String level = facts.get("level");
        // Only the three known levels are rebuilt; any other level leaves the marker exactly as
        // shipped.
        if (level == null || !CHUNK_LEVELS.contains(level)) {
            return marker;
        }
        // One entry per level key present in the facts, in CHUNK_LEVELS order. The order is fixed,
        // not the order of the rows.
        @NotNull
        List<String> split = CHUNK_LEVELS.stream().filter(facts::containsKey)
                .map(chunkLevel -> I18n.get("taerra.chunks.split." + chunkLevel, facts.get(chunkLevel))).toList();
        @NotNull
        List<String> players = new ArrayList<>();
        // Named players come first and the anonymous count last, joined with ", ".
        if (facts.containsKey("players")) {
            players.add(facts.get("players"));
        }
        if (facts.containsKey("anonymous")) {
            players.add(I18n.get("taerra.chunks.anonymous", facts.get("anonymous")));
        }
        @NotNull
        List<List<String>> rows = new ArrayList<>();
        // Rows are always added in this order; forced and tickets are the only optional ones.
        row(rows, "level", I18n.get("taerra.chunks.description." + level));
        row(rows, "chunks",
                facts.get("chunks") + (split.size() > 1 ? " (" + String.join(", ", split) + ")" : ""));
        row(rows, "size", I18n.get("taerra.chunks.size", facts.get("width"), facts.get("depth")));
        row(rows, "blocks", I18n.get("taerra.chunks.blocks", facts.get("minX"), facts.get("maxX"),
                facts.get("minZ"), facts.get("maxZ")));
        row(rows, "players", players.isEmpty() ? I18n.get("taerra.chunks.nobody") : String.join(", ", players));
        if (facts.containsKey("forced")) {
            row(rows, "forced", count(facts.get("forced")));
        }
        if (facts.containsKey("tickets")) {
            row(rows, "tickets", facts.get("tickets"));
        }
        row(rows, "view", count(facts.get("view")));
        row(rows, "simulation", count(facts.get("simulation")));
        // The label reads "<level name> · <count>", with the count in singular or plural form.
        return with(marker, I18n.get("taerra.chunks.level." + level) + " · " + count(facts.get("chunks")), rows);
    }

    /**
     * The row's label is translated from "taerra.chunks.detail.<key>", and its value is used as
     * given.
     */
    private static void row(final @NotNull List<List<String>> rows, final @NotNull String key,
            final String value) {
        rows.add(List.of(I18n.get("taerra.chunks.detail." + key), value));
    }

    /**
     * @return the count phrased in singular or plural
     */
    private static @NotNull String count(final String count) {
        // Only the exact string "1" takes the singular form; "01" or null take the plural.
        return I18n.get("1".equals(count) ? "taerra.chunks.count.one" : "taerra.chunks.count.other", count);
    }

    /**
     * Copies every field except the markers.
     */
    private static @NotNull Layer withMarkers(final @NotNull Layer layer, final @NotNull List<Marker> markers) {
        return new Layer(
                layer.id(),
                layer.label(),
                layer.shown(),
                layer.restricted(),
                layer.personal(),
                markers
        );
    }

    /**
     * Copies every field except the label and the details.
     */
    private static @NotNull Marker with(final @NotNull Marker marker, final String label,
            final List<List<String>> details) {
        return new Marker(
                marker.id(),
                label,
                marker.color(),
                marker.description(),
                marker.type(),
                details,
                marker.position(),
                marker.points(),
                marker.minY(),
                marker.maxY(),
                marker.hollow(),
                marker.fullHeight(),
                marker.smooth()
        );
    }
}
