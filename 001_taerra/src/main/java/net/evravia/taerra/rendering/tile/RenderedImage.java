package net.evravia.taerra.rendering.tile;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a tracer produced: the colour image and, when present, the pick buffer belonging to it.
 *
 * @param image the rendered image
 * @param pick  its depth and surface height, or {@code null} when none was produced
 */
public record RenderedImage(
    @NotNull BufferedImage image,
    @Nullable PickBuffer pick
) {
}
