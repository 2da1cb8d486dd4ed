// Stand-in for Minecraft's ChatFormatting: only what TAERRA's mod calls.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Text colours (with their RGB value) and text formats. */
public enum ChatFormatting {
    GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), GREEN('a', 0x55FF55),
    RED('c', 0xFF5555), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null),
    ITALIC('o', null), RESET('r', null);

    private final char code;
    private final @Nullable Integer color;

    ChatFormatting(final char code, final @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The RGB colour, or null for a format. */
    public @Nullable Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
