/*
 * Carries the output file and the width, height, tile count and byte count reported for one
 * exported layer.
 */
package net.evravia.taerra.storage;

import java.nio.file.Path;

public record WorldImageExport(Path file, int width, int height, int tiles, long bytes) {
}
