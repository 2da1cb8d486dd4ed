// Stand-in for Minecraft's Tooltip: a message shown next to the pointer over a widget.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Tooltip {
    private static final int MAX_WIDTH = 170;
    private final Component message;
    private final Component narration;

    private Tooltip(final Component message, final Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(final Component message) {
        return new Tooltip(message, message);
    }

    /** The message wrapped to tooltip width. */
    public List<FormattedCharSequence> toCharSequence(final Font font) {
        return font.split(message, MAX_WIDTH);
    }
}
