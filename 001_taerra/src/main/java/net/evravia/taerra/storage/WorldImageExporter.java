/*
 * Streams a whole map layer into a single PNG file. export lists the layer's tiles once to get
 * their bounding box and a set of present coordinates, then gives write a callback that loads each
 * present tile on demand. write fills one tile-high strip of pixels at a time, Sub-filters each
 * row with encodeRow, deflates it, and writes the surrounding chunks with writeChunk. All output
 * goes to a sibling temporary file, which replaces the target only once the last chunk is written.
 */
package net.evravia.taerra.storage;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the complete PNG of one map layer.
 *
 * <p>The image is streamed in strips one tile high spanning the full width, so only one strip of pixels is held in
 * memory at any time. Missing tiles are left transparent.</p>
 */
public final class WorldImageExporter {

    static final byte @NotNull [] IDAT = "IDAT".getBytes(StandardCharsets.US_ASCII);
    private static final byte @NotNull [] SIGNATURE = {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    private static final byte @NotNull [] IHDR = "IHDR".getBytes(StandardCharsets.US_ASCII);
    private static final byte @NotNull [] IEND = "IEND".getBytes(StandardCharsets.US_ASCII);
    private static final byte FILTER_SUB = 1;
    /**
     * Cap on the ints in one strip, which is tilesX * size * size. With 256-pixel tiles, 512 tiles
     * across reach it exactly and 513 are rejected.
     */
    private static final long MAX_STRIP_PIXELS = 32L * 1024 * 1024;

    private WorldImageExporter() {
    }

    /**
     * Writes the image of the layer described by {@code layer} to {@code target} through a temporary file.
     *
     * @return the written image, or {@code null} when the layer contains no tiles at all
     */
    public static @Nullable WorldImageExport export(
        final @NotNull TileStorage storage,
        final @NotNull TileCoordinate layer,
        final @NotNull Path target
    ) throws IOException {
        TileCoordinate origin = layer.at(layer.zoom(), 0, 0);
        Set<Long> present = new HashSet<>();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // One pass fills the set keyed by key and widens the bounding box, so gaps need no storage
        // lookup later.
        for (TileCoordinate tile : storage.tilesAt(origin)) {
            present.add(key(tile.x(), tile.z()));
            minX = Math.min(minX, tile.x());
            maxX = Math.max(maxX, tile.x());
            minZ = Math.min(minZ, tile.z());
            maxZ = Math.max(maxZ, tile.z());
        }
        if (present.isEmpty()) {
            return null;
        }
        int originX = minX;
        int originZ = minZ;
        int size = origin.view().tilePixels(origin.zoom());
        // Computed in long so the product cannot overflow. It equals the length of the strip
        // buffer that write allocates.
        if ((long) (maxX - minX + 1) * size * size > MAX_STRIP_PIXELS) {
            throw new IOException("The image is too wide to export at zoom " + origin.zoom() + ", use a higher zoom");
        }
        // Maps strip-relative indexes to absolute coordinates, so with minX of -2, tileX 0 is x
        // -2. Absent keys and empty loads both give null, and a null tile stays transparent.
        write(target, size, maxX - minX + 1, maxZ - minZ + 1, (tileX, tileZ) -> {
            int x = originX + tileX;
            int z = originZ + tileZ;
            return present.contains(key(x, z))
                ? storage.loadTile(origin.at(origin.zoom(), x, z)).orElse(null)
                : null;
        });
        return new WorldImageExport(
            target,
            (maxX - minX + 1) * size,
            (maxZ - minZ + 1) * size,
            present.size(),
            Files.size(target)
        );
    }

    static void write(
        final @NotNull Path target,
        final int size,
        final int tilesX,
        final int tilesZ,
        final @NotNull ExportTileSource tiles
    ) throws IOException {
        int width = Math.multiplyExact(tilesX, size);
        int height = Math.multiplyExact(tilesZ, size);
        int[] strip = new int[Math.multiplyExact(width, size)];
        byte[] row = new byte[Math.addExact(Math.multiplyExact(width, 4), 1)];
        row[0] = FILTER_SUB;
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        // Because the deflater is passed in, closing the DeflaterOutputStream does not release it,
        // so end is called in the finally block.
        Deflater deflater = new Deflater();
        try (OutputStream file = new BufferedOutputStream(Files.newOutputStream(temp), 65536)) {
            file.write(SIGNATURE);
            // Header data is width and height as big-endian ints, then bit depth 8, color type 6
            // for RGBA, and zero compression, filter and interlace methods. This matches the four
            // bytes per pixel that encodeRow emits.
            writeChunk(file, IHDR, new byte[]{
                (byte) (width >>> 24), (byte) (width >>> 16), (byte) (width >>> 8), (byte) width,
                (byte) (height >>> 24), (byte) (height >>> 16), (byte) (height >>> 8), (byte) height,
                8, 6, 0, 0, 0
            }, 0, 13);
            try (DeflaterOutputStream idat = new DeflaterOutputStream(
                new IdatChunkOutputStream(file),
                deflater,
                65536
            )) {
                for (int tileZ = 0; tileZ < tilesZ; tileZ++) {
                    // Zero is transparent in ARGB, so missing tiles stay clear and no pixels carry
                    // over from the previous strip.
                    Arrays.fill(strip, 0);
                    for (int tileX = 0; tileX < tilesX; tileX++) {
                        BufferedImage tile = tiles.tile(tileX, tileZ);
                        if (tile != null) {
                            // Copies the tile into its column of the strip using scan width width,
                            // so tile 2 of size 256 starts at column 512.
                            tile.getRGB(0, 0, size, size, strip, tileX * size, width);
                        }
                    }
                    for (int y = 0; y < size; y++) {
                        encodeRow(strip, y * width, width, row);
                        idat.write(row);
                    }
                }
            }
            writeChunk(file, IEND, new byte[0], 0, 0);
        } catch (final IOException | RuntimeException e) {
            Files.deleteIfExists(temp);
            throw e;
        } finally {
            deflater.end();
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Applies the PNG Sub filter. Each byte is its channel minus the same channel of the left
     * neighbour, the first pixel is compared with zero, and the byte cast wraps modulo 256, so red
     * 5 after red 10 is stored as 251. Output is in R, G, B, A order from packed ARGB and starts
     * after the filter byte.
     */
    private static void encodeRow(
        final int @NotNull [] pixels,
        final int offset,
        final int width,
        final byte @NotNull [] row
    ) {
        int previousR = 0;
        int previousG = 0;
        int previousB = 0;
        int previousA = 0;
        int out = 1;
        for (int x = 0; x < width; x++) {
            int argb = pixels[offset + x];
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            int a = argb >>> 24;
            row[out++] = (byte) (r - previousR);
            row[out++] = (byte) (g - previousG);
            row[out++] = (byte) (b - previousB);
            row[out++] = (byte) (a - previousA);
            previousR = r;
            previousG = g;
            previousB = b;
            previousA = a;
        }
    }

    /**
     * Writes length, type and data, then a CRC32 that covers type and data but not the length.
     */
    static void writeChunk(
        final @NotNull OutputStream out,
        final byte @NotNull [] type,
        final byte @NotNull [] data,
        final int offset,
        final int length
    ) throws IOException {
        writeInt(out, length);
        out.write(type);
        out.write(data, offset, length);
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data, offset, length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(final @NotNull OutputStream out, final int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Packs x into the high 32 bits and z into the low 32 bits; the mask keeps z's sign bits out
     * of the high half.
     */
    private static long key(final int x, final int z) {
        return (long) x << 32 ^ (z & 0xFFFFFFFFL);
    }
}
