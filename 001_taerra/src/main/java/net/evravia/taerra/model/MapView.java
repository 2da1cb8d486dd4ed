/*
 * Each tile view is paired with a string id, an output directory name, two pixel sizes and a flag
 * saying whether its tiles come in rotations; fromId turns a stored id back into a view, and
 * tilePixels(zoom) picks the pixel size for a zoom level.
 */
package net.evravia.taerra.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supported tile views.
 */
public enum MapView {
    /**
     * Top-down tiles are 64 pixels at zoom 0 and 256 at other zooms; isometric tiles are 256 at
     * every zoom.
     */
    TOP_DOWN("top_down", "tiles", 64, 256, false),
    ISOMETRIC("isometric", "tiles-iso", 256, 256, true);

    private final @NotNull String id;
    private final @NotNull String directoryName;
    private final int tilePixels;
    private final int zoomedTilePixels;
    private final boolean rotated;

    MapView(
            final @NotNull String id,
            final @NotNull String directoryName,
            final int tilePixels,
            final int zoomedTilePixels,
            final boolean rotated
    ) {
        this.id = id;
        this.directoryName = directoryName;
        this.tilePixels = tilePixels;
        this.zoomedTilePixels = zoomedTilePixels;
        this.rotated = rotated;
    }

    /**
     * Ids must match exactly and case-sensitively; null or unknown ids, such as "iso", return the
     * fallback.
     */
    public static @NotNull MapView fromId(final @Nullable String id, final @NotNull MapView fallback) {
        if (id == null) {
            return fallback;
        }
        for (MapView view : values()) {
            if (view.id.equals(id)) {
                return view;
            }
        }
        return fallback;
    }

    public @NotNull String id() {
        return id;
    }

    public int tilePixels() {
        return tilePixels;
    }

    /**
     * Any nonzero zoom, negative ones included, takes the zoomed size, so TOP_DOWN at zoom 2 gives
     * 256.
     */
    public int tilePixels(final int zoom) {
        return zoom == 0 ? tilePixels : zoomedTilePixels;
    }

    public int zoomedTilePixels() {
        return zoomedTilePixels;
    }

    public @NotNull String directoryName() {
        return directoryName;
    }

    public boolean rotated() {
        return rotated;
    }
}
