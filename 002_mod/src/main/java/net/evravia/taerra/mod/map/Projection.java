package net.evravia.taerra.mod.map;

import net.evravia.taerra.mod.web.model.MapConfig;

import org.jetbrains.annotations.NotNull;

/// Maps between block coordinates and map units, top-down or isometric.
public record Projection(
        /// Whether this is isometric space.
        boolean isometric,
        /// Quarter turns of the isometric view.
        int rotation,
        /// Map units per block.
        double unitsPerBlock,
        /// Width of an isometric block ({@link MapConfig.Isometric#blockWidth}).
        int blockWidth
) {
    /// Pixels per tile side.
    public static final int TILE_PIXELS = 256;

    /// Map units covered by a tile at {@code zoom}.
    public static double tileUnits(final int zoom) {
        // 256 · 2^-zoom: zoom 0 gives 256 units, zoom 3 gives 32, and negative zooms give more.
        return Math.scalb(TILE_PIXELS, -zoom);
    }

    /// The zoom matching the config's deepest tile zoom; the top-down one also accounts for the
    /// GUI scale.
    public static double closestZoom(final @NotNull MapConfig config, final boolean isometric, final int guiScale) {
        if (isometric) {
            // log2 of tileSize over the units of a deepest tile. For example, tileSize 256 at
            // maxZoom 3 gives log2(256 / 32) = 3. Top-down with guiScale 2 would give 4.
            return Math.log(config.isometric().tileSize() / tileUnits(config.isometric().maxZoom())) / Math.log(2);
        }
        return Math.log(config.tileSize() / tileUnits(config.maxZoom()) * guiScale) / Math.log(2);
    }

    /// The top-down projection for a config; units per block follow from its deepest zoom and tile size.
    public static @NotNull Projection topDown(final @NotNull MapConfig config) {
        // With maxZoom 3 and tileSize 256, this is 32 / 256 = 0.125 units per block, so a deepest
        // tile spans tileSize blocks. blockWidth is carried over although the top-down toMap
        // ignores it.
        return new Projection(false, 0, tileUnits(config.maxZoom()) / config.tileSize(), config.isometric().blockWidth());
    }

    /// The isometric projection for a config at {@code rotation} quarter turns.
    public static @NotNull Projection isometric(final @NotNull MapConfig config, final int rotation) {
        return new Projection(true, rotation,
                1.0 / Math.scalb(1.0, config.isometric().maxZoom()), config.isometric().blockWidth());
    }

    /// The projection for {@code config}, isometric or top-down.
    public static @NotNull Projection of(final @NotNull MapConfig config, final boolean isometric, final int rotation) {
        return isometric
                ? Projection.isometric(config, rotation)
                : Projection.topDown(config);
    }

    /// Maps block coordinates to map units. Only the isometric projection uses {@code y}.
    public double[] toMap(final double x, final double y, final double z) {
        // Top-down ignores y and rotation.
        if (!isometric) return new double[]{x * unitsPerBlock, z * unitsPerBlock};

        final double rotatedX;
        final double rotatedZ;
        // Any rotation other than 1 to 3, including 4 and negative values, is treated as 0.
        switch (rotation) {
            case 1: { rotatedX = z; rotatedZ = -x; break; }
            case 2: { rotatedX = -x; rotatedZ = -z; break; }
            case 3: { rotatedX = -z; rotatedZ = x; break; }
            default: { rotatedX = x; rotatedZ = z; break; }
        }
        // With blockWidth 32 (r 16) at rotation 0, block (1, 1, 0) maps to (16, 8) before scaling.
        // Each block of height moves a point r up, and y = 1 has no vertical offset.
        final double r = blockWidth / 2.0;
        return new double[]{
                (rotatedX - rotatedZ) * r * unitsPerBlock,
                ((rotatedX + rotatedZ) * r / 2.0 - (y - 1) * r) * unitsPerBlock,
        };
    }

    /// The map-space angle of a facing with {@code yaw}, in radians clockwise from map up.
    public double bearing(final float yaw) {
        final double radians = Math.toRadians(yaw);
        final var origin = toMap(0, 0, 0);
        // One block ahead of the origin in the direction of yaw; yaw 0 points to +z.
        final var ahead = toMap(-Math.sin(radians), 0, Math.cos(radians));
        // Map y grows downward, so up is origin minus ahead. Top-down, yaw 0 gives atan2(0,
        // -unitsPerBlock) = π, pointing down the map.
        return Math.atan2(ahead[0] - origin[0], origin[1] - ahead[1]);
    }

    /// Inverse of [#toMap] at a known {@code y}: returns block x and z.
    public double[] toBlock(final double mapX, final double mapY, final double y) {
        // The isometric inverse needs y because height shifts the map y.
        if (!isometric) return new double[]{mapX / unitsPerBlock, mapY / unitsPerBlock};

        final double r = blockWidth / 2.0;
        // difference is rotatedX - rotatedZ and sum is rotatedX + rotatedZ, undoing the two lines
        // of toMap.
        final double difference = (mapX / unitsPerBlock) / r;
        final double sum = ((mapY / unitsPerBlock) + (y - 1) * r) / (r / 2.0);
        final double rotatedX = (sum + difference) / 2.0;
        final double rotatedZ = (sum - difference) / 2.0;
        // Undoes toMap's rotation, so each case must stay the inverse of the matching case there.
        return switch (rotation) {
            case 1 -> new double[]{ -rotatedZ, rotatedX };
            case 2 -> new double[]{ -rotatedX, -rotatedZ };
            case 3 -> new double[]{ rotatedZ, -rotatedX };
            default -> new double[]{ rotatedX, rotatedZ };
        };
    }
}
