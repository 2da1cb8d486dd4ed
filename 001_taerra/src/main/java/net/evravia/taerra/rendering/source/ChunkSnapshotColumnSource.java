package net.evravia.taerra.rendering.source;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.jetbrains.annotations.NotNull;

/**
 * A {@code ColumnSource} backed by an in-memory Bukkit {@link ChunkSnapshot}.
 *
 * <p>All positions passed to the block and biome accessors are <em>local</em> snapshot
 * coordinates ({@code 0..15} horizontally within the snapshot's chunk), matching Bukkit's
 * snapshot API.
 */
public final class ChunkSnapshotColumnSource implements ColumnSource {

    private final @NotNull ChunkSnapshot snapshot;
    private final int minHeight;
    private final int maxHeight;
    private final int sectionCount;

    public ChunkSnapshotColumnSource(
            @NotNull final ChunkSnapshot snapshot,
            final int minHeight,
            final int maxHeight
    ) {
        this.snapshot = snapshot;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        // For example, minHeight -64 and maxHeight 320 give 384 >> 4 = 24 sections.
        this.sectionCount = (maxHeight - minHeight) >> 4;
    }

    @Override
    public int minHeight() {
        return minHeight;
    }

    @Override
    public int maxHeight() {
        return maxHeight;
    }

    @Override
    public int highestNonAirY(final int localX, final int localZ) {
        for (int y = maxHeight - 1; y >= minHeight; y--) {
            if (isSectionAllAir(y)) {
                // Jump to the bottom of this 16-high section and keep scanning below it.
                y &= ~0xF;
                continue;
            }
            if (!snapshot.getBlockType(localX, y, localZ).isAir()) {
                return y;
            }
        }
        // Sentinel for a column with no non-air block in range.
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean isSectionAllAir(final int y) {
        // Index counts from the section holding minHeight: with minHeight -64, y = -1 gives -1 -
        // (-4) = 3. Out-of-range y reports false.
        final int sectionIndex = (y >> 4) - (minHeight >> 4);
        return sectionIndex >= 0 && sectionIndex < sectionCount && snapshot.isSectionEmpty(sectionIndex);
    }

    @Override
    public @NotNull Material materialAt(final int localX, final int y, final int localZ) {
        return snapshot.getBlockType(localX, y, localZ);
    }

    @Override
    public @NotNull Biome biomeAt(final int localX, final int y, final int localZ) {
        // Clamping keeps biome lookups inside [minHeight, maxHeight - 1], so y above or below the
        // world reads the edge layer.
        return snapshot.getBiome(localX, Math.max(minHeight, Math.min(y, maxHeight - 1)), localZ);
    }
}
