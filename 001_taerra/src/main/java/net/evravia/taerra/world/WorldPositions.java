package net.evravia.taerra.world;

import java.util.concurrent.CompletableFuture;

import net.evravia.taerra.rendering.sample.ColumnRunSampler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Position checks for a world column: whether it lies inside the border, and where a player can
 * stand on it.
 */
public final class WorldPositions {

    private WorldPositions() {
    }

    /**
     * Whether the column's centre lies inside the world border.
     */
    public static boolean insideBorder(@NotNull final World world, final int x, final int z) {
        // The 0.5 offsets test the block's centre; for example, x 10 is checked at 10.5.
        return world.getWorldBorder().isInside(new Location(world, x + 0.5, 0, z + 0.5));
    }

    /**
     * Whether the position lies within the world border's square, with one block of slack.
     */
    public static boolean nearBorder(@NotNull final World world, final double x, final double z) {
        final WorldBorder border = world.getWorldBorder();
        // The radius is half the border size plus one block of slack. For example, size 100
        // centred on 0 accepts |x| up to 51.
        final double radius = border.getSize() / 2 + 1;
        return Math.abs(x - border.getCenter().getX()) <= radius
                && Math.abs(z - border.getCenter().getZ()) <= radius;
    }

    /**
     * The Y to stand at in the column: the given Y clamped to the world's height when present,
     * otherwise the surface once the chunk is loaded.
     */
    @NotNull
    public static CompletableFuture<Integer> standingY(@NotNull final World world, final int x,
                                                       @Nullable final Integer y, final int z) {
        if (y != null) {
            // A given Y is clamped without loading the chunk. Only the surface lookup needs chunk
            // data.
            return CompletableFuture.completedFuture(Math.clamp(y, world.getMinHeight(), world.getMaxHeight()));
        }
        return world.getChunkAtAsync(x >> 4, z >> 4).thenApply(chunk -> standingY(world, x, z));
    }

    /**
     * The Y a teleport should target: the given Y, clamped to the world's height, when the two
     * blocks there are free, otherwise the surface.
     */
    @NotNull
    public static CompletableFuture<Integer> clearY(@NotNull final World world, final int x,
                                                    @Nullable final Integer y, final int z) {
        // The chunk is loaded first so the block checks below read the actual blocks.
        return world.getChunkAtAsync(x >> 4, z >> 4).thenApply(chunk -> {
            if (y != null) {
                final int wanted = Math.clamp(y, world.getMinHeight(), world.getMaxHeight());
                // The wanted Y is used only if both the feet block and the head block are not
                // solid.
                if (!world.getBlockAt(x, wanted, z).isSolid() && !world.getBlockAt(x, wanted + 1, z).isSolid()) {
                    return wanted;
                }
            }
            return standingY(world, x, z);
        });
    }

    /**
     * In worlds with a ceiling, the first Y below it with solid ground and two free blocks
     * above; otherwise, and when none is found, the Y just above the highest block.
     */
    private static int standingY(@NotNull final World world, final int x, final int z) {
        if (world.hasCeiling()) {
            // The scan goes down from the ceiling. Stopping above the minimum height keeps y - 1
            // inside the world.
            for (int y = ColumnRunSampler.ceilingY(world); y > world.getMinHeight(); y--) {
                if (world.getBlockAt(x, y - 1, z).isSolid()
                        && !world.getBlockAt(x, y, z).isSolid()
                        && !world.getBlockAt(x, y + 1, z).isSolid()) {
                    return y;
                }
            }
        }
        // This is one above the highest block: if the highest block is at 63, the player stands at
        // 64.
        return world.getHighestBlockYAt(x, z) + 1;
    }
}
