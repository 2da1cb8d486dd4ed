// Stand-in for Minecraft's KeyboardHandler: only the clipboard, kept in memory.
package net.minecraft.client;

/** The system clipboard, kept in memory; setting it prints {@code [clipboard] text}. */
public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(final String text) {
        clipboard = text == null ? "" : text;
        System.out.println("[clipboard] " + clipboard);
    }
}
