// Stand-in for Minecraft's I18n: translated and formatted strings, only what TAERRA's mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** Translates a key with arguments to a plain string (a missing key shows itself). */
public final class I18n {
    private I18n() {
    }

    public static String get(final String key, final Object... args) {
        return Component.translatable(key, args).getString();
    }
}
