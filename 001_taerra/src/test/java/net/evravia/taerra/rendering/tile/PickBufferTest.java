package net.evravia.taerra.rendering.tile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PickBufferTest {

    private static void assertRoundTrip(final PickBuffer buffer) throws IOException {
        final byte[] raw = buffer.encode();
        assertNotNull(raw);
        final PickBuffer decoded = PickBuffer.decode(raw);
        assertNotNull(decoded);
        assertEquals(buffer.size(), decoded.size());
        assertEquals(buffer.scale(), decoded.scale());
        for (int y = 0; y < buffer.size(); y++) {
            for (int x = 0; x < buffer.size(); x++) {
                assertArrayEquals(buffer.cell(x, y), decoded.cell(x, y), "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void encodedPlanesDecodeToTheSameCellsAndBrokenVectorsAreRefused() throws IOException {
        // Isometric kind: 8 pixels at scale 2, depth carrying twice the height, heights below zero
        // and a depth spread that needs two-byte words.
        final int size = 8;
        final int[] depth = new int[size * size];
        final int[] height = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                height[y * size + x] = -64 + (x * 7 + y * 3) % 50;
                depth[y * size + x] = 1000 + x * 10 + y * 100 + 2 * height[y * size + x];
            }
        }
        // Cell (1, 1) is empty; cell (2, 0) is stood in for by its only painted pixel (5, 1).
        for (final int index : new int[]{2 * size + 2, 2 * size + 3, 3 * size + 2, 3 * size + 3, 4, 5, size + 4}) {
            depth[index] = PickBuffer.UNPAINTED;
        }
        final PickBuffer iso = new PickBuffer(size, depth, height, 2, 2);
        assertNull(iso.cell(2, 2));
        assertArrayEquals(new int[]{depth[size + 5], height[size + 5]}, iso.cell(4, 0));
        assertRoundTrip(iso);

        // Top-down kind: full resolution, one-byte words whose deltas wrap in both directions.
        assertRoundTrip(new PickBuffer(2,
                new int[]{250, -5, 0, 245},
                new int[]{0, 255, 255, 0}));

        // Nothing painted or a spread wider than a word: no vector.
        assertNull(new PickBuffer(1, new int[]{PickBuffer.UNPAINTED}, new int[]{0}).encode());
        assertNull(new PickBuffer(2, new int[]{0, 0x10000, 0, 0}, new int[4]).encode());

        final byte[] raw = iso.encode();
        assertNotNull(raw);
        assertNull(PickBuffer.decode(Arrays.copyOf(raw, PickBuffer.HEADER_BYTES + 4)), "truncated body");
        assertNull(PickBuffer.decode(Arrays.copyOf(raw, PickBuffer.HEADER_BYTES - 1)), "truncated header");
        final byte[] version = raw.clone();
        version[4] = 9;
        assertNull(PickBuffer.decode(version));
        final byte[] magic = raw.clone();
        magic[0] = 'X';
        assertNull(PickBuffer.decode(magic));
    }
}
