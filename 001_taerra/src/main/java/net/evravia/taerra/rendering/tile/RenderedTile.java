package net.evravia.taerra.rendering.tile;

import java.awt.image.BufferedImage;

import net.evravia.taerra.model.TileCoordinate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rendered image of one tile together with the coordinate it represents.
 *
 * @param image the rendered image
 * @param pick  its depth and surface height, or {@code null} when none was produced
 */
public record RenderedTile(
    @NotNull TileCoordinate coordinate,
    @NotNull BufferedImage image,
    @Nullable PickBuffer pick
) {

    /**
     * Builds a tile straight from a tracer's result, taking its image and pick buffer as they are.
     */
    public RenderedTile(final @NotNull TileCoordinate coordinate, final @NotNull RenderedImage rendered) {
        this(coordinate, rendered.image(), rendered.pick());
    }
}
