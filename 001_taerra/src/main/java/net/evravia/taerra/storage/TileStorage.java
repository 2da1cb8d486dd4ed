package net.evravia.taerra.storage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * High-level API for working with tiles on disk.
 *
 * <p>This class handles reading, writing, and listing tiles. It manages a directory
 * structure: {@code <view>/<world>/[<rotation>/]<zoom>/<x>/<z>.png}
 * Tiles are stored as PNG images organized by coordinate.
 *
 * <p>For rotated views the rotation is part of the layout; for unrotated views it is not.
 */
public sealed interface TileStorage
        permits TileStorageImpl {

    /**
     * Gets the file location for a tile.
     *
     * @param coord the tile coordinate
     * @return the PNG file location
     */
    @NotNull
    File tileFile(@NotNull TileCoordinate coord);

    /**
     * Saves a tile image to disk as PNG.
     *
     * <p>Re-saving byte-identical content only refreshes the file's modification time
     * instead of rewriting it.
     *
     * @param coord the tile coordinate
     * @param image the image to save
     * @return true if the file was (re)written, false if unchanged and skipped
     * @throws IOException if saving fails
     */
    boolean saveTile(@NotNull TileCoordinate coord, @NotNull BufferedImage image) throws IOException;

    /**
     * Deletes a tile and its pick buffer from disk.
     *
     * @param coord the tile coordinate
     * @return true if the file was deleted, false otherwise
     */
    boolean deleteTile(@NotNull TileCoordinate coord);

    /**
     * Lists the tile coordinates present on disk at the view, rotation and zoom level
     * of this coordinate.
     *
     * @param level a coordinate selecting the view level
     * @return the tile coordinates currently stored for that level
     */
    @NotNull
    List<TileCoordinate> tilesAt(@NotNull TileCoordinate level);

    /**
     * Lists the tiles of one world (plain identifier form) across all views/rotations
     * that have not been modified since the given instant.
     *
     * @param worldName the world in plain identifier form
     * @param cutoffMillis epoch milliseconds; tiles older than this qualify
     * @return the coordinates (all zoom levels) not modified since the cutoff
     * @throws IOException if traversing the directories fails
     */
    @NotNull
    List<TileCoordinate> tilesOlderThan(@NotNull String worldName, long cutoffMillis) throws IOException;

    /**
     * Reads a PNG tile's encoded bytes together with their {@code "size-checksum"}
     * entity tag through the encoded-byte cache.
     *
     * @param coord the tile coordinate
     * @return the PNG bytes with their ETag, or empty if the tile does not exist
     */
    @NotNull
    Optional<EncodedTile> readEncodedTile(@NotNull TileCoordinate coord);

    /**
     * Reads and decodes a PNG tile from disk.
     *
     * @param coord the tile coordinate
     * @return an Optional containing the image, or empty if not found
     */
    @NotNull
    Optional<BufferedImage> loadTile(@NotNull TileCoordinate coord);

    /**
     * Saves a packed pick buffer next to its tile.
     *
     * @param coord the tile coordinate
     * @param data the packed pick buffer
     * @throws IOException if saving fails
     */
    void savePick(@NotNull TileCoordinate coord, final byte @NotNull [] data) throws IOException;

    /**
     * Reads a pick buffer, rewriting legacy-format files in the current format.
     *
     * @param coord the tile coordinate
     * @return the serialized pick buffer, or empty if missing or no longer readable
     */
    @NotNull
    Optional<byte[]> readPick(@NotNull TileCoordinate coord);

    /**
     * Resizes the encoded-byte cache.
     *
     * @param maxEncodedTiles the new maximum number of cached encoded tiles
     */
    void resize(int maxEncodedTiles);
}
