/*
 * Exports one layer of saved tiles to a single PNG and reads it back with ImageIO to check its
 * size, tile placement and transparent gaps. Also checks that an empty layer exports nothing and
 * that the tile cache counts hits and misses. Tiles are stored in a temporary folder through a
 * fake plugin.
 */
package net.evravia.taerra.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.evravia.taerra.Fakes;
import net.evravia.taerra.model.TileCoordinate;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldImageExporterTest {

    /** Pixels of a top-down tile at zoom 0. */
    private static final int SIZE = 64;

    @TempDir
    Path folder;

    private TileStorageImpl storage() {
        // The fake plugin answers only getDataFolder and getLogger; any other call throws.
        return new TileStorageImpl(Fakes.of(Plugin.class, Map.of(
                "getDataFolder", args -> this.folder.toFile(),
                "getLogger", args -> Logger.getLogger("test"))), 16);
    }

    private static BufferedImage filled(final int argb) {
        final BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    @Test
    void exportedLayerIsAPngThatImageIoReadsBack() throws Exception {
        final TileStorageImpl storage = this.storage();
        // Tiles -1,0 and 1,1 span x -1..1 and z 0..1, so the image is three tiles wide and two
        // tiles high.
        storage.saveTile(TileCoordinate.topDown("minecraft:overworld", 0, -1, 0), filled(0xFFFF0000));
        storage.saveTile(TileCoordinate.topDown("minecraft:overworld", 0, 1, 1), filled(0xFF0000FF));
        final Path target = this.folder.resolve("export.png");

        // The zoom-0 tile only chooses the layer: its own x and z do not limit the export, since
        // tiles on both sides of it appear.
        final WorldImageExport export = WorldImageExporter.export(storage, TileCoordinate.topDown("minecraft:overworld", 0, 0, 0), target);

        assertNotNull(export);
        final BufferedImage image = ImageIO.read(target.toFile());
        assertEquals(3 * SIZE, image.getWidth());
        assertEquals(2 * SIZE, image.getHeight());
        // Pixel 10,10 lies in the left column, which is tile -1,0.
        assertEquals(0xFFFF0000, image.getRGB(10, 10));
        // Tile 1,1 starts two tiles right of and one tile below the image origin.
        assertEquals(0xFF0000FF, image.getRGB(2 * SIZE + 10, SIZE + 10));
        // the gap between the two tiles stays transparent
        assertEquals(0, image.getRGB(SIZE + 10, 10) >>> 24);
    }

    @Test
    void emptyLayerExportsNothing() throws Exception {
        // No tile was saved, so the export returns null.
        assertNull(WorldImageExporter.export(this.storage(), TileCoordinate.topDown("minecraft:overworld", 0, 0, 0),
                this.folder.resolve("none.png")));
    }

    @Test
    void cacheCountsHitsAndMisses() throws Exception {
        final TileStorageImpl storage = this.storage();
        final TileCoordinate tile = TileCoordinate.topDown("minecraft:overworld", 0, 0, 0);
        storage.saveTile(tile, filled(0xFF00FF00));
        final TileCacheImpl cache = new TileCacheImpl(storage, 8);

        cache.get(tile);
        cache.get(tile);
        // A tile never saved, so this lookup is a miss.
        cache.get(TileCoordinate.topDown("minecraft:overworld", 0, 5, 5));

        final TileCacheStats stats = cache.stats();
        // Only the saved tile is held; the missing one is not cached.
        assertEquals(1, stats.size());
        // The first lookup misses, the second hits and the third misses, giving 1 hit in 3
        // lookups.
        assertEquals(1.0 / 3, stats.hitRate(), 1e-9);
    }
}
