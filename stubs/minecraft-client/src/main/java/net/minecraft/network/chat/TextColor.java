// Stand-in for Minecraft's TextColor: an RGB text colour, only what the stand-ins need.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour (no alpha). */
public record TextColor(int value) {
    public static TextColor fromRgb(final int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public static TextColor fromLegacyFormat(final ChatFormatting format) {
        Integer color = format.getColor();
        return color == null ? null : new TextColor(color);
    }

    public int getValue() {
        return value;
    }
}
