// Stand-in for Minecraft's debug screen entry list: only whether the debug overlay (F3) is shown.
package net.minecraft.client.gui.components.debug;

/** The debug overlay state; hidden by default. */
public class DebugScreenEntryList {
    private volatile boolean overlayVisible;

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
