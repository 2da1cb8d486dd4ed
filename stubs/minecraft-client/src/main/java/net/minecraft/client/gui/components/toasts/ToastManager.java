// Stand-in for Minecraft's ToastManager: toasts are not drawn; each shown toast prints a line.
package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class ToastManager {
    /** The visible system toasts by id, so one with the same id is replaced rather than stacked. */
    private final Map<SystemToast.SystemToastId, SystemToast> shown = new LinkedHashMap<>();

    public synchronized SystemToast getToast(final SystemToast.SystemToastId id) {
        return shown.get(id);
    }

    public synchronized void addToast(final SystemToast toast) {
        shown.put(toast.id(), toast);
        print(toast.title(), toast.message());
    }

    synchronized void update(final SystemToast toast) {
        print(toast.title(), toast.message());
    }

    private static void print(final Component title, final Component message) {
        System.out.println("[toast] " + title.getString() + (message == null ? "" : " - " + message.getString()));
    }
}
