package net.evravia.taerra.mod.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsImplTest {

    @Test
    void loadingFallsBackToDefaultsClampsAndRewrites(@TempDir final Path dir) throws Exception {
        // Missing file: every default.
        final Path file = dir.resolve("taerra.json");
        final Settings fresh = SettingsImpl.load(file);
        assertTrue(fresh.minimap());
        assertEquals(100, fresh.minimapSize());
        assertEquals(3, fresh.minimapZoom());
        assertTrue(fresh.waypointLabels());
        assertTrue(fresh.minimapInfo(MinimapInfo.COORDINATES));

        // Absent fields keep their defaults; out-of-range values are clamped; a null info set is empty.
        Files.writeString(file, "{\"minimap\": false, \"minimapSize\": 500, \"minimapZoom\": -2, \"minimapInfo\": null}");
        final Settings edited = SettingsImpl.load(file);
        assertFalse(edited.minimap());
        assertEquals(Settings.MAX_SIZE, edited.minimapSize());
        assertEquals(Settings.MIN_ZOOM, edited.minimapZoom());
        assertTrue(edited.waypointLabels(), "an absent field keeps its default");
        assertFalse(edited.minimapInfo(MinimapInfo.COORDINATES));
        edited.setMinimapInfo(MinimapInfo.COORDINATES, true);
        assertTrue(edited.minimapInfo(MinimapInfo.COORDINATES));
        // The clamped values are written back and load again as they are.
        edited.save();
        final Settings reloaded = SettingsImpl.load(file);
        assertEquals(Settings.MAX_SIZE, reloaded.minimapSize());
        assertFalse(reloaded.minimap());
        assertTrue(reloaded.minimapInfo(MinimapInfo.COORDINATES));
        // Nothing changed since loading, so save() leaves the file alone.
        final String before = Files.readString(file);
        Files.writeString(file, before + "\n");
        reloaded.save();
        assertEquals(before + "\n", Files.readString(file));

        // A wrong type or broken JSON keeps every default, and the next save repairs the file.
        for (final String bad : new String[] {"{\"minimap\": false, \"minimapSize\": \"big\"}", "{\"minimap\": fal", ""}) {
            Files.writeString(file, bad);
            final Settings fallback = SettingsImpl.load(file);
            assertTrue(fallback.minimap(), bad);
            assertEquals(100, fallback.minimapSize(), bad);
            fallback.setMinimapZoom(9);
            assertEquals(Settings.MAX_ZOOM, fallback.minimapZoom());
            fallback.save();
            assertEquals(Settings.MAX_ZOOM, SettingsImpl.load(file).minimapZoom(), bad);
        }
    }
}
