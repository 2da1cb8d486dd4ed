package net.evravia.taerra.rendering.topdown;

import java.util.List;

import net.evravia.taerra.model.TileCoordinate;
import net.evravia.taerra.rendering.sample.ChunkColumnsSource;
import net.evravia.taerra.rendering.tile.RenderedImage;
import net.evravia.taerra.rendering.tile.RenderedTile;

import org.jetbrains.annotations.NotNull;

/**
 * Renders top-down tile images with elevation shading and surface lighting.
 */
public sealed interface TopDownTileRenderer permits TopDownTileRendererImpl {

    /**
     * Renders a top-down image for the given tile origin.
     */
    @NotNull RenderedImage render(@NotNull ChunkColumnsSource source, int startBlockX, int startBlockZ, int tileSize);

    /**
     * Renders multiple tile coordinates.
     */
    @NotNull List<RenderedTile> renderBatch(@NotNull ChunkColumnsSource source, @NotNull List<TileCoordinate> tileCoordinates);
}
