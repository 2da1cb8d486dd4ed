/*
 * Serves the web map's HTTP endpoints: the index page and web manifest, client configuration,
 * world and sky lists, top-down and isometric tile images, pick buffers, player positions, marker
 * layers and player avatars. register must run before any request, because it calls load to read
 * the page template and manifest from the plugin's resources into the fields that the index and
 * manifest handlers read later. Tile and pick handlers share one flow: they parse the numeric path
 * segments, answer 400 to malformed input, answer 404 for worlds the viewer may not see, and then
 * hand the stored bytes to respondWithTile or respondWithPick. Those two helpers set caching
 * headers and answer matching conditional requests with 304. Viewer-dependent endpoints ask
 * Requests for the viewer of each request and pass it on to the list, player and marker sources.
 */
package net.evravia.taerra.web.http.route;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.marker.MarkerRegistryInternal;
import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.model.TileGeometry;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.rendering.iso.IsoTileGeometry;
import net.evravia.taerra.storage.EncodedTile;
import net.evravia.taerra.storage.TileStorage;
import net.evravia.taerra.web.auth.Viewer;
import net.evravia.taerra.web.http.Requests;
import net.evravia.taerra.web.http.SkyList;
import net.evravia.taerra.web.http.WorldList;
import net.evravia.taerra.web.marker.MarkerPayloadSerializer;
import net.evravia.taerra.web.player.PlayerAvatars;
import net.evravia.taerra.web.player.PlayerPositionBroadcaster;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MapRoutes implements Routes {

    private final Plugin plugin;
    private final Requests requests;
    private final TaerraConfig taerraConfig;
    private final WebSettings web;
    private final TileStorage tileStorage;
    private final MarkerRegistryInternal markers;
    private final PlayerPositionBroadcaster players;
    private final PlayerAvatars avatars;
    private final WorldList worldList;
    private final SkyList skyList;

    /**
     * Only load uses this mapper, to parse the manifest resource into a tree.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Stays empty if the plugin has no web/index.html resource, so the index route then serves an
     * empty page.
     */
    private String indexHtml = "";
    /**
     * Starts as an empty JSON object and keeps that value when web/manifest.json is absent.
     * Handlers copy it before they change it.
     */
    private ObjectNode manifest = JsonNodeFactory.instance.objectNode();

    public MapRoutes(
            final @NotNull Plugin plugin,
            final @NotNull Requests requests,
            final @NotNull TaerraConfig taerraConfig,
            final @NotNull WebSettings web,
            final @NotNull TileStorage tileStorage,
            final @NotNull MarkerRegistryInternal markers,
            final @NotNull PlayerPositionBroadcaster players,
            final @NotNull PlayerAvatars avatars,
            final @NotNull WorldList worldList,
            final @NotNull SkyList skyList
    ) {
        this.plugin = plugin;
        this.requests = requests;
        this.taerraConfig = taerraConfig;
        this.web = web;
        this.tileStorage = tileStorage;
        this.markers = markers;
        this.players = players;
        this.avatars = avatars;
        this.worldList = worldList;
        this.skyList = skyList;
    }

    @Override
    public void register(final @NotNull RoutesConfig routes) {
        // Page resources are read from the JAR once, when the routes are registered.
        load();

        // Segments in braces are read back with ctx.pathParam. For example,
        // /api/tiles/overworld/3/-2/5.png yields world "overworld", zoom "3", x "-2" and z "5",
        // all still as strings.
        routes.get("/", this::handleIndexRequest);
        routes.get("/api/config", this::handleConfigRequest);
        routes.get("/api/manifest.json", this::handleManifestRequest);
        routes.get("/api/worlds", this::handleWorldsRequest);
        routes.get("/api/sky", this::handleSkyRequest);
        routes.get("/api/tiles/{world}/{zoom}/{x}/{z}.png", this::handleTileRequest);
        routes.get("/api/iso/{world}/{rotation}/{zoom}/{x}/{y}.png", this::handleIsoTileRequest);
        routes.get("/api/iso/{world}/{rotation}/{x}/{y}.pick", this::handleIsoPickRequest);
        routes.get("/api/tiles/{world}/{x}/{z}.pick", this::handleTopDownPickRequest);
        routes.get("/api/players", this::handlePlayersRequest);
        routes.get("/api/markers/{world}", this::handleMarkersRequest);
        routes.get("/api/avatars/{uuid}.png", this::handleAvatarRequest);
    }

    /**
     * An empty Optional means storage holds no tile for the coordinate. The 404 is marked
     * no-store, so a browser does not keep the miss after the tile has been rendered.
     */
    private static void respondWithTile(final Context ctx, final Optional<EncodedTile> tile) {
        if (tile.isEmpty()) {
            ctx.header("Cache-Control", "no-store").status(404).result("Tile not found");
            return;
        }
        final EncodedTile encodedTile = tile.get();
        // Versioned URLs may be cached for long; unversioned ones always revalidate.
        final boolean versioned = ctx.queryParam("v") != null;
        // A versioned tile may be reused for a year without asking again. Without v, no-cache
        // makes the browser send If-None-Match on each use, and the comparison below answers that.
        ctx.header(
                        "Cache-Control",
                        versioned ? "private, max-age=31536000, immutable" : "no-cache"
                )
                .header("ETag", encodedTile.eTag());
        // If the browser already has this exact tile, it only needs the validator.
        if (encodedTile.eTag().equals(ctx.header("If-None-Match"))) {
            // The 304 has no body. The ETag header set above is still sent with it.
            ctx.status(304);
            return;
        }
        ctx.contentType("image/png").result(encodedTile.data());
    }

    /**
     * Works like respondWithTile, but the ETag is computed from the pick bytes on every request.
     * Found pick buffers are always sent as no-cache, whether or not a v query parameter is
     * present.
     */
    private static void respondWithPick(final Context ctx, final Optional<byte[]> pick) {
        if (pick.isEmpty()) {
            ctx.status(404).result("Pick buffer not found");
            return;
        }

        final String eTag = EncodedTile.eTagOf(pick.get());
        ctx.header("Cache-Control", "no-cache").header("ETag", eTag);
        if (eTag.equals(ctx.header("If-None-Match"))) {
            ctx.status(304);
            return;
        }

        ctx.contentType("application/octet-stream").result(pick.get());
    }

    /**
     * "&" must be replaced first, or the entities made by the later replacements would be escaped
     * again: "<" has to become "&lt;", not "&amp;lt;". Both quote kinds are escaped so the name
     * can go into attribute values as well as text.
     */
    private static String escapeHtml(final String text) {
        // For example, Tom & <Jerry> becomes Tom &amp; &lt;Jerry&gt;.
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // Absolutizes the preview image against the public URL and stamps the
    // configured server name in as the <title> and brand text.
    static String indexPage(final String template, final String name, final String publicUrl) {
        String html = template;
        // With an empty public URL, the template's relative og.png path is left in place.
        if (!publicUrl.isEmpty()) {
            try {
                // The replacement applies only to the exact text content="images/og.png".
                // toASCIIString percent-encodes any non-ASCII characters, so the attribute holds
                // plain ASCII.
                html = html.replace(
                        "content=\"images/og.png\"",
                        "content=\"" + URI.create(publicUrl + "/images/og.png").toASCIIString() + "\""
                );
            } catch (final IllegalArgumentException ignored) {
                // Malformed public-url: the relative fallback stays.
            }
        }

        // Without a configured name, the template keeps its default title, og tags and hidden
        // brand span.
        if (name.isEmpty()) {
            return html;
        }

        // The name is escaped once and then reused in both text and attribute positions.
        final String escaped = escapeHtml(name);
        // Each replacement matches one exact template string, and a string that is not found
        // leaves that spot at its default. Dropping the hidden attribute from the brand span makes
        // the name visible.
        return html.replace("<title>TAERRA</title>", "<title>" + escaped + "</title>")
                .replace("content=\"TAERRA\" property=\"og:title\"", "content=\"" + escaped + "\" property=\"og:title\"")
                .replace("content=\"TAERRA\" property=\"og:image:alt\"", "content=\"" + escaped + "\" property=\"og:image:alt\"")
                .replace(
                        "<span class=\"server-name\" hidden id=\"server-name\"></span>",
                        "<span class=\"server-name\" id=\"server-name\">" + escaped + "</span>"
                );
    }

    /**
     * Both resources are opened in one try-with-resources block and closed together. A missing
     * resource comes back as null and leaves its field at the default. Read errors are rethrown as
     * UncheckedIOException, so the failure propagates out of register.
     */
    private void load() {
        try (final @Nullable InputStream index = plugin.getResource("web/index.html");
             final @Nullable InputStream manifest = plugin.getResource("web/manifest.json")) {
            if (index != null) {
                this.indexHtml = new String(index.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (manifest != null) {
                // The cast requires the manifest's top level to be a JSON object. A top-level
                // array would throw ClassCastException here.
                this.manifest = (ObjectNode) mapper.readTree(manifest);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The page is rebuilt on every request: web.name() and web.publicUrl() are read each time,
     * while the template itself was fixed when load ran.
     */
    private void handleIndexRequest(final Context ctx) {
        // The page is always revalidated.
        ctx.header("Cache-Control", "no-cache").html(indexPage(
                indexHtml,
                web.name(),
                web.publicUrl()
        ));
    }

    private void handleConfigRequest(final Context ctx) {
        final String name = web.name();
        // Map.of rejects null values, so web.name() must not return null here. The zoom constants
        // are what the client is told. Requests are checked separately by isValidLeafletZoom,
        // against the same constants.
        ctx.json(Map.of(
                "name", name,
                "tileSize", TileGeometry.TILE_SIZE,
                "maxZoom", TileGeometry.LEAFLET_GROUND_ZOOM,
                "isometric", Map.of(
                        "tileSize", IsoTileGeometry.TILE_SIZE,
                        "maxZoom", IsoTileGeometry.LEAFLET_GROUND_ZOOM,
                        "blockWidth", IsoTileGeometry.BASE_BLOCK_WIDTH
                )
        ));
    }

    /**
     * The stored manifest is deep-copied, so putting the name never alters the shared template
     * that later requests copy from. Concurrent requests each edit their own copy.
     */
    private void handleManifestRequest(final Context ctx) {
        final ObjectNode manifest = this.manifest.deepCopy();
        final String name = web.name();
        // An empty name keeps the manifest's own name and short_name values.
        if (!name.isEmpty()) {
            manifest.put("name", name).put("short_name", name);
        }
        ctx.header("Cache-Control", "no-cache")
                .contentType("application/manifest+json")
                .result(manifest.toString());
    }

    /**
     * The list depends on the viewer, so it is never stored by caches.
     */
    private void handleWorldsRequest(final Context ctx) {
        ctx.header("Cache-Control", "no-store")
                .json(worldList.visibleTo(requests.viewer(ctx)));
    }

    /**
     * The sky list's output is passed straight to result(), so the JSON content type has to be set
     * by hand, unlike ctx.json.
     */
    private void handleSkyRequest(final Context ctx) {
        ctx.header("Cache-Control", "no-store")
                .contentType("application/json")
                .result(skyList.visibleTo(requests.viewer(ctx)));
    }

    /**
     * Checks run in a fixed order. Malformed numbers and unsupported zooms get 400 before any
     * world lookup, and a world the viewer may not see gets 404 without touching storage.
     */
    private void handleTileRequest(final Context ctx) {
        final int leafletZoom;
        final int x, z;
        try {
            // Integer.parseInt accepts a leading minus, so negative coordinates such as x = -3
            // pass. Values outside the int range throw NumberFormatException and get 400.
            leafletZoom = Integer.parseInt(ctx.pathParam("zoom"));
            x = Integer.parseInt(ctx.pathParam("x"));
            z = Integer.parseInt(ctx.pathParam("z"));
        } catch (final NumberFormatException e) {
            ctx.status(400).result("Invalid coordinates");
            return;
        }

        if (!TileGeometry.isValidLeafletZoom(leafletZoom)) {
            ctx.status(400).result("Invalid zoom level");
            return;
        }

        final String worldName = ctx.pathParam("world");
        if (!requests.visible(ctx, worldName)) {
            ctx.status(404).result("World not found");
            return;
        }

        // Leaflet's zoom numbering is converted into the storage zoom before the tile key is
        // built. Only zooms accepted by isValidLeafletZoom above reach this conversion.
        final int ourZoom = TileGeometry.fromLeafletZoom(leafletZoom);
        final TileCoordinate coord = TileCoordinate.topDown(worldName, ourZoom, x, z);
        respondWithTile(ctx, tileStorage.readEncodedTile(coord));
    }

    /**
     * Follows the same flow as handleTileRequest, with an extra rotation segment and y in place of
     * z. A rotation index that parses but maps to no rotation gets 404, not 400.
     */
    private void handleIsoTileRequest(final Context ctx) {
        final int rotationIndex, leafletZoom;
        final int x, y;
        try {
            rotationIndex = Integer.parseInt(ctx.pathParam("rotation"));
            leafletZoom = Integer.parseInt(ctx.pathParam("zoom"));
            x = Integer.parseInt(ctx.pathParam("x"));
            y = Integer.parseInt(ctx.pathParam("y"));
        } catch (final NumberFormatException e) {
            ctx.status(400).result("Invalid coordinates");
            return;
        }

        if (!IsoTileGeometry.isValidLeafletZoom(leafletZoom)) {
            ctx.status(400).result("Invalid zoom level");
            return;
        }

        // A null result means no rotation is served for that index.
        final @Nullable MapRotation rotation = MapRotation.ofIndex(rotationIndex);
        if (rotation == null) {
            ctx.status(404).result("Rotation not served");
            return;
        }

        final String worldName = ctx.pathParam("world");
        if (!requests.visible(ctx, worldName)) {
            ctx.status(404).result("World not found");
            return;
        }

        respondWithTile(ctx, tileStorage.readEncodedTile(TileCoordinate.isometric(
                worldName,
                rotation,
                IsoTileGeometry.fromLeafletZoom(leafletZoom),
                x,
                y
        )));
    }

    // Pick buffers are read at zoom 0 only.
    private void handleIsoPickRequest(final Context ctx) {
        final int rotationIndex, x, y;
        try {
            rotationIndex = Integer.parseInt(ctx.pathParam("rotation"));
            x = Integer.parseInt(ctx.pathParam("x"));
            y = Integer.parseInt(ctx.pathParam("y"));
        } catch (final NumberFormatException e) {
            ctx.status(400).result("Invalid coordinates");
            return;
        }
        final @Nullable MapRotation rotation = MapRotation.ofIndex(rotationIndex);
        final String worldName = ctx.pathParam("world");
        // A bad rotation and a hidden world produce the same 404 body, so the response does not
        // show which check failed.
        if (rotation == null || !requests.visible(ctx, worldName)) {
            ctx.status(404).result("Not found");
            return;
        }

        // The path has no zoom segment, so the coordinate always uses zoom 0.
        respondWithPick(ctx, tileStorage.readPick(TileCoordinate.isometric(worldName, rotation, 0, x, y)));
    }

    /**
     * Top-down counterpart of handleIsoPickRequest: it has no rotation, uses x and z, and uses
     * zoom 0.
     */
    private void handleTopDownPickRequest(final Context ctx) {
        final int x, z;
        try {
            x = Integer.parseInt(ctx.pathParam("x"));
            z = Integer.parseInt(ctx.pathParam("z"));
        } catch (final NumberFormatException e) {
            ctx.status(400).result("Invalid coordinates");
            return;
        }
        final String worldName = ctx.pathParam("world");
        if (!requests.visible(ctx, worldName)) {
            ctx.status(404).result("Not found");
            return;
        }

        respondWithPick(ctx, tileStorage.readPick(TileCoordinate.topDown(worldName, 0, x, z)));
    }

    /**
     * The body comes from players.players for this viewer, and no-cache makes every poll
     * revalidate.
     */
    private void handlePlayersRequest(final Context ctx) {
        ctx.header("Cache-Control", "no-cache")
                .contentType("application/json")
                .result(players.players(requests.viewer(ctx)));
    }

    private void handleMarkersRequest(final Context ctx) {
        final String worldName = ctx.pathParam("world");
        final Viewer viewer = requests.viewer(ctx);
        // Marker locations must not leak the existence of unserved worlds.
        if (!viewer.canSee(taerraConfig, worldName)) {
            ctx.status(404).result("Not found");
            return;
        }

        // Layers the viewer may not see are dropped; the personal layer only
        // shows to viewers who can keep personal markers.
        final Predicate<String> visible = layer -> viewer.canSeeLayer(taerraConfig, layer)
                && (viewer.canKeepPersonalMarkers() || !layer.equals("personal"));

        // The viewer's own player markers come first, then the world's markers.
        final List<Map<String, Object>> layers = new ArrayList<>(
                viewer.uuid() == null
                        ? List.of()
                        : MarkerPayloadSerializer.player(
                                markers.playerLayers(),
                                viewer.uuid(),
                                worldName,
                                visible,
                                taerraConfig::layerPrivate
                        )
        );
        // The same visibility predicate and privacy lookup are applied to the world's own layers.
        layers.addAll(MarkerPayloadSerializer.world(markers, worldName, visible, taerraConfig::layerPrivate));
        ctx.header("Cache-Control", "no-cache").json(layers);
    }

    private void handleAvatarRequest(final Context ctx) {
        final UUID uuid;
        try {
            // A segment that is not a UUID string makes fromString throw, which becomes 400.
            uuid = UUID.fromString(ctx.pathParam("uuid"));
        } catch (final IllegalArgumentException ignored) {
            ctx.status(400).result("Invalid UUID");
            return;
        }

        // The viewer's canSeeHidden flag is passed so that players.shown can decide whether a
        // hidden player counts. A null result is treated like an unknown player.
        final @Nullable Player player = players.shown(
                uuid,
                requests.viewer(ctx).canSeeHidden()
        );
        // The world check uses the player's current world, so an avatar stops being served while
        // its player is in a world hidden from the viewer. avatars.png is called only after both
        // checks pass.
        final byte @Nullable [] png = player != null
                && requests.visible(ctx, WorldKeys.id(player.getWorld()))
                ? avatars.png(player) : null;
        if (png == null) {
            // Unknown, hidden and not visible players all look the same from the outside.
            ctx.header("Cache-Control", "no-store").status(404).result("Avatar not found");
            return;
        }
        // The avatar is cached for an hour. private keeps shared caches from storing an answer
        // that depends on the viewer.
        ctx.header("Cache-Control", "private, max-age=3600")
                .contentType("image/png")
                .result(png);
    }
}
