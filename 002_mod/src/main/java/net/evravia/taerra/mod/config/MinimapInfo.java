package net.evravia.taerra.mod.config;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The items the minimap can stack under itself.
 */
public enum MinimapInfo {
    /**
     * The persisted id comes from the constant's name. Renaming a constant makes saved files lose
     * that item, because the old id no longer matches.
     */
    COORDINATES, NETHER, CHUNK, FACING, BIOME, WEATHER, TIME, DAY, LIGHT, REAL_TIME, FPS;

    /** The persisted id, e.g. `coordinates`. */
    public @NotNull String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
