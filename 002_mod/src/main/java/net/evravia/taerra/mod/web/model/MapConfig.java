package net.evravia.taerra.mod.web.model;

import org.jetbrains.annotations.Nullable;

/**
 * Tile geometry shared by all worlds.
 */
public record MapConfig(int tileSize, int maxZoom, Isometric isometric, @Nullable String name) {

    /**
     * @return the map's name, when it has one
     */
    public @Nullable String name() {
        // Overridden only to mark the name as nullable.
        return this.name;
    }

    /**
     * Dimensions of isometric tiles.
     *
     * @param tileSize
     *            pixel size of one isometric tile
     * @param maxZoom
     *            maximum tile zoom level
     * @param blockWidth
     *            the width of one block
     */
    public record Isometric(int tileSize, int maxZoom, int blockWidth) {
    }
}
