package net.evravia.taerra.rendering.tile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The depth and surface height under every pixel of a {@link RenderedTile} image. Picking reads it
 * to turn a clicked pixel into the world point behind it. The planes are kept at a
 * {@linkplain #scale() coarse resolution} and stored delta-coded, depth against the cell above and
 * height against the cell to the left, then compressed with Deflate.
 */
public final class PickBuffer {

    /** The depth of a pixel nothing was painted on. */
    public static final int UNPAINTED = Integer.MIN_VALUE;

    /**
     * Written to the byte after the magic. Only this version and LEGACY_VERSION decode.
     */
    public static final int FORMAT_VERSION = 3;

    /**
     * Layout: 4 magic, 1 version, 2 size, 4 depth origin, 4 height origin, then one byte each for
     * scale, depthPerHeight and word width.
     */
    public static final int HEADER_BYTES = 18;

    /**
     * Legacy vectors carry no depthPerHeight byte, so decode infers ISOMETRIC_DEPTH_PER_HEIGHT
     * from this scale.
     */
    public static final int ISOMETRIC_SCALE = 2;

    public static final int ISOMETRIC_DEPTH_PER_HEIGHT = 2;

    public static final int MAX_SPAN = 0xFFFF;

    private static final int DEFLATE_LEVEL = 4;

    private static final byte @NotNull [] MAGIC = {'P', 'M', 'P', 'K'};

    /**
     * The version written before occupancy masks and narrow words existed: symbols held a raw
     * {@code short} and the empty sentinel was {@code 0xFFFF}.
     */
    private static final int LEGACY_VERSION = 2;

    /**
     * Two bytes shorter than HEADER_BYTES because it has no depthPerHeight or width byte.
     */
    private static final int LEGACY_HEADER_BYTES = 16;

    /**
     * In a legacy vector, a cell whose depth equals this value is empty.
     */
    private static final int LEGACY_NO_VALUE = 0xFFFF;

    /** The side length of a logical plane, in pixels at the tile's resolution. */
    private final int size;

    /** The world depth, carrying {@link #UNPAINTED} where nothing was painted. */
    private final int @NotNull [] depth;

    /** The surface height under every pixel. */
    private final int @NotNull [] height;

    /** How many logical pixels one stored sample covers along each axis. */
    private final int scale;

    /**
     * Depth is stored with depthPerHeight * height removed and added back on decode. Zero leaves
     * depth untouched.
     */
    private final int depthPerHeight;

    /**
     * Full resolution with no height component in the depth.
     */
    public PickBuffer(final int size, final int @NotNull [] depth, final int @NotNull [] height) {
        this(size, depth, height, 1, 0);
    }

    public PickBuffer(
        final int size,
        final int @NotNull [] depth,
        final int @NotNull [] height,
        final int scale,
        final int depthPerHeight
    ) {
        // The arrays are held as given and shared with the caller.
        if (depth.length != size * size || height.length != size * size) {
            throw new IllegalArgumentException("Pick planes must hold " + (size * size) + " values");
        }
        // Each stored sample must cover whole pixels, so the size has to be a multiple of the
        // scale.
        if (scale < 1 || size % scale != 0) {
            throw new IllegalArgumentException("Scale " + scale + " does not divide size " + size);
        }
        this.size = size;
        this.depth = depth;
        this.height = height;
        this.scale = scale;
        this.depthPerHeight = depthPerHeight;
    }

    /** Reads a vector back, or {@code null} when its bytes are not a valid vector of any known version. */
    public static @Nullable PickBuffer decode(final byte @NotNull [] raw) {
        // The shorter legacy header is the minimum needed to read the magic and version byte. The
        // full header length for the version is checked next.
        if (raw.length < LEGACY_HEADER_BYTES
            || !Arrays.equals(raw, 0, MAGIC.length, MAGIC, 0, MAGIC.length)
            || (raw[MAGIC.length] != FORMAT_VERSION && raw[MAGIC.length] != LEGACY_VERSION)) {
            return null;
        }
        final boolean legacy = raw[MAGIC.length] == LEGACY_VERSION;
        if (raw.length < (legacy ? LEGACY_HEADER_BYTES : HEADER_BYTES)) {
            return null;
        }
        // All header fields are big-endian and read as unsigned, so a size is at most 65535.
        final int size = readShort(raw, MAGIC.length + 1);
        final int originDepth = readInt(raw, MAGIC.length + 3);
        final int originHeight = readInt(raw, MAGIC.length + 7);
        final int scale = raw[MAGIC.length + 11] & 0xFF;
        // Legacy depths are absolute. The inferred factor is only remembered and is not added back
        // below.
        final int depthPerHeight = legacy
            ? (scale == ISOMETRIC_SCALE ? ISOMETRIC_DEPTH_PER_HEIGHT : 0)
            : raw[MAGIC.length + 12] & 0xFF;
        // Legacy vectors always use two-byte words.
        final int width = legacy ? 2 : raw[MAGIC.length + 13] & 0xFF;
        // Only widths 1 and 2 are accepted. A zero scale would divide by zero further on.
        if (scale == 0
            || size % scale != 0
            || (width != 1 && width != 2)) {
            return null;
        }
        final int stored = size / scale;
        // The plane, cell and body byte counts must each fit an int.
        if ((long) size * size > Integer.MAX_VALUE
            || (long) stored * stored * width * 2 + ((long) stored * stored + 7) / 8 > Integer.MAX_VALUE) {
            return null;
        }
        final int cells = stored * stored;
        // The occupancy mask holds one bit per cell; legacy vectors have none.
        final int maskBytes = legacy ? 0 : (cells + 7) / 8;
        // Expected body: the mask, then the depth plane, then the height plane. Example: size 256
        // at scale 2 gives 16384 cells, so with two-byte words this is 2048 + 65536 bytes.
        final byte @Nullable [] body = inflate(raw, legacy ? LEGACY_HEADER_BYTES : HEADER_BYTES, maskBytes + cells * width * 2);
        if (body == null) {
            return null;
        }
        final int[] cellDepth = new int[cells];
        final int[] cellHeight = new int[cells];
        // 0xFF for one-byte words and 0xFFFF for two-byte words.
        final int wrap = (1 << 8 * width) - 1;
        int previousDepth = 0;
        int previousHeight = 0;
        for (int cell = 0; cell < cells; cell++) {
            // The height plane starts after all depth words.
            final int depthValue = readValue(body, maskBytes + cell * width, width);
            final int heightValue = readValue(body, maskBytes + (cells + cell) * width, width);
            // Legacy words are absolute values, not deltas.
            if (legacy) {
                previousDepth = depthValue;
                previousHeight = heightValue;
            } else {
                // Words wrap mod 2^(8*width) like the encoder's deltas.
                previousDepth = ((cell >= stored ? cellDepth[cell - stored] : 0) + depthValue) & wrap;
                // Height is predicted from the cell to the left and restarts from zero at each
                // row.
                previousHeight = ((cell % stored > 0 ? previousHeight : 0) + heightValue) & wrap;
            }
            cellDepth[cell] = previousDepth;
            cellHeight[cell] = previousHeight;
        }
        final int[] depth = new int[size * size];
        final int[] height = new int[size * size];
        for (int index = 0; index < depth.length; index++) {
            // Maps a pixel to its stored cell. Example: size 8, scale 2, index 19 is row 2, column
            // 3, which is cell 1 * 4 + 1 = 5.
            final int cell = (index / size / scale) * stored + (index % size) / scale;
            final boolean empty = legacy
                ? cellDepth[cell] == LEGACY_NO_VALUE
                // A set mask bit marks an empty cell.
                : (body[cell >> 3] & (0x80 >>> (cell & 7))) != 0;
            // Empty cells still get a height from their repeated prediction.
            final int blockY = originHeight + cellHeight[cell];
            depth[index] = empty
                ? UNPAINTED
                : originDepth + cellDepth[cell] + (legacy ? 0 : depthPerHeight * blockY);
            height[index] = blockY;
        }
        return new PickBuffer(size, depth, height, scale, depthPerHeight);
    }

    /**
     * Returns null on malformed data or a stream shorter than length. Bytes past length are
     * ignored.
     */
    private static byte @Nullable [] inflate(final byte @NotNull [] raw, final int offset, final int length) {
        final byte @NotNull [] out = new byte[length];
        try (final Inflater inflater = new Inflater()) {
            inflater.setInput(raw, offset, raw.length - offset);
            // The body must fill the expected length exactly; a short stream is rejected.
            int read = 0;
            while (read < length && !inflater.finished()) {
                final int chunk = inflater.inflate(out, read, length - read);
                // No output and no more input means the stream ended early. Breaking here prevents
                // looping forever.
                if (chunk == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                read += chunk;
            }
            return read == length ? out : null;
        } catch (final DataFormatException ignored) {
            return null;
        }
    }

    // The word readers return unsigned values.

    private static int readValue(final byte @NotNull [] source, final int offset, final int width) {
        return width == 1 ? source[offset] & 0xFF : readShort(source, offset);
    }

    private static int readShort(final byte @NotNull [] source, final int offset) {
        return (source[offset] & 0xFF) << 8 | source[offset + 1] & 0xFF;
    }

    private static int readInt(final byte @NotNull [] source, final int offset) {
        return (source[offset] & 0xFF) << 24
            | (source[offset + 1] & 0xFF) << 16
            | (source[offset + 2] & 0xFF) << 8
            | source[offset + 3] & 0xFF;
    }

    private static void writeValue(final byte @NotNull [] target, final int offset, final int width, final int value) {
        if (width == 1) {
            target[offset] = (byte) value;
        } else {
            writeShort(target, offset, value);
        }
    }

    private static void writeShort(final byte @NotNull [] target, final int offset, final int value) {
        target[offset] = (byte) (value >>> 8);
        target[offset + 1] = (byte) value;
    }

    private static void writeInt(final byte @NotNull [] target, final int offset, final int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /** The first painted pixel row-major in the cell, which stands in for the cell, or -1 when none is. */
    private int representative(final int cellX, final int cellY) {
        for (int offsetY = 0; offsetY < scale; offsetY++) {
            for (int offsetX = 0; offsetX < scale; offsetX++) {
                final int index = (cellY * scale + offsetY) * size + cellX * scale + offsetX;
                if (depth[index] != UNPAINTED) {
                    return index;
                }
            }
        }
        return -1;
    }

    public int size() {
        return size;
    }

    public int scale() {
        return scale;
    }

    /**
     * The depth and surface height inside a logical pixel, or {@code null} beyond the plane or
     * where nothing was painted. Every pixel of a cell answers with the representative's values.
     */
    public int @Nullable [] cell(final int x, final int y) {
        if (x < 0 || y < 0 || x >= size || y >= size) {
            return null;
        }
        // Every pixel of a cell maps to the same representative, matching what encode stores.
        final int index = representative(x / scale, y / scale);
        return index < 0 ? null : new int[]{depth[index], height[index]};
    }

    /**
     * This buffer delta-coded and compressed, or {@code null} when nothing is painted or the
     * values do not fit the format.
     */
    public byte @Nullable [] encode() throws IOException {
        final int stored = size / scale;
        final int cells = stored * stored;
        final int[] cellDepth = new int[cells];
        final int[] cellHeight = new int[cells];
        final boolean[] empty = new boolean[cells];
        // Long bounds let the Long.MAX_VALUE sentinel detect "nothing painted" without colliding
        // with a real int depth.
        long minDepth = Long.MAX_VALUE;
        long maxDepth = Long.MIN_VALUE;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        for (int cell = 0; cell < cells; cell++) {
            final int index = representative(cell % stored, cell / stored);
            empty[cell] = index < 0;
            if (!empty[cell]) {
                // Depth is stored with its height component removed, computed in 64 bits so the
                // subtraction cannot overflow.
                final long relative = depth[index] - (long) depthPerHeight * height[index];
                // The origin is written as a 32-bit int, so the relative depth must fit one.
                if (relative < -(1L << 31) || relative > (1L << 31) - 1) {
                    return null;
                }
                cellDepth[cell] = (int) relative;
                cellHeight[cell] = height[index];
                minDepth = Math.min(minDepth, relative);
                maxDepth = Math.max(maxDepth, relative);
                minHeight = Math.min(minHeight, cellHeight[cell]);
                maxHeight = Math.max(maxHeight, cellHeight[cell]);
            }
        }
        if (minDepth == Long.MAX_VALUE) {
            // Nothing painted: no vector is produced.
            return null;
        }
        // Decoding masks each running value to the word, so every value minus its minimum must lie
        // within 0..MAX_SPAN.
        if (maxDepth - minDepth > MAX_SPAN || (long) maxHeight - minHeight > MAX_SPAN) {
            // Deltas wrap modulo the word's range, so a word wide enough for the spread is required.
            return null;
        }
        // One-byte words suffice when both spreads fit a byte.
        final int width = maxDepth - minDepth <= 0xFF && maxHeight - minHeight <= 0xFF ? 1 : 2;
        // The occupancy mask comes first, one bit per cell; a set bit marks an empty cell.
        final int maskBytes = (cells + 7) / 8;
        final byte[] body = new byte[maskBytes + cells * width * 2];
        int previousHeight = 0;
        for (int cell = 0; cell < cells; cell++) {
            // These predictions mirror the decoder exactly: depth from the cell above, height from
            // the cell to the left.
            final int predictedDepth = cell >= stored ? cellDepth[cell - stored] : 0;
            final int predictedHeight = cell % stored > 0 ? previousHeight : 0;
            if (empty[cell]) {
                body[cell >> 3] |= 0x80 >>> (cell & 7);
                // An empty cell repeats its prediction, so its deltas are zero and runs stay unbroken.
                cellDepth[cell] = predictedDepth;
                cellHeight[cell] = predictedHeight;
            } else {
                // Shifting by the minimum makes every stored value non-negative and within the
                // word.
                cellDepth[cell] -= (int) minDepth;
                cellHeight[cell] -= minHeight;
            }
            // Carries the stored value forward, whether it is a relative height or a repeated
            // prediction, just as the decoder's running value does.
            previousHeight = cellHeight[cell];
            // Negative deltas keep only the word's low bits. Example with one-byte words:
            // prediction 200 and value 10 write -190 as 66, and the decoder gets (200 + 66) & 0xFF
            // = 10.
            writeValue(body, maskBytes + cell * width, width, cellDepth[cell] - predictedDepth);
            writeValue(body, maskBytes + (cells + cell) * width, width, cellHeight[cell] - predictedHeight);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_BYTES + body.length / 4);
        final byte[] header = new byte[HEADER_BYTES];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        header[MAGIC.length] = FORMAT_VERSION;
        writeShort(header, MAGIC.length + 1, size);
        // This cast is exact because relative depths were checked to fit an int.
        writeInt(header, MAGIC.length + 3, (int) minDepth);
        writeInt(header, MAGIC.length + 7, minHeight);
        header[MAGIC.length + 11] = (byte) scale;
        header[MAGIC.length + 12] = (byte) depthPerHeight;
        header[MAGIC.length + 13] = (byte) width;
        out.write(header);
        try (
            final Deflater deflater = new Deflater(DEFLATE_LEVEL);
            final DeflaterOutputStream compressed = new DeflaterOutputStream(out, deflater)
        ) {
            // Closing the stream before toByteArray writes the final Deflate block.
            compressed.write(body);
        }
        return out.toByteArray();
    }
}
