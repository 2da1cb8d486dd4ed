/*
 * Encodes ARGB tiles as PNG bytes and builds a coarser tile from four finer ones. encodePNG first
 * tries a palette encoding that records colors in order of first appearance, and falls back to
 * RGBA truecolor when a tile needs more than 256 colors. Both paths share png, which writes the
 * header, optional palette and transparency chunks, one deflated image-data chunk and the end
 * chunk, while other image types go through an ImageIO writer. combineTiles shrinks each of four
 * sources into one quadrant with downsampleInto, which converts any source to ARGB through argbOf
 * and averages in linear light using the two lookup tables built once in the static block.
 */
package net.evravia.taerra.util;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Image helpers for PNG encoding and for combining and downsampling tiles.
 *
 * <p>ARGB images are encoded by a built-in PNG writer, other image types go through the JDK image writer.
 * Downsampling averages blocks in linear light directly over the ARGB buffers.</p>
 */
public final class ImageUtils {

    private static final byte @NotNull [] PNG_SIGNATURE = new byte[]{
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    private static final int PNG_DEFLATE_LEVEL = 5;
    private static final int CHANNELS = 4;

    // Linear light in 16 bit fixed point, with lookup tables to and from 8 bit sRGB.
    private static final int LINEAR_MAX = 65535;
    /**
     * Maps each 8-bit sRGB value to linear light scaled to 0..LINEAR_MAX.
     */
    private static final int @NotNull [] TO_LINEAR = new int[256];
    /**
     * Indexed by a linear value in 0..LINEAR_MAX, giving the 8-bit sRGB byte; 65536 entries turn
     * the reverse conversion into one array read.
     */
    private static final byte @NotNull [] TO_SRGB = new byte[LINEAR_MAX + 1];

    static {
        // Standard sRGB decoding: a linear segment up to 0.04045 and a 2.4 power curve above it. 0
        // maps to 0 and 255 maps to 65535.
        for (int i = 0; i < TO_LINEAR.length; i++) {
            double c = i / 255.0;
            TO_LINEAR[i] = (int) Math.round((c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4)) * LINEAR_MAX);
        }
        // The matching sRGB encoding curve, rounded to a byte for every linear step.
        for (int i = 0; i <= LINEAR_MAX; i++) {
            double c = i / (double) LINEAR_MAX;
            TO_SRGB[i] = (byte) Math.round((c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055) * 255);
        }
    }

    private ImageUtils() {
    }

    /**
     * Creates a fully transparent ARGB tile.
     */
    public static @NotNull BufferedImage createEmptyTile(final int size) {
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Creates an image from ARGB pixels.
     */
    public static @NotNull BufferedImage fromPixels(final int size, final int @NotNull [] argb) {
        BufferedImage image = createEmptyTile(size);
        // Writes straight into the new image's raster array, so later changes to argb do not reach
        // the image; argb must hold at least size * size values.
        System.arraycopy(argb, 0, argbPixels(image), 0, size * size);
        return image;
    }

    /**
     * The pixels of an image known to be ARGB, backed by its raster.
     */
    private static int @NotNull [] argbPixels(final @NotNull BufferedImage image) {
        // Returns the live backing array, not a copy, so writes change the image. Every caller
        // uses it only on TYPE_INT_ARGB images, since the cast needs an int-backed raster.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * Checks whether any pixel has a nonzero alpha.
     */
    public static boolean hasVisiblePixels(final @NotNull BufferedImage image) {
        // ARGB images are scanned in place. Other types are read one row at a time through getRGB,
        // so no full-image copy is made.
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            for (int pixel : argbPixels(image)) {
                if (pixel >>> 24 != 0) {
                    return true;
                }
            }
            return false;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int @NotNull [] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int pixel : row) {
                if (pixel >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The PNG encoding of an image.
     *
     * <p>ARGB images become an indexed PNG when they have at most 256 distinct colors and an eight-bit truecolor
     * PNG with alpha otherwise. Other image types are encoded by ImageIO.</p>
     */
    public static byte @NotNull [] encodePNG(final @NotNull BufferedImage image) throws IOException {
        // encodeIndexedPNG returns null past 256 colors, and that null is what selects the
        // truecolor encoding.
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            int[] argb = argbPixels(image);
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] indexed = encodeIndexedPNG(argb, width, height);
            if (indexed != null) {
                return indexed;
            }
            return encodeTruecolorPNG(argb, width, height);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) {
            throw new IOException("No PNG writer found");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
        // The memory-backed stream collects the output in buffer, and the writer is disposed even
        // when writing fails.
        try (ImageOutputStream output = new MemoryCacheImageOutputStream(buffer)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), writeParam);
        } finally {
            writer.dispose();
        }
        return buffer.toByteArray();
    }

    /**
     * Encodes deterministically in pixel order, so that identical tiles are also identical as bytes.
     *
     * @return {@code null} when the tile has more than 256 distinct colors
     */
    static byte @Nullable [] encodeIndexedPNG(final int @NotNull [] argb, final int width, final int height) {
        Int2IntOpenHashMap indexOf = new Int2IntOpenHashMap();
        // Unknown colors look up as -1, which the loop uses to detect that a palette entry is
        // needed.
        indexOf.defaultReturnValue(-1);
        int[] palette = new int[256];
        int colors = 0;
        boolean translucent = false;
        // Each row is a zero filter byte, meaning no filter, followed by one index byte per pixel.
        byte[] scanlines = new byte[height * (width + 1)];
        int at = 0;
        // Runs of equal pixels reuse the last index without a hash lookup.
        int lastPixel = 0;
        int lastIndex = -1;
        for (int y = 0; y < height; y++) {
            scanlines[at++] = 0;
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                // lastIndex starts at -1, so the first pixel always takes the lookup even though
                // lastPixel starts as 0.
                if (pixel != lastPixel || lastIndex < 0) {
                    int index = indexOf.get(pixel);
                    if (index < 0) {
                        // A 257th distinct color abandons the whole encoding before anything has
                        // been written.
                        if (colors == palette.length) {
                            return null;
                        }
                        index = colors++;
                        palette[index] = pixel;
                        indexOf.put(pixel, index);
                        // Set once any palette color has alpha below 255; a fully opaque tile then
                        // gets no tRNS chunk.
                        translucent |= pixel >>> 24 != 0xFF;
                    }
                    lastPixel = pixel;
                    lastIndex = index;
                }
                scanlines[at++] = (byte) lastIndex;
            }
        }
        // Palette entries hold R, G, B plus a separate alpha byte, in first-appearance order. For
        // example, a first pixel of 0x80FF0000 makes entry 0 red with alpha 128.
        byte[] rgb = new byte[colors * 3];
        byte[] alpha = new byte[colors];
        for (int i = 0; i < colors; i++) {
            rgb[i * 3] = (byte) (palette[i] >> 16);
            rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
            rgb[i * 3 + 2] = (byte) palette[i];
            alpha[i] = (byte) (palette[i] >>> 24);
        }
        // Color type 3 is indexed, and the alpha table is passed only when translucent.
        return png(width, height, 3, scanlines, rgb, translucent ? alpha : null);
    }

    private static byte @NotNull [] encodeTruecolorPNG(final int @NotNull [] argb, final int width, final int height) {
        // Rows are a zero filter byte followed by R, G, B, A for every pixel.
        byte[] scanlines = new byte[height * (width * CHANNELS + 1)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            scanlines[at++] = 0;
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                scanlines[at] = (byte) (pixel >> 16);
                scanlines[at + 1] = (byte) (pixel >> 8);
                scanlines[at + 2] = (byte) pixel;
                scanlines[at + 3] = (byte) (pixel >>> 24);
                at += CHANNELS;
            }
        }
        // Color type 6 is truecolor with alpha and needs neither a palette nor a transparency
        // chunk.
        return png(width, height, 6, scanlines, null, null);
    }

    private static byte @NotNull [] png(
        final int width,
        final int height,
        final int colorType,
        final byte @NotNull [] scanlines,
        final byte @Nullable [] palette,
        final byte @Nullable [] alpha
    ) {
        var out = new ByteArrayOutputStream(8192);
        out.writeBytes(PNG_SIGNATURE);
        var header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8; // bit depth
        header[9] = (byte) colorType;
        // The last three header bytes stay zero: compression, filter and interlace method.
        writeChunk(out, "IHDR", header);
        if (palette != null) {
            writeChunk(out, "PLTE", palette);
        }
        if (alpha != null) {
            writeChunk(out, "tRNS", alpha);
        }
        // All scanlines are compressed at once into a single image-data chunk; end in the finally
        // block frees the native deflate state.
        Deflater deflater = new Deflater(PNG_DEFLATE_LEVEL);
        try {
            deflater.setInput(scanlines);
            deflater.finish();
            var compressed = new ByteArrayOutputStream(scanlines.length / 4);
            byte[] buffer = new byte[16384];
            // deflate reports how many bytes it produced, and the loop stops once finish has
            // drained all input.
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            writeChunk(out, "IDAT", compressed.toByteArray());
        } finally {
            deflater.end();
        }
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * The CRC covers the four type bytes and the data but not the length. Only the low byte of
     * each of the first four type characters is used.
     */
    private static void writeChunk(final @NotNull ByteArrayOutputStream out, final @NotNull String type, final byte @NotNull [] data) {
        var lengthAndType = new byte[8];
        putInt(lengthAndType, 0, data.length);
        for (int i = 0; i < 4; i++) {
            lengthAndType[4 + i] = (byte) type.charAt(i);
        }
        out.writeBytes(lengthAndType);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(lengthAndType, 4, 4);
        crc.update(data);
        var checksum = new byte[4];
        putInt(checksum, 0, (int) crc.getValue());
        out.writeBytes(checksum);
    }

    private static void putInt(final byte @NotNull [] into, final int offset, final int value) {
        into[offset] = (byte) (value >>> 24);
        into[offset + 1] = (byte) (value >>> 16);
        into[offset + 2] = (byte) (value >>> 8);
        into[offset + 3] = (byte) value;
    }

    /**
     * Loads a PNG, or returns {@code null} when the file does not exist.
     */
    public static @Nullable BufferedImage loadPNG(final @NotNull File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        // Reads the whole file into memory first. ImageIO.read returns null when no registered
        // reader recognizes the bytes.
        return ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    }

    /**
     * Combines four tiles into one and downsamples them.
     */
    public static @NotNull BufferedImage combineTiles(
        final @Nullable BufferedImage topLeft,
        final @Nullable BufferedImage topRight,
        final @Nullable BufferedImage bottomLeft,
        final @Nullable BufferedImage bottomRight,
        final int tileSize
    ) {
        // Each source fills a half-by-half quadrant of the combined pixels, and a null source
        // leaves its quadrant transparent.
        int half = tileSize / 2;
        int[] combined = new int[tileSize * tileSize];
        downsampleInto(combined, tileSize, 0, 0, topLeft);
        downsampleInto(combined, tileSize, half, 0, topRight);
        downsampleInto(combined, tileSize, 0, half, bottomLeft);
        downsampleInto(combined, tileSize, half, half, bottomRight);
        return fromPixels(tileSize, combined);
    }

    /**
     * Downsamples the quadrant into the target. A null source leaves it transparent.
     */
    private static void downsampleInto(
        final int @NotNull [] target,
        final int targetStride,
        final int targetX,
        final int targetY,
        final @Nullable BufferedImage source
    ) {
        if (source == null) {
            return;
        }
        int half = targetStride / 2;
        int sourceSize = source.getWidth();
        int[] pixels = argbOf(source);
        // A source no larger than the quadrant is resized by nearest neighbour: with sourceSize 64
        // and half 128, each source pixel becomes a 2-by-2 block.
        if (sourceSize <= half) {
            for (int y = 0; y < half; y++) {
                int sourceRow = (y * sourceSize / half) * sourceSize;
                int targetRow = (targetY + y) * targetStride + targetX;
                for (int x = 0; x < half; x++) {
                    target[targetRow + x] = pixels[sourceRow + x * sourceSize / half];
                }
            }
            return;
        }
        // Otherwise each output pixel averages a scale-by-scale block. Integer division drops
        // source rows and columns beyond half * scale.
        int scale = sourceSize / half;
        int area = scale * scale;
        // One output row accumulates alpha-weighted linear sums in a scratch array that is reused for every row.
        long[] sums = new long[half * CHANNELS];
        for (int y = 0; y < half; y++) {
            Arrays.fill(sums, 0);
            // One output row gathers its sums from scale consecutive source rows.
            for (int sourceY = y * scale; sourceY < (y + 1) * scale; sourceY++) {
                int sourceRow = sourceY * sourceSize;
                for (int sourceX = 0; sourceX < half * scale; sourceX++) {
                    int pixel = pixels[sourceRow + sourceX];
                    int alpha = pixel >>> 24;
                    // Fully transparent pixels add nothing, so they cannot darken the average.
                    // Colors are weighted by alpha in linear light.
                    if (alpha != 0) {
                        int at = (sourceX / scale) * CHANNELS;
                        sums[at] += alpha;
                        sums[at + 1] += (long) TO_LINEAR[(pixel >> 16) & 0xFF] * alpha;
                        sums[at + 2] += (long) TO_LINEAR[(pixel >> 8) & 0xFF] * alpha;
                        sums[at + 3] += (long) TO_LINEAR[pixel & 0xFF] * alpha;
                    }
                }
            }
            int targetRow = (targetY + y) * targetStride + targetX;
            for (int x = 0; x < half; x++) {
                long alpha = sums[x * CHANNELS];
                // Alpha is averaged over the whole block and rounded, while color is averaged over
                // alpha only. With scale 2, two opaque white and two clear pixels give an alpha
                // sum of 510, output alpha (510 + 2) / 4 = 128, and a color of 65535, which maps
                // back to 255: half-transparent white. A block with no visible pixel yields 0.
                target[targetRow + x] = alpha == 0 ? 0 : (int) ((alpha + area / 2) / area) << 24
                    | toSrgb(sums[x * CHANNELS + 1], alpha) << 16
                    | toSrgb(sums[x * CHANNELS + 2], alpha) << 8
                    | toSrgb(sums[x * CHANNELS + 3], alpha);
            }
        }
    }

    private static int toSrgb(final long weighted, final long alpha) {
        // Rounded division of the alpha-weighted linear sum, then a lookup in the sRGB table.
        // alpha is never zero here because the caller writes 0 first.
        return TO_SRGB[(int) ((weighted + alpha / 2) / alpha)] & 0xFF;
    }

    private static int @NotNull [] argbOf(final @NotNull BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // ARGB sources reuse their backing array without copying.
        if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
            return argbPixels(source);
        }
        if (source.getType() == BufferedImage.TYPE_BYTE_INDEXED
            && source.getColorModel() instanceof IndexColorModel indexed
        ) {
            // Indexed images are mapped through their palette directly instead of through getRGB.
            int[] colors = new int[indexed.getMapSize()];
            // Palette entries come out as ARGB, and each index byte is masked to 0..255 before the
            // lookup.
            indexed.getRGBs(colors);
            byte[] indices = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colors[indices[i] & 0xFF];
            }
            return argb;
        }
        // The raster holds A, B, G, R bytes per pixel, which are repacked here into ARGB ints.
        if (source.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
            byte[] bytes = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                int at = i * 4;
                argb[i] = (bytes[at] & 0xFF) << 24 | (bytes[at + 3] & 0xFF) << 16 | (bytes[at + 2] & 0xFF) << 8
                    | bytes[at + 1] & 0xFF;
            }
            return argb;
        }
        // Any other type goes through getRGB, which converts to ARGB.
        return source.getRGB(0, 0, width, height, null, 0, width);
    }
}
