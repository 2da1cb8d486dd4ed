// Stand-in for Minecraft's ChatComponent: chat messages are printed to stdout and kept.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** The chat; each message prints as {@code [chat] text}. */
public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(final Component message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }
}
