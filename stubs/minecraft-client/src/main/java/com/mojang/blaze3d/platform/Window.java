// Stand-in for Blaze3D's Window: the window's pixel size and GUI scale (no real window; handle 0).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private final long handle;

    public Window(final int width, final int height, final int guiScale) {
        this(width, height, guiScale, 0L);
    }

    /** A window of the given pixel size and GUI scale; handle is a native window pointer (0: none). */
    public Window(final int width, final int height, final int guiScale, final long handle) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
        this.handle = handle;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
