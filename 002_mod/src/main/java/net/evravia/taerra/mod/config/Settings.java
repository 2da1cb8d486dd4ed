package net.evravia.taerra.mod.config;

/** The mod's persisted user settings (`taerra.json` in the config directory). */
public sealed interface Settings permits SettingsImpl {

    /**
     * Bounds for minimapSize. SettingsImpl clamps to them both on set and on load.
     */
    int MIN_SIZE = 64;
    int MAX_SIZE = 192;

    /** The range the minimap zoom is clamped to. */
    int MIN_ZOOM = 0;
    /**
     * The zoom hotkeys also stop at the current map's own closest and farthest zoom.
     */
    int MAX_ZOOM = 6;

    boolean minimap();
    void setMinimap(boolean minimap);

    /** The HUD square's edge, from 64 to 192. */
    int minimapSize();
    void setMinimapSize(int size);

    boolean minimapLeft();
    void setMinimapLeft(boolean left);

    /** The minimap zoom level, 0 to 6. */
    int minimapZoom();
    void setMinimapZoom(int zoom);

    boolean minimapRotates();
    void setMinimapRotates(boolean rotates);

    boolean offMapDirection();
    void setOffMapDirection(boolean direction);

    boolean grayMap();
    void setGrayMap(boolean gray);

    boolean allWorldPlayers();
    void setAllWorldPlayers(boolean all);

    /** Whether waypoints are drawn as labels in the world. */
    boolean waypointLabels();
    void setWaypointLabels(boolean labels);

    boolean smallInfo();
    void setSmallInfo(boolean small);

    /** Whether {@code info} stacks under the minimap. */
    boolean minimapInfo(MinimapInfo info);
    void setMinimapInfo(MinimapInfo info, boolean shown);

    /** Writes the settings back to disk, if they have changed since the last save. */
    void save();
}
