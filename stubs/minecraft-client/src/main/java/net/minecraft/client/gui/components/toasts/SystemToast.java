// Stand-in for Minecraft's SystemToast: a titled message toast (printed by the ToastManager).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(final SystemToastId id, final Component title, final Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public SystemToastId id() {
        return id;
    }

    public Component title() {
        return title;
    }

    public Component message() {
        return message;
    }

    public void reset(final Component title, final Component message) {
        this.title = title;
        this.message = message;
    }

    /** Shows a toast, or updates the visible one with the same id. */
    public static void addOrUpdate(final ToastManager manager, final SystemToastId id, final Component title,
                                   final Component message) {
        SystemToast toast = manager.getToast(id);
        if (toast == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            toast.reset(title, message);
            manager.update(toast);
        }
    }

    /** Identifies a kind of system toast; each instance is its own kind. */
    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId() {
            this(5000L);
        }

        public SystemToastId(final long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
