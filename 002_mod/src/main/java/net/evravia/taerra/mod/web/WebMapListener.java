package net.evravia.taerra.mod.web;

import java.util.List;

import net.evravia.taerra.mod.web.model.ServerSettings;

/**
 * Gets told when the web map's data changes.
 */
public interface WebMapListener {

    /**
     * Every method does nothing by default, so a listener overrides only the events it needs.
     */
    default void worldsChanged() {
    }

    default void playersChanged() {
    }

    /**
     * Gets the world whose marker layers were just replaced.
     */
    default void markersChanged(final String world) {
    }

    /** The server settings changed; the revision is Long.MAX_VALUE after a reconnect. */
    default void settingsChanged(final long revision) {
    }

    /** The editors currently working on the settings changed. */
    default void settingsEditors(final List<ServerSettings.Editor> editors) {
    }
}
