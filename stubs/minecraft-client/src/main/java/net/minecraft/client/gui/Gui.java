// Stand-in for Minecraft's Gui (the in-game HUD owner): the toast manager, chat and overlay message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

/** The HUD's parts the mod reaches: toasts, chat and the overlay message (both printed to stdout). */
public class Gui {
    private final ToastManager toastManager = new ToastManager();
    private final ChatComponent chat = new ChatComponent();

    public ToastManager toastManager() {
        return toastManager;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows a message above the hotbar; printed as {@code [overlay] text}. */
    public void setOverlayMessage(final Component message, final boolean animateColor) {
        System.out.println("[overlay] " + message.getString());
    }
}
