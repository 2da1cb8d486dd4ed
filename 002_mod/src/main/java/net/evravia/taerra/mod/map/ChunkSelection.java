package net.evravia.taerra.mod.map;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The chunks painted by a brush, and the outlines those chunks trace.
 */
public final class ChunkSelection {
    public static final int MAX_CHUNKS = 16384;
    private static final int CHUNK = 16;

    // Offsets from a chunk to its four neighbours, and the four corners walked around it.
    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private static final int[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /**
     * Packed chunk keys in the order they were painted; the tracing start and ring order follow
     * this order.
     */
    private final Set<Long> chunks = new LinkedHashSet<>();
    /**
     * Null means stale; every change to chunks must reset it so rings() traces again.
     */
    private @Nullable List<int[][]> rings;

    /**
     * Puts X in the high 32 bits and Z in the low 32. The mask stops Z's sign extension from
     * overwriting X. For example, (1, -1) packs to 0x00000001FFFFFFFF, and chunkX and chunkZ give
     * back 1 and -1.
     */
    public static long key(final int chunkX, final int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    public static int chunkX(final long key) {
        // The arithmetic shift keeps X's sign.
        return (int) (key >> 32);
    }

    public static int chunkZ(final long key) {
        // The narrowing cast keeps only the low 32 bits, which hold Z.
        return (int) key;
    }

    public @NotNull Set<Long> chunks() {
        return Collections.unmodifiableSet(chunks);
    }

    public int size() {
        return chunks.size();
    }

    public boolean isEmpty() {
        return chunks.isEmpty();
    }

    public void clear() {
        chunks.clear();
        rings = null;
    }

    /** The outlines the chunks trace, cached until they change. Loops of block coordinates. */
    public @NotNull List<int[][]> rings() {
        if (rings == null) {
            rings = trace(chunks);
        }
        return rings;
    }

    /** Whether the chunk under a block sits inside the selection. */
    public boolean contains(final int blockX, final int blockZ) {
        // floorDiv rounds toward negative infinity, so block -1 falls in chunk -1, not 0.
        return chunks.contains(key(Math.floorDiv(blockX, CHUNK), Math.floorDiv(blockZ, CHUNK)));
    }

    /** Paints or erases the chunk under a block. */
    public void brush(final int blockX, final int blockZ, final boolean erase) {
        apply(Math.floorDiv(blockX, CHUNK), Math.floorDiv(blockZ, CHUNK), erase);
    }

    /** Paints or erases every chunk from a corner to the opposite one, whatever the dragged dir. */
    public void box(final int fromX, final int fromZ, final int toX, final int toZ, final boolean erase) {
        final int[] bounds = boxChunks(fromX, fromZ, toX, toZ);
        for (int chunkX = bounds[0]; chunkX <= bounds[2]; ++chunkX) {
            for (int chunkZ = bounds[1]; chunkZ <= bounds[3]; ++chunkZ) {
                apply(chunkX, chunkZ, erase);
            }
        }
    }

    /**
     * Paints or erases the chunks whose centre the outline encloses, walking the outline's
     * bounding box.
     */
    public void lasso(final double @NotNull [][] outline, final boolean erase) {
        // Fewer than three points enclose no area, so the call changes nothing.
        if (outline.length < 3) {
            return;
        }
        double minX = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (final double @NotNull [] point : outline) {
            minX = Math.min(minX, point[0]);
            minZ = Math.min(minZ, point[1]);
            maxX = Math.max(maxX, point[0]);
            maxZ = Math.max(maxZ, point[1]);
        }
        // The lower bound is floored, and the upper bound is compared as a double so the chunk
        // holding the maximum is included. For example, maxX 40 gives 2.5, so the last chunk is 2;
        // maxX -8 gives -0.5, so it is -1.
        for (int chunkX = (int) Math.floor(minX / CHUNK); chunkX <= maxX / CHUNK; ++chunkX) {
            for (int chunkZ = (int) Math.floor(minZ / CHUNK); chunkZ <= maxZ / CHUNK; ++chunkZ) {
                // The test point is the chunk's centre: chunk 2 is tested at block 40.0.
                if (Geometry.contains(outline, chunkX * CHUNK + CHUNK / 2.0, chunkZ * CHUNK + CHUNK / 2.0)) {
                    apply(chunkX, chunkZ, erase);
                }
            }
        }
    }

    /** The chunks of a block box, corners in any order: minX, minZ, maxX, maxZ. */
    public static int @NotNull [] boxChunks(final int fromX, final int fromZ, final int toX, final int toZ) {
        // Corners are sorted first, so either drag direction gives the same range. For example,
        // from 20 to -5 gives chunks -1 to 1.
        return new int[] {
            Math.floorDiv(Math.min(fromX, toX), CHUNK),
            Math.floorDiv(Math.min(fromZ, toZ), CHUNK),
            Math.floorDiv(Math.max(fromX, toX), CHUNK),
            Math.floorDiv(Math.max(fromZ, toZ), CHUNK)
        };
    }

    /**
     * The chunks a block coordinate touches: its own, and also the one before it when the
     * coordinate lies exactly on a chunk line.
     */
    public static int @NotNull [] touching(final double at) {
        // For example, 32.0 gives {1, 2} and 40.0 gives {2}. For -16.0 the remainder is -0.0,
        // which still equals 0.0, so it gives {-2, -1}.
        final int chunk = (int) Math.floor(at / CHUNK);
        return at % CHUNK == 0.0 ? new int[] {chunk - 1, chunk} : new int[] {chunk};
    }

    /** The middle value of the first {@code count} heights. */
    public static int median(final int @NotNull [] heights, final int count) {
        // Sorts a copy, so the caller's array is left as it was. A count of 0 throws. A count
        // above the length pads with zeros. For an even count the upper middle wins: {5, 1, 3, 9}
        // gives 5.
        final int[] sorted = Arrays.copyOf(heights, count);
        Arrays.sort(sorted);
        return sorted[count / 2];
    }

    /** The points where a ring turns, from colinear runs of the chunk grid collapsed to one. */
    public static @NotNull List<double[]> corners(final int @NotNull [][] ring) {
        final @NotNull List<double[]> kept = new ArrayList<>();
        for (int i = 0; i < ring.length; ++i) {
            final int[] previous = ring[Math.floorMod(i - 1, ring.length)];
            final int[] point = ring[i];
            final int[] next = ring[(i + 1) % ring.length];
            // Compares the cross products of the incoming and outgoing steps; equal means a
            // straight run, and that point is dropped. Multiplying as long keeps far-out
            // coordinates from overflowing.
            if ((long) (point[0] - previous[0]) * (next[1] - point[1]) != (long) (point[1] - previous[1]) * (next[0] - point[0])) {
                kept.add(new double[] {point[0], point[1]});
            }
        }
        return kept;
    }

    private void apply(final int chunkX, final int chunkZ, final boolean erase) {
        // Erasing is always allowed. Adding stops once MAX_CHUNKS is reached, and the size check
        // short-circuits before add. The cache is dropped only when the set really changed.
        final boolean changed = erase
            ? this.chunks.remove(key(chunkX, chunkZ))
            : this.chunks.size() < MAX_CHUNKS && this.chunks.add(key(chunkX, chunkZ));
        if (changed) {
            this.rings = null;
        }
    }

    private static @NotNull List<int[][]> trace(final @NotNull Set<Long> chunks) {
        // Every side of a selected chunk that borders an empty one, walked in a fixed direction so
        // each outline is traced whole.
        final @NotNull Map<Long, Deque<Long>> edges = new HashMap<>();
        for (final long chunk : chunks) {
            final int x = chunkX(chunk);
            final int z = chunkZ(chunk);
            for (int side = 0; side < SIDES.length; ++side) {
                if (!chunks.contains(key(x + SIDES[side][0], z + SIDES[side][1]))) {
                    // Side i runs from CORNERS[i] to CORNERS[i + 1]; for the north side, (0, 0) to
                    // (1, 0). This keeps the selection on the same hand of every edge, so all
                    // rings wind the same way.
                    final int[] from = CORNERS[side];
                    final int[] to = CORNERS[(side + 1) % CORNERS.length];
                    // Two chunks touching only diagonally share a corner that starts two edges,
                    // hence a queue per corner.
                    edges.computeIfAbsent(key(x + from[0], z + from[1]), l -> new ArrayDeque<>())
                        .add(key(x + to[0], z + to[1]));
                }
            }
        }
        final @NotNull List<int[][]> rings = new ArrayList<>();
        while (!edges.isEmpty()) {
            // Any corner left starts a new ring. Every corner has as many outgoing edges as
            // incoming ones, so the walk always returns to its start.
            final long start = edges.keySet().iterator().next();
            final @NotNull List<int[]> ring = new ArrayList<>();
            long at = start;
            do {
                final @NotNull Deque<Long> next = edges.get(at);
                final long to = next.poll();
                // Spent corners are removed so that an empty map ends the outer loop.
                if (next.isEmpty()) {
                    edges.remove(at);
                }
                // Corner keys are in chunk units; multiplying by 16 turns them into block
                // coordinates.
                ring.add(new int[] {chunkX(at) * CHUNK, chunkZ(at) * CHUNK});
                at = to;
            }
            while (at != start);
            rings.add(ring.toArray(int[][]::new));
        }
        // Unmodifiable, so the cached list can be handed out as it is.
        return List.copyOf(rings);
    }
}
