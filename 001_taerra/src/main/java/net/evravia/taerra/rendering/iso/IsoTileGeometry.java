package net.evravia.taerra.rendering.iso;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.model.MapView;
import net.evravia.taerra.model.RegionCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Isometric tile addressing for the renderer and the request layer.
 *
 * <p>
 * Tile zoom 0 is the base zoom with {@link #BASE_BLOCK_WIDTH} pixels per block; every
 * higher tile zoom covers twice the screen area per tile edge. Leaflet levels count the
 * other way, see {@link #toLeafletZoom(int)}.
 */
public final class IsoTileGeometry {

    /**
     * Tile edge length in pixels.
     */
    public static final int TILE_SIZE = MapView.ISOMETRIC.tilePixels();

    /**
     * Greatest supported tile zoom.
     */
    public static final int MAX_ZOOM = 12;

    /**
     * Leaflet level of tile zoom 0.
     */
    public static final int LEAFLET_GROUND_ZOOM = 4;

    /**
     * Diagonal block width at tile zoom 0.
     */
    public static final int BASE_BLOCK_WIDTH = 8;

    /**
     * Chunk face length in blocks.
     */
    public static final int CHUNK_SIZE = 16;

    /**
     * Surface height assumed when mapping a tile center back to a block for its locality.
     */
    private static final int LOCALITY_SEA_LEVEL = 64;

    /**
     * Width 8 gives a half width of 4 and a quarter width of 2. All base-zoom bounds below use
     * these values.
     */
    @NotNull
    private static final IsoProjection BASE_PROJECTION =
            IsoProjection.ofBlockWidth(BASE_BLOCK_WIDTH);

    private IsoTileGeometry() {
    }

    /**
     * Reports the projection of tile zoom 0.
     *
     * @return the base projection
     */
    public static IsoProjection projection() {
        return BASE_PROJECTION;
    }

    /**
     * Reports the screen square covered by one tile at a zoom level.
     *
     * @param zoom the tile zoom, zero or positive
     * @return the side length of the square in pixels
     */
    public static long screenPixelsPerTile(final int zoom) {
        // Each zoom step doubles the edge, so zoom 3 covers 8 × TILE_SIZE. Widening to long before
        // the shift keeps MAX_ZOOM in range.
        return (long) TILE_SIZE << zoom;
    }

    /**
     * Maps a tile zoom to its Leaflet level.
     *
     * @param zoom the tile zoom, zero to {@link #MAX_ZOOM}
     * @return the Leaflet level, {@code 4} down to {@code 4-MAX_ZOOM}
     */
    public static int toLeafletZoom(final int zoom) {
        // The mapping is its own inverse, so fromLeafletZoom uses the same formula. Zoom 0 maps to
        // 4 and MAX_ZOOM maps to -8.
        return LEAFLET_GROUND_ZOOM - zoom;
    }

    /**
     * Maps a Leaflet level back to its tile zoom.
     *
     * @param leafletZoom a Leaflet level
     * @return the tile zoom
     */
    public static int fromLeafletZoom(final int leafletZoom) {
        return LEAFLET_GROUND_ZOOM - leafletZoom;
    }

    /**
     * Reports whether a Leaflet level is within the supported range.
     *
     * @param leafletZoom the level
     * @return {@code true} when the level is supported
     */
    public static boolean isValidLeafletZoom(final int leafletZoom) {
        // Accepts Leaflet levels -8 through 4 inclusive.
        return leafletZoom <= LEAFLET_GROUND_ZOOM
                && leafletZoom >= toLeafletZoom(MAX_ZOOM);
    }

    /**
     * Reports the bounding screen box of a tile, inclusive on both edges.
     *
     * @param tileX the tile column
     * @param tileY the tile row
     * @param zoom  the tile zoom
     * @return the inclusive screen bounds
     */
    public static ScreenBounds tileBounds(
            final int tileX,
            final int tileY,
            final int zoom
    ) {
        final long pixelsPerTile = screenPixelsPerTile(zoom);
        // The int tile index times a long gives a long product, so large indices do not overflow.
        final long originX = tileX * pixelsPerTile;
        final long originY = tileY * pixelsPerTile;
        return new ScreenBounds(
                originX,
                originY,
                originX + pixelsPerTile - 1,
                originY + pixelsPerTile - 1
        );
    }

    /**
     * Maps a screen x coordinate to its tile column.
     *
     * @param screenX the screen x coordinate
     * @param zoom    the tile zoom
     * @return the tile column
     */
    public static int screenToTileX(final long screenX, final int zoom) {
        // floorDiv sends negative screen coordinates to negative tiles; -1 maps to tile -1, not 0.
        // toIntExact throws when the result leaves int range.
        return Math.toIntExact(Math.floorDiv(screenX, screenPixelsPerTile(zoom)));
    }

    /**
     * Maps a screen y coordinate to its tile row.
     *
     * @param screenY the screen y coordinate
     * @param zoom    the tile zoom
     * @return the tile row
     */
    public static int screenToTileY(final long screenY, final int zoom) {
        return Math.toIntExact(Math.floorDiv(screenY, screenPixelsPerTile(zoom)));
    }

    /**
     * Reports the screen area a chunk can paint.
     *
     * @param chunkX     the chunk x index
     * @param chunkZ     the chunk z index
     * @param lowestY    the lowest surface y the chunk can contain
     * @param maxTopY    the highest surface y the chunk can contain
     * @param rotation   the render rotation
     * @return the screen bounds of the chunk area
     */
    public static ScreenBounds chunkScreenBounds(
            final int chunkX,
            final int chunkZ,
            final int lowestY,
            final int maxTopY,
            final MapRotation rotation
    ) {
        // Widened to long before multiplying by the chunk size.
        return blockAreaScreenBounds(
                chunkX * (long) CHUNK_SIZE,
                chunkZ * (long) CHUNK_SIZE,
                CHUNK_SIZE,
                lowestY,
                maxTopY,
                rotation
        );
    }

    /**
     * Reports the screen area a square block area can paint.
     *
     * @param firstBlockX the smallest world x of the area
     * @param firstBlockZ the smallest world z of the area
     * @param size        the side length in blocks
     * @param lowestY     the lowest surface y the area can contain
     * @param maxTopY     the highest surface y the area can contain
     * @param rotation    the render rotation
     * @return the screen bounds of the area
     */
    public static ScreenBounds blockAreaScreenBounds(
            final long firstBlockX,
            final long firstBlockZ,
            final int size,
            final int lowestY,
            final int maxTopY,
            final MapRotation rotation
    ) {
        final int halfWidth = BASE_PROJECTION.halfWidth();
        final int quarterWidth = BASE_PROJECTION.quarterWidth();
        // Both opposite corners are rotated and the minimum taken, since a rotation can flip
        // either axis. The rotated square is still size blocks wide.
        final long cornerX = rotation.rotatedX(firstBlockX, firstBlockZ);
        final long cornerZ = rotation.rotatedZ(firstBlockX, firstBlockZ);
        final long oppositeX = rotation.rotatedX(
                firstBlockX + size - 1,
                firstBlockZ + size - 1
        );
        final long oppositeZ = rotation.rotatedZ(
                firstBlockX + size - 1,
                firstBlockZ + size - 1
        );
        final long firstRotatedX = Math.min(cornerX, oppositeX);
        final long firstRotatedZ = Math.min(cornerZ, oppositeZ);
        final long lastRotatedX = firstRotatedX + size - 1;
        final long lastRotatedZ = firstRotatedZ + size - 1;
        // The widths reach one half width past each corner column, matching firstColumnOffset and
        // lastColumnOffset. For rotated corner 0,0 with size 16 this gives -64..63, which is 128
        // pixels, or 16 blocks × 8.
        final long minX = (firstRotatedX - lastRotatedZ) * halfWidth - halfWidth;
        final long maxX = (lastRotatedX - firstRotatedZ) * halfWidth + halfWidth - 1;
        // The top edge uses one block above maxTopY.
        final long minY = (firstRotatedX + firstRotatedZ) * quarterWidth
                - (long) (maxTopY + 1) * halfWidth;
        // The bottom edge adds one block screen height below the projected lowestY + 1, covering
        // the side faces.
        final long maxY = (lastRotatedX + lastRotatedZ) * quarterWidth
                - ((long) lowestY + 1) * halfWidth
                + BASE_PROJECTION.blockScreenHeight()
                - 1;
        return new ScreenBounds(minX, minY, maxX, maxY);
    }

    /**
     * Reports the locality of the block under a tile's center, assuming a surface at
     * {@link #LOCALITY_SEA_LEVEL}.
     *
     * @param rotation the render rotation
     * @param tileX    the tile column
     * @param tileY    the tile row
     * @return the encoded locality key
     */
    public static long localityKey(
            final MapRotation rotation,
            final int tileX,
            final int tileY
    ) {
        // The centre pixel of the tile at base zoom.
        final long centerX = (long) tileX * TILE_SIZE + TILE_SIZE / 2;
        final long centerY = (long) tileY * TILE_SIZE + TILE_SIZE / 2;
        // Recovers x - z from screen x and x + z from screen y at the assumed height. A screen
        // point at 0,0 gives difference 0 and sum 128, so rotated block 64,64.
        final long difference = Math.floorDiv(centerX, BASE_PROJECTION.halfWidth());
        final long sum = Math.floorDiv(
                centerY + (long) LOCALITY_SEA_LEVEL * BASE_PROJECTION.halfWidth(),
                BASE_PROJECTION.quarterWidth()
        );
        // Invert the projection from x + z and x - z back to rotated block coordinates.
        final int rotatedX = Math.toIntExact(Math.floorDiv(sum + difference, 2));
        // floorDiv keeps the halving consistent for negative sums and differences.
        final int rotatedZ = Math.toIntExact(Math.floorDiv(sum - difference, 2));
        return RegionCoordinate.locality(
                rotation.worldX(rotatedX, rotatedZ),
                rotation.worldZ(rotatedX, rotatedZ)
        );
    }

    /**
     * Visits every base zoom tile whose screen area a square block area can paint.
     *
     * @param firstBlockX the smallest world x of the area
     * @param firstBlockZ the smallest world z of the area
     * @param size        the side length in blocks
     * @param minWorldY   the lowest considered surface y, inclusive
     * @param maxWorldY   the upper bound considered surface y, exclusive
     * @param rotation    the render rotation
     * @param visitor     the visitor invoked once per tile
     */
    public static void forEachTileCovering(
            final long firstBlockX,
            final long firstBlockZ,
            final int size,
            final int minWorldY,
            final int maxWorldY,
            final MapRotation rotation,
            final TileVisitor visitor
    ) {
        // maxWorldY is exclusive here, so its inclusive top is maxWorldY - 1.
        final ScreenBounds bounds = blockAreaScreenBounds(
                firstBlockX,
                firstBlockZ,
                size,
                minWorldY,
                maxWorldY - 1,
                rotation
        );
        // Always addresses base-zoom tiles, whatever zoom the caller renders.
        final int firstTileX = screenToTileX(bounds.minX(), 0);
        final int lastTileX = screenToTileX(bounds.maxX(), 0);
        final int firstTileY = screenToTileY(bounds.minY(), 0);
        final int lastTileY = screenToTileY(bounds.maxY(), 0);
        for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
            for (int tileY = firstTileY; tileY <= lastTileY; tileY++) {
                visitor.visit(tileX, tileY);
            }
        }
    }

    /**
     * Visits the world chunk coordinates whose screen area might overlap bounds.
     *
     * <p>
     * Candidates are walked by the difference and the sum of their rotated chunk
     * coordinates, keeping only pairs of equal parity.
     *
     * @param bounds    the screen bounds to cover
     * @param minWorldY the lowest considered surface y
     * @param maxWorldY the upper considered surface y
     * @param rotation  the render rotation
     * @param visitor   the visitor invoked once per candidate chunk
     */
    public static void forEachCandidateChunk(
            final ScreenBounds bounds,
            final int minWorldY,
            final int maxWorldY,
            final MapRotation rotation,
            final ChunkVisitor visitor
    ) {
        final int halfWidth = BASE_PROJECTION.halfWidth();
        final int quarterWidth = BASE_PROJECTION.quarterWidth();
        // One chunk step in difference moves 64 screen pixels across. One step in sum moves 32
        // pixels down.
        final long horizontalStep = (long) CHUNK_SIZE * halfWidth;
        final long verticalStep = (long) CHUNK_SIZE * quarterWidth;
        // The difference range is inclusive on both ends and is widened by one chunk step on each
        // side.
        final long minDifference = Math.ceilDiv(bounds.minX() - horizontalStep + 1, horizontalStep);
        final long maxDifference = Math.floorDiv(bounds.maxX() + horizontalStep, horizontalStep);
        final long minSumNumerator = bounds.minY()
                + (minWorldY + 1L) * halfWidth
                - BASE_PROJECTION.blockScreenHeight()
                + 1
                - 30L * quarterWidth;
        final long minSum = Math.ceilDiv(minSumNumerator, verticalStep);
        final long maxSum = Math.floorDiv(
                bounds.maxY() + (long) maxWorldY * halfWidth,
                verticalStep
        );
        for (long difference = minDifference; difference <= maxDifference; difference++) {
            // Sum and difference must share their parity.
            long sum = minSum;
            // + binds tighter than &, so this tests the parity of sum + difference. The test also
            // holds for negative values.
            if ((sum + difference & 1L) != 0) {
                sum++;
            }
            for (; sum <= maxSum; sum += 2) {
                // Sum plus difference is even, so both halves are exact.
                final int rotatedChunkX = Math.toIntExact((sum + difference) / 2);
                // sum - difference is even too, so this halving is exact for negative values as
                // well.
                final int rotatedChunkZ = Math.toIntExact((sum - difference) / 2);
                visitor.visit(
                        rotation.worldX(rotatedChunkX, rotatedChunkZ),
                        rotation.worldZ(rotatedChunkX, rotatedChunkZ)
                );
            }
        }
    }
}
