package net.evravia.taerra.mod.web.model;

import org.jetbrains.annotations.Nullable;

/**
 * A device a browser has been linked from, as shown in the settings device
 * panel.
 *
 * @param id
 *            the device's id
 * @param game
 *            whether the device is the game client
 * @param browser
 *            a browser family, null when unknown
 * @param os
 *            an operating system family, null when unknown
 * @param created
 *            when the device was linked
 * @param seen
 *            when the device was last seen
 * @param current
 *            whether this is the current device
 */
public record Device(String id, boolean game, @Nullable String browser, @Nullable String os, long created, long seen,
        boolean current) {

    public @Nullable String browser() {
        return this.browser;
    }

    public @Nullable String os() {
        return this.os;
    }
}
