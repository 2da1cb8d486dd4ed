// Stand-in for Minecraft's TooltipRenderUtil: the dark, purple-edged tooltip panel.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class TooltipRenderUtil {
    private static final int PADDING = 3;
    private static final int BACKGROUND = 0xF0100010;
    private static final int BORDER_TOP = 0x505000FF;
    private static final int BORDER_BOTTOM = 0x5028007F;

    private TooltipRenderUtil() {
    }

    /** The panel around the content rectangle (x, y, width, height), with a 3-pixel margin. */
    public static void extractTooltipBackground(final GuiGraphicsExtractor graphics, final int x, final int y,
                                                final int width, final int height, final Identifier style) {
        // The style argument is ignored here; fixed colored fills stand in for Minecraft's sprite
        // background and frame, which that style selects.
        int left = x - PADDING;
        int top = y - PADDING;
        int w = width + PADDING * 2;
        int h = height + PADDING * 2;
        graphics.fill(left, top - 1, left + w, top, BACKGROUND);
        graphics.fill(left, top + h, left + w, top + h + 1, BACKGROUND);
        graphics.fill(left - 1, top, left, top + h, BACKGROUND);
        graphics.fill(left + w, top, left + w + 1, top + h, BACKGROUND);
        graphics.fill(left, top, left + w, top + h, BACKGROUND);
        graphics.fillGradient(left, top + 1, left + 1, top + h - 1, BORDER_TOP, BORDER_BOTTOM);
        graphics.fillGradient(left + w - 1, top + 1, left + w, top + h - 1, BORDER_TOP, BORDER_BOTTOM);
        graphics.fill(left, top, left + w, top + 1, BORDER_TOP);
        graphics.fill(left, top + h - 1, left + w, top + h, BORDER_BOTTOM);
    }
}
