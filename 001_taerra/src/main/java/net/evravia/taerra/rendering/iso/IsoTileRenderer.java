package net.evravia.taerra.rendering.iso;

import net.evravia.taerra.model.MapRotation;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.tile.RenderedImage;

import org.jetbrains.annotations.NotNull;

/**
 * Renders isometric map tiles.
 */
public sealed interface IsoTileRenderer permits IsoTileRendererImpl {

    /**
     * Renders one isometric tile.
     *
     * @param rotation  the render rotation
     * @param tileX     the tile column
     * @param tileY     the tile row
     * @param minWorldY the lowest rendered world y
     * @param maxWorldY the highest rendered world y
     * @param samples   the source of chunk columns
     * @param withPick  whether the pick layer is produced
     * @return the rendered image, never {@code null}
     */
    @NotNull
    RenderedImage renderTile(
            @NotNull MapRotation rotation,
            int tileX,
            int tileY,
            int minWorldY,
            int maxWorldY,
            @NotNull ChunkColumnsSource samples,
            boolean withPick
    );
}
