/*
 * Shows every DyeColor in its enum order as a grid of swatches with PER_ROW to a row. On each
 * frame it reads the current colour from the supplier and outlines the swatch whose hex string
 * equals it exactly. A click hands that dye's hex string to onPick. Comparison and output both go
 * through hex, so the chosen outline depends on the owner storing colours in the same form
 * Colors.hex produces.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.evravia.taerra.mod.util.Colors;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.NotNull;

/// The dye colours as clickable swatches, eight to a row; the chosen one is outlined in white.
public final class DyeSwatches extends AbstractWidget {
    /**
     * Public so that a containing row can size its other cells around the swatches.
     */
    public static final int SWATCH = 12;
    public static final int PER_ROW = 8;
    /**
     * Each row is 10 pixels tall, less than the 12-pixel swatch width, so the cells are not
     * square.
     */
    private static final int ROW = 10;

    private final Supplier<String> color;
    private final Consumer<String> onPick;

    public DyeSwatches(final Supplier<String> color, final Consumer<String> onPick) {
        // Height is fixed at two rows of ROW pixels.
        super(0, 0, PER_ROW * SWATCH, 2 * ROW,
                Component.translatable("taerra.waypoint.color"));
        this.color = color;
        this.onPick = onPick;
    }

    private static @NotNull String hex(final @NotNull DyeColor dye) {
        return Colors.hex(dye.getTextureDiffuseColor());
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY
            , final float partialTick) {
        DyeColor[] dyes = DyeColor.values();
        for (int i = 0; i < dyes.length; i++) {
            // For example, index 9 falls in column 1 of row 1, 12 pixels right and 10 down.
            int x = getX() + i % PER_ROW * SWATCH;
            int y = getY() + i / PER_ROW * ROW;
            boolean chosen = hex(dyes[i]).equals(color.get());
            boolean hovered = mouseX >= x && mouseX < x + SWATCH && mouseY >= y && mouseY < y + ROW;
            // Both fills stop one pixel short of the cell, leaving a 1-pixel gap between
            // neighbours; the outer fill shows as a 1-pixel border.
            graphics.fill(x, y, x + SWATCH - 1, y + ROW - 1, chosen ? 0xFFFFFFFF : hovered ? 0xFFA0A0A0 :
                    0xFF000000);
            // The OR forces the dye colour to be fully opaque.
            graphics.fill(x + 1, y + 1, x + SWATCH - 2, y + ROW - 2, 0xFF000000 | dyes[i].getTextureDiffuseColor());
            if (hovered) {
                graphics.setTooltipForNextFrame(
                        Component.translatable("color.minecraft." + dyes[i].getName()), mouseX, mouseY);
            }
        }
    }

    @Override
    public void onClick(final @NotNull MouseButtonEvent event, final boolean doubleClick) {
        // For example, a click 30 pixels right and 15 down gives column 2, row 1, index 10.
        int column = (int) (event.x() - getX()) / SWATCH;
        int row = (int) (event.y() - getY()) / ROW;
        int index = row * PER_ROW + column;
        // The column check keeps a click right of the grid from wrapping into the next row's
        // index; the index check ignores empty cells after the last dye.
        if (column < 0 || column >= PER_ROW || index < 0 || index >= DyeColor.values().length) {
            return;
        }
        onPick.accept(hex(DyeColor.values()[index]));
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
