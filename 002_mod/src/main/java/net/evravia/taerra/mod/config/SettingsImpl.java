/*
 * Holds the user's minimap and HUD preferences, read from a JSON file with Gson in load() and
 * written back in save(). load() is the only way to get an instance. It parses into a fresh
 * object, routes size and zoom through the clamping setters, and records both the raw text and the
 * target path. save() serializes the whole object again and writes only when that text differs
 * from the last text read or written. Gson skips the transient fields, so they never appear in the
 * file.
 */
package net.evravia.taerra.mod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * The real settings, persisted as JSON. A corrupted or missing file is never fatal:
 * the settings quietly fall back to their defaults and are written out again on the
 * next save.
 */
public final class SettingsImpl implements Settings {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing fixes the text layout that save() compares against, so a file whose
     * whitespace was edited by hand is rewritten on the next save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Assigned at the end of load() on every path; save() writes to it.
     */
    private transient Path file;
    /**
     * The JSON read at load or written by the last save; save() skips the write when
     * the settings still serialize to it.
     */
    private transient @NotNull String saved = "";

    /**
     * These values are the defaults; Gson fills in only the keys present in the file.
     */
    private boolean minimap = true;
    private int minimapSize = 100;
    private boolean minimapLeft;
    private int minimapZoom = 3;
    private boolean minimapRotates;
    private boolean offMapDirection;
    private boolean grayMap;
    private boolean allWorldPlayers;
    private boolean waypointLabels = true;
    private boolean smallInfo;
    /**
     * Stored as ids rather than enum values, so a file with an unknown id still loads.
     */
    private Set<String> minimapInfo = new LinkedHashSet<>(List.of(MinimapInfo.COORDINATES.id()));

    /**
     * Private, so load() is the only way to obtain an instance and file is always assigned.
     */
    private SettingsImpl() {
    }

    /**
     * The settings from {@code file}; fields missing from the file keep their defaults.
     */
    public static @NotNull Settings load(final @NotNull Path file) {
        // If the file is missing, unreadable or malformed, these defaults are returned with saved
        // still empty, so the first save() writes a complete file.
        SettingsImpl settings = new SettingsImpl();
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file);
                SettingsImpl parsed = GSON.fromJson(json, SettingsImpl.class);
                // Gson returns null for empty input, and the defaults are kept in that case.
                if (parsed != null) {
                    settings = parsed;
                    // The original text is kept before clamping, so if clamping changed a value
                    // the next save() sees different JSON and writes the corrected value.
                    settings.saved = json;
                    // Through the setters, so hand-edited values are clamped into range.
                    settings.setMinimapSize(settings.minimapSize);
                    // A stored zoom of 9 becomes 6 and -1 becomes 0.
                    settings.setMinimapZoom(settings.minimapZoom);
                    if (settings.minimapInfo == null) {
                        // A hand-edited file may set it to null.
                        settings.minimapInfo = new LinkedHashSet<>();
                    }
                }
            } catch (final IOException | JsonParseException e) {
                // Only I/O and parse errors are caught; the log carries the exception text without
                // a stack trace.
                LOGGER.warn("TAERRA: could not read {}, using the defaults: {}", file, e.toString());
            }
        }
        settings.file = file;
        return settings;
    }

    @Override
    public boolean minimap() {
        return minimap;
    }

    @Override
    public void setMinimap(final boolean minimap) {
        this.minimap = minimap;
    }

    @Override
    public int minimapSize() {
        return minimapSize;
    }

    @Override
    public void setMinimapSize(final int size) {
        // Math.clamp pins the value, so 40 becomes 64 and 500 becomes 192.
        this.minimapSize = Math.clamp(size, MIN_SIZE, MAX_SIZE);
    }

    @Override
    public boolean minimapLeft() {
        return minimapLeft;
    }

    @Override
    public void setMinimapLeft(final boolean left) {
        this.minimapLeft = left;
    }

    @Override
    public int minimapZoom() {
        return minimapZoom;
    }

    @Override
    public void setMinimapZoom(final int zoom) {
        this.minimapZoom = Math.clamp(zoom, MIN_ZOOM, MAX_ZOOM);
    }

    @Override
    public boolean minimapRotates() {
        return minimapRotates;
    }

    @Override
    public void setMinimapRotates(final boolean rotates) {
        this.minimapRotates = rotates;
    }

    @Override
    public boolean offMapDirection() {
        return offMapDirection;
    }

    @Override
    public void setOffMapDirection(final boolean direction) {
        this.offMapDirection = direction;
    }

    @Override
    public boolean grayMap() {
        return grayMap;
    }

    @Override
    public void setGrayMap(final boolean gray) {
        this.grayMap = gray;
    }

    @Override
    public boolean allWorldPlayers() {
        return allWorldPlayers;
    }

    @Override
    public void setAllWorldPlayers(final boolean all) {
        this.allWorldPlayers = all;
    }

    @Override
    public boolean smallInfo() {
        return smallInfo;
    }

    @Override
    public void setSmallInfo(final boolean small) {
        this.smallInfo = small;
    }

    @Override
    public boolean waypointLabels() {
        return waypointLabels;
    }

    @Override
    public void setWaypointLabels(final boolean labels) {
        this.waypointLabels = labels;
    }

    @Override
    public boolean minimapInfo(final @NotNull MinimapInfo info) {
        // Lookup is by id, so unknown ids kept from the file match no constant and are written
        // back unchanged on save.
        return minimapInfo.contains(info.id());
    }

    @Override
    public void setMinimapInfo(final @NotNull MinimapInfo info, final boolean shown) {
        if (shown) {
            // The set ignores duplicates, so showing an item twice leaves a single entry.
            minimapInfo.add(info.id());
        } else {
            minimapInfo.remove(info.id());
        }
    }

    @Override
    public void save() {
        // Changes are found only by comparing full text, so a flag toggled twice gives equal JSON
        // and no write.
        String json = GSON.toJson(this);
        if (json.equals(saved)) {
            return;
        }
        try {
            Files.writeString(file, json);
            // Updated only after a successful write, so a failed save is tried again on the next
            // call.
            saved = json;
        } catch (final IOException e) {
            // A failed write is logged and swallowed; the caller gets no signal.
            LOGGER.warn("TAERRA: could not save {}: {}", file, e.toString());
        }
    }
}
