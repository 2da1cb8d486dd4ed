package net.evravia.taerra.rendering.tile;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;

/**
 * The quadtree arithmetic shared by the pyramid builders: how a child tile sits within its parent,
 * which children a parent owns, and which parent a child belongs to.
 */
public final class TileHierarchy {

    private TileHierarchy() {
    }

    /**
     * The child's quadrant within its parent, {@code z*2 + x}. This is the order {@link #childrenOf}
     * lists tiles in.
     */
    public static int childIndex(final @NotNull TileCoordinate child) {
        // floorMod keeps negative coordinates in 0..1. Example: x = -1, z = -2 gives index 1.
        return (Math.floorMod(child.z(), 2) << 1) | Math.floorMod(child.x(), 2);
    }

    /**
     * The four children of a parent, in child-index order.
     */
    public static TileCoordinate @NotNull [] childrenOf(final @NotNull TileCoordinate parent) {
        // Children lie one zoom lower at doubled coordinates, so
        // childrenOf(parentOf(c))[childIndex(c)] is c again.
        final int childBaseX = parent.x() * 2;
        final int childBaseZ = parent.z() * 2;
        final int childZoom = parent.zoom() - 1;
        return new TileCoordinate[] {
            parent.at(childZoom, childBaseX, childBaseZ),
            parent.at(childZoom, childBaseX + 1, childBaseZ),
            parent.at(childZoom, childBaseX, childBaseZ + 1),
            parent.at(childZoom, childBaseX + 1, childBaseZ + 1)
        };
    }

    /**
     * floorDiv pairs with the floorMod in childIndex. Example: x = -1 has parent x = -1 and
     * quadrant bit 1.
     */
    public static @NotNull TileCoordinate parentOf(final @NotNull TileCoordinate child) {
        return child.at(
            child.zoom() + 1,
            Math.floorDiv(child.x(), 2),
            Math.floorDiv(child.z(), 2)
        );
    }

}
