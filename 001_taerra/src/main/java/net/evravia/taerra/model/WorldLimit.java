package net.evravia.taerra.model;

import org.jetbrains.annotations.NotNull;

/**
 * A world's renderable extents in world block coordinates.
 *
 * <p>Circles are inscribed in, and always contained by, their rectangular bounds.</p>
 *
 * @param shape The limit shape.
 * @param minX The minimum renderable X block coordinate.
 * @param minZ The minimum renderable Z block coordinate.
 * @param maxX The maximum renderable X block coordinate.
 * @param maxZ The maximum renderable Z block coordinate.
 */
public record WorldLimit(@NotNull Shape shape, int minX, int minZ, int maxX, int maxZ) {
    /** Creates a circular limit around a centre and inclusive radius. */
    public static @NotNull WorldLimit circle(final int centerX, final int centerZ, final int radius) {
        // Bounds are inclusive and 2r+1 blocks wide, the same as square. Only the shape changes
        // how intersects tests.
        return new WorldLimit(
                Shape.CIRCLE,
                centerX - radius,
                centerZ - radius,
                centerX + radius,
                centerZ + radius
        );
    }

    /** Creates a square limit. */
    public static @NotNull WorldLimit square(final int centerX, final int centerZ, final int radius) {
        return new WorldLimit(
                Shape.SQUARE,
                centerX - radius,
                centerZ - radius,
                centerX + radius,
                centerZ + radius
        );
    }

    /** Creates a rectangular limit from two block-space corners. */
    public static @NotNull WorldLimit rectangle(final int fromX, final int fromZ, final int toX, final int toZ) {
        return new WorldLimit(
                Shape.RECTANGLE,
                Math.min(fromX, toX),
                Math.min(fromZ, toZ),
                Math.max(fromX, toX),
                Math.max(fromZ, toZ)
        );
    }

    /** The centre X block coordinate. */
    public int centerX() {
        // Shifting rounds toward negative infinity. For circles and squares min + max is even, so
        // the original centre comes back exactly.
        return (minX + maxX) >> 1;
    }

    /** The centre Z block coordinate. */
    public int centerZ() {
        return (minZ + maxZ) >> 1;
    }

    /** Half the X extent, the inclusive radius for circular limits. */
    public int radius() {
        // Gives back the construction radius for circles and squares. Only the X extent is used.
        return (maxX - minX) >> 1;
    }

    /** Whether a block coordinate lies inside this renderable limit. */
    public boolean contains(final int blockX, final int blockZ) {
        return intersects(blockX, blockZ, blockX, blockZ);
    }

    /** Whether this limit overlaps the block-space rectangle. */
    public boolean intersects(final int minX, final int minZ, final int maxX, final int maxZ) {
        // Cheap rejection against the inclusive bounding box. Non-circular shapes need no further
        // test.
        if (maxX < this.minX || minX > this.maxX || maxZ < this.minZ || minZ > this.maxZ) {
            return false;
        }
        if (shape != Shape.CIRCLE) {
            return true;
        }

        // Finds the point of the query rectangle closest to the centre. Math.clamp throws if the
        // query has min greater than max.
        final long closestX = Math.clamp(centerX(), minX, maxX);
        final long closestZ = Math.clamp(centerZ(), minZ, maxZ);
        // Uses long so the squared distances below cannot overflow int.
        final long deltaX = centerX() - closestX;
        final long deltaZ = centerZ() - closestZ;
        final long radius = radius();
        // Example: with centre (0, 0) and radius 10, point (6, 8) gives 100 and is inside, while
        // (7, 8) gives 113 and is outside.
        return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
    }

    /** Whether the inclusive block-space rectangle lies entirely inside this limit. */
    public boolean covers(final int minX, final int minZ, final int maxX, final int maxZ) {
        // Checking the four corners is enough, because every shape here is convex.
        return contains(minX, minZ)
                && contains(minX, maxZ)
                && contains(maxX, minZ)
                && contains(maxX, maxZ);
    }

    /** World-limit geometry shapes. */
    public enum Shape {
        CIRCLE,
        SQUARE,
        RECTANGLE
    }
}
