package net.evravia.taerra.model;

import org.jetbrains.annotations.NotNull;

public final class TileGeometry {
    /**
     * Dimensions of top-down cache tiles in pixels (default zoom level 0).
     */
    public static final int TILE_SIZE = MapView.TOP_DOWN.tilePixels();
    /**
     * The maximum zoom level supported.
     */
    public static final int MAX_ZOOM = 12;
    /**
     * Leaflet zoom level where one raw terrain pixel equals one block (Zoom 0).
     */
    public static final int LEAFLET_GROUND_ZOOM = 4;


    private TileGeometry() {
    }

    /**
     * Gets how many world blocks wide/tall a tile is at the given zoom level.
     *
     * @param zoom The zoom level.
     * @return The size of the tile in blocks.
     */
    public static int blocksPerTile(final int zoom) {
        // Expects zoom 0..MAX_ZOOM. Zoom 0 gives 64 blocks, zoom 3 gives 512 (one region) and zoom
        // 12 gives 262144.
        return TILE_SIZE << zoom;
    }

    /**
     * Converts a cache zoom level to a Leaflet zoom level.
     *
     * @param zoom Cache zoom level.
     * @return Leaflet zoom level.
     */
    public static int toLeafletZoom(final int zoom) {
        // Cache zoom 0 maps to Leaflet zoom 4, and cache zoom 12 maps to Leaflet zoom -8.
        return LEAFLET_GROUND_ZOOM - zoom;
    }

    /**
     * Converts a Leaflet zoom level to a cache zoom level.
     *
     * @param leafletZoom Leaflet zoom level.
     * @return Cache zoom level.
     */
    public static int fromLeafletZoom(final int leafletZoom) {
        // Uses the same formula as toLeafletZoom, because the mapping is its own inverse.
        return LEAFLET_GROUND_ZOOM - leafletZoom;
    }

    /**
     * Whether the given Leaflet zoom maps to a supported cache zoom level.
     *
     * @param leafletZoom Leaflet zoom level.
     * @return {@code true} if a tile exists at that zoom.
     */
    public static boolean isValidLeafletZoom(final int leafletZoom) {
        // Accepts Leaflet zooms -8..4, which are exactly cache zooms 0..MAX_ZOOM.
        return leafletZoom <= LEAFLET_GROUND_ZOOM && leafletZoom >= LEAFLET_GROUND_ZOOM - MAX_ZOOM;
    }

    /**
     * Converts world block coordinates to the tile coordinate containing them.
     *
     * @param blockX X block coordinate.
     * @param blockZ Z block coordinate.
     * @param zoom   The zoom level.
     * @param worldName The world name.
     * @return The tile coordinate.
     */
    public static @NotNull TileCoordinate blockToTile(
            final int blockX,
            final int blockZ,
            final int zoom,
            final String worldName
    ) {
        // Tile span comes from the top-down tile size, and the result is always a top-down tile.
        final int blocksPerTile = blocksPerTile(zoom);
        return TileCoordinate.topDown(worldName, zoom, Math.floorDiv(blockX, blocksPerTile),
                Math.floorDiv(blockZ, blocksPerTile));
    }

    /**
     * Converts chunk coordinates to the tile coordinate containing them.
     *
     * @param chunkX  X chunk coordinate.
     * @param chunkZ  Z chunk coordinate.
     * @param zoom    The zoom level.
     * @param worldName The world name.
     * @return The tile coordinate.
     */
    public static @NotNull TileCoordinate chunkToTile(
            final int chunkX,
            final int chunkZ,
            final int zoom,
            final String worldName
    ) {
        // Uses the chunk's minimum block, 16 per chunk. Tiles are at least 64 blocks wide, so a
        // chunk never straddles two tiles. Example: chunk -1 gives block -16, which is zoom-0 tile
        // -1.
        return blockToTile(chunkX * 16, chunkZ * 16, zoom, worldName);
    }
}
