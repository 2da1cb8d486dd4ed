package net.evravia.taerra.model;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a unique tile coordinate, consisting of the world name, the view,
 * the rotation, the zoom level, and the X and Z coordinates of the tile.
 *
 * @param world The name of the world.
 * @param view The rendered tile view.
 * @param rotation The isometric rotation, or {@link MapRotation#R0} for top-down tiles.
 * @param zoom The zoom level of the tile.
 * @param x The X coordinate of the tile.
 * @param z The Z coordinate of the tile.
 */
public record TileCoordinate(
        String world,
        MapView view,
        MapRotation rotation,
        int zoom,
        int x,
        int z
) {
    /** Creates a top-down tile coordinate. */
    public static @NotNull TileCoordinate topDown(final String world, final int zoom, final int x, final int z) {
        // Top-down tiles always carry R0. Record equality compares rotation too, so this keeps
        // equal positions equal.
        return new TileCoordinate(world, MapView.TOP_DOWN, MapRotation.R0, zoom, x, z);
    }

    /** Creates an isometric tile coordinate. */
    public static @NotNull TileCoordinate isometric(
            final String world,
            final @NotNull MapRotation rotation,
            final int zoom,
            final int x,
            final int y
    ) {
        // The y argument becomes the record's z component.
        return new TileCoordinate(world, MapView.ISOMETRIC, rotation, zoom, x, y);
    }

    /**
     * Creates a tile in the same world, view, and rotation.
     *
     * @param zoom The target zoom level.
     * @param x The target X coordinate.
     * @param z The target Z coordinate.
     * @return A new tile coordinate.
     */
    public @NotNull TileCoordinate at(final int zoom, final int x, final int z) {
        // Only zoom and position change; world, view and rotation are carried over.
        return new TileCoordinate(world, view, rotation, zoom, x, z);
    }

    @Override
    public @NotNull String toString() {
        // Rotation appears only for rotated views, so top-down text never shows it.
        return "Tile[" + world + ", " + view.id()
                + (view.rotated() ? ", rotation=" + rotation.id() : "")
                + ", zoom=" + zoom
                + ", x=" + x + ", z=" + z + "]";
    }
}
