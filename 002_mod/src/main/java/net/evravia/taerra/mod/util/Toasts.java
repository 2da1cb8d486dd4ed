/*
 * Shows a system toast through the game's toast manager. Every call shares one ID, so a new call
 * updates the toast already showing instead of adding another.
 */
package net.evravia.taerra.mod.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public final class Toasts {
    private static final SystemToast.SystemToastId ID = new SystemToast.SystemToastId();

    private Toasts() {
    }

    public static void show(@NotNull final Component title, final Component detail) {
        SystemToast.addOrUpdate(Minecraft.getInstance().gui.toastManager(), ID, title, detail);
    }
}
