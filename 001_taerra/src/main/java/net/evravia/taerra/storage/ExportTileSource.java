/*
 * Functional source of the image of the tile at x, z; it may return null or throw IOException.
 */
package net.evravia.taerra.storage;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface ExportTileSource {
    @Nullable BufferedImage tile(int x, int z) throws IOException;
}
