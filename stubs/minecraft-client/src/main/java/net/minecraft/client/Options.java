// Stand-in for Minecraft's Options: only the settings and helpers TAERRA's mod and the stand-ins use.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Client options. The text background: by default only chat has one, so the HUD default colour applies. */
public class Options {
    /** When true, only chat gets the text background; other text uses its caller's default. */
    public volatile boolean backgroundForChatOnly = true;
    /** Opacity of the text background, 0..1. */
    public volatile double textBackgroundOpacity = 0.5;

    /** "caption: value", as integer sliders label themselves. */
    public static Component genericValueLabel(final Component caption, final int value) {
        return Component.translatable("options.generic_value", caption, Component.literal(Integer.toString(value)));
    }

    /** Background opacity for text: the caller's when the background is for chat only, else the option's. */
    public float getBackgroundOpacity(final float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }

    /** A black ARGB background at {@link #getBackgroundOpacity}. */
    public int getBackgroundColor(final float fallbackOpacity) {
        return (int) (getBackgroundOpacity(fallbackOpacity) * 255.0F) << 24;
    }

    /** The caller's colour when the background is for chat only, else black at the option's opacity. */
    public int getBackgroundColor(final int fallbackColor) {
        return backgroundForChatOnly ? fallbackColor : (int) (textBackgroundOpacity * 255.0) << 24;
    }
}
