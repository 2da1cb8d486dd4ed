package net.evravia.taerra.rendering.region;

import java.nio.file.Path;

/**
 * A detected <code>r.{x}.{z}.mca</code> file
 *
 */
record RegionFileEntry(Path path, int regionX, int regionZ) {

}
