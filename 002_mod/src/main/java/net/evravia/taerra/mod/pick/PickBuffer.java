package net.evravia.taerra.mod.pick;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A decoded per-tile pick buffer: a depth and a height per cell, plus the maths that turns an
 * isometric pick into a block position.
 */
public record PickBuffer(int size, int scale, int[] depths, int[] heights) {
    /** magic(4) version(1) size(2) depth origin(4) height origin(4) scale(1) depth per height(1) bytes per value(1). */
    private static final int HEADER_BYTES = 18;

    /**
     * Only this exact version byte is accepted; buffers of any other version decode to null.
     */
    private static final int FORMAT_VERSION = 3;
    /** The depth of a masked, empty cell. */
    private static final int EMPTY = Integer.MIN_VALUE;

    /**
     * Decode one tile buffer, {@code null} for anything that is not a buffer of the current
     * format.
     */
    public static @Nullable PickBuffer decode(final byte @NotNull [] buffer) {
        // The header must be complete and start with the four magic bytes before any field is
        // read.
        if (buffer.length < HEADER_BYTES
                || buffer[0] != 'P' || buffer[1] != 'M' || buffer[2] != 'P' || buffer[3] != 'K'
                || (buffer[4] & 0xff) != FORMAT_VERSION) {
            return null;
        }
        // The size is a big-endian unsigned 16-bit value.
        final int size = readShort(buffer, 5);
        final int scale = buffer[15] & 0xff;
        final int perHeight = buffer[16] & 0xff;
        final int bytesPerValue = buffer[17] & 0xff;
        // A zero scale would divide by zero. The size must also be a whole number of cells.
        // Example: size 512 and scale 4 give a 128 × 128 grid, 16384 cells and a 2048-byte mask.
        if (scale == 0 || size % scale != 0 || (bytesPerValue != 1 && bytesPerValue != 2)) return null;

        final int grid = size / scale;
        // The cell and payload byte counts must fit an int.
        if ((long) grid * grid * bytesPerValue * 2 + ((long) grid * grid + 7) / 8 > Integer.MAX_VALUE) return null;
        final int cells = grid * grid;
        final int maskBytes = (cells + 7) / 8;
        final byte[] raw;
        try (final Inflater inflater = new Inflater()) {
            inflater.setInput(buffer, HEADER_BYTES, buffer.length - HEADER_BYTES);
            // The payload holds the mask, then one depth delta per cell, then one height delta per
            // cell.
            final ByteArrayOutputStream out = new ByteArrayOutputStream(maskBytes + cells * bytesPerValue * 2);
            final byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                final int produced = inflater.inflate(chunk);
                // Stalling on truncated input or a preset dictionary ends the loop instead of
                // spinning; the length check below then rejects the result.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(chunk, 0, produced);
            }
            raw = out.toByteArray();
        } catch (final DataFormatException ignored) {
            return null;
        }
        // Extra trailing bytes are ignored; fewer than needed rejects the buffer.
        if (raw.length < maskBytes + cells * bytesPerValue * 2) return null;

        // Origins added back once the differences are undone.
        final int originDepth = readInt(buffer, 7);
        final int originHeight = readInt(buffer, 11);
        // This is 256 for one-byte values and 65536 for two-byte values, so the masks below wrap
        // sums into range.
        final int modulo = 1 << (8 * bytesPerValue);

        // Depths are stored as differences to the cell above, heights as differences to the cell
        // on the left, both wrapping at the value width.
        final int @NotNull [] depths = new int[cells];
        final int @NotNull [] heights = new int[cells];
        int west = 0;
        for (int cell = 0; cell < cells; cell++) {
            // The first row has no cell above and starts from zero.
            final int up = cell >= grid ? depths[cell - grid] : 0;
            depths[cell] = (up + readValue(raw, maskBytes + cell * bytesPerValue, bytesPerValue)) & (modulo - 1);

            // Each row restarts its height chain at zero.
            west = ((cell % grid > 0 ? west : 0)
                    + readValue(raw, maskBytes + (cells + cell) * bytesPerValue, bytesPerValue)) & (modulo - 1);
            heights[cell] = west;
        }
        for (int cell = 0; cell < cells; cell++) {
            // Masked cells are empty; the rest get their depth from the origin and their height.
            heights[cell] += originHeight;
            // Mask bits run from the most significant bit: cell 0 is bit 0x80 of byte 0, and cell
            // 9 is bit 0x40 of byte 1.
            depths[cell] = (raw[cell >> 3] & (0x80 >>> (cell & 7))) != 0
                    ? EMPTY
                    : originDepth + depths[cell] + perHeight * heights[cell];
        }
        return new PickBuffer(size, scale, depths, heights);
    }

    private static int readValue(final byte @NotNull [] buffer, final int offset, final int bytesPerValue) {
        return bytesPerValue == 1 ? buffer[offset] & 0xff : readShort(buffer, offset);
    }

    private static int readShort(final byte @NotNull [] buffer, final int offset) {
        return (buffer[offset] & 0xff) << 8 | buffer[offset + 1] & 0xff;
    }

    private static int readInt(final byte @NotNull [] buffer, final int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
                | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    /**
     * The block {@code {x, y, z}} at an isometric pick: {@code screenX} gives the diagonal, matched
     * to the parity of {@code depth}, and the result is rotated back to world axes.
     */
    public static int[] isometricBlock(final int rotation, final int blockWidth, final int screenX, final int depth, final int height) {
        final int half = blockWidth / 2;
        // floorDiv keeps half-block columns consistent left of zero. Example: blockWidth 32 and
        // screenX 0 give stretch 1; screenX -1 gives stretch 0.
        final int stretch = Math.floorDiv(screenX + half, half);
        // Sum and depth must share parity so both halvings below are exact, even for negatives.
        // Example: depth 5 and stretch 1 give px 3 and pz 2.
        final int sum = ((stretch ^ depth) & 1) == 0 ? stretch : stretch - 1;

        final int px = (depth + sum) / 2;
        final int pz = (depth - sum) / 2;
        // Undo the view rotation.
        return switch (rotation) {
            case 1 -> new int[] {-pz - 1, height, px};
            case 2 -> new int[] {-px - 1, height, -pz - 1};
            case 3 -> new int[] {pz, height, -px - 1};
            default -> new int[] {px, height, pz};
        };
    }

    /**
     * {@code {depth, height}} of the cell at a position within the tile, or {@code null} outside
     * the tile or where the cell is empty.
     */
    public int @Nullable [] cell(final int desiredX, final int desiredZ) {
        final int grid = size / scale;
        final int cell = Math.floorDiv(desiredZ, scale) * grid + Math.floorDiv(desiredX, scale);
        // The bounds checks must precede depths[cell] in this expression, because the index
        // computed above is meaningless outside the tile.
        if (desiredX < 0 || desiredZ < 0 || desiredX >= size || desiredZ >= size || depths[cell] == EMPTY) return null;
        return new int[] {depths[cell], heights[cell]};
    }
}
