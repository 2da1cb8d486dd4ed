/*
 * Holds the colour as hue, saturation and value, takes a hex string from its owner through setHex
 * and reports every change as a hex string through the onChange consumer. A click decides whether
 * the pointer edits the hue bar or the shade square, a drag keeps that choice, and pick turns the
 * pointer position into the affected components. Arrow keys nudge saturation and value only. Each
 * of these paths ends in changed, which converts the components back to hex via Colors. setHex
 * never calls onChange, so the owner can push a colour in without it being echoed back.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.function.Consumer;

import net.evravia.taerra.mod.util.Colors;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/// A colour picker: a square for the current hue, saturation left to right and brightness top
/// to bottom, above a hue bar.
public final class ColorPicker extends AbstractWidget {
    private static final int SHADE_HEIGHT = 28;
    private static final int GAP = 3;
    private static final int HUE_HEIGHT = 6;
    /**
     * Arrow-key step as a fraction of the full range; with shift held it becomes 0.1, so ten
     * presses cross the whole square.
     */
    private static final double STEP = 0.02;
    /**
     * pick maps the bar's full width onto 0 to 359, and the hue marker divides by the same value,
     * so a hue of 359 sits on the last column.
     */
    private static final double MAX_HUE = 359;

    private final Consumer<String> onChange;
    private double hue;
    private double saturation;
    private double value;
    /**
     * Set on click and kept for the whole drag, so dragging from the bar into the square still
     * edits only the hue.
     */
    private boolean draggingHue;

    public ColorPicker(final int width, final @NotNull String hex, final Consumer<String> onChange) {
        // Height is the square, the gap and the bar: 28 + 3 + 6 = 37.
        super(0, 0, width, SHADE_HEIGHT + GAP + HUE_HEIGHT, Component.translatable("taerra.waypoint.shade"));
        this.onChange = onChange;
        setHex(hex);
    }

    /// Adopts a colour from outside; the hue keeps its last value through a grey, so the hue bar
    /// does not jump when the saturation reaches zero.
    public void setHex(final @NotNull String hex) {
        double[] hsv = Colors.toHsv(Colors.argb(hex));
        if (hsv[1] != 0) {
            hue = hsv[0];
        }
        saturation = hsv[1];
        value = hsv[2];
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                            final float partialTick) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        // The last column maps to exactly 1; with width 200, column 199 gives 199 / 199. The floor
        // of 1 avoids dividing by zero on a width of one or less.
        int span = Math.max(1, width - 1);

        for (int i = 0; i < width; i++) {
            // Each column fades from its full-value colour at the top to black at the bottom, so
            // the rows show value falling downward.
            graphics.fillGradient(x + i, y, x + i + 1, y + SHADE_HEIGHT,
                    0xFF000000 | Colors.fromHsv(hue, (double) i / span, 1.0), 0xFF000000);
        }
        int thumbX = x + (int) Math.round(saturation * span);
        // Value 1 lands on the top row and value 0 on row 27.
        int thumbY = y + (int) Math.round((1.0 - value) * (SHADE_HEIGHT - 1));
        // A black 5×5 square, a white 3×3 inside it and the current colour in the centre pixel.
        graphics.fill(thumbX - 2, thumbY - 2, thumbX + 3, thumbY + 3, 0xFF000000);
        graphics.fill(thumbX - 1, thumbY - 1, thumbX + 2, thumbY + 2, 0xFFFFFFFF);
        graphics.fill(thumbX, thumbY, thumbX + 1, thumbY + 1, 0xFF000000 | Colors.fromHsv(hue, saturation, value));

        int hueY = y + SHADE_HEIGHT + GAP;
        for (int i = 0; i < width; i++) {
            graphics.fill(x + i, hueY, x + i + 1, hueY + HUE_HEIGHT, 0xFF000000
                    | Colors.fromHsv(i * 360.0 / width, 1.0, 1.0));
        }
        // For example, hue 180 on a width of 200 gives round(180 / 359 × 199) = 100 pixels in.
        int hueX = x + (int) Math.round(hue / MAX_HUE * span);
        graphics.fill(hueX - 1, hueY - 1, hueX + 2, hueY + HUE_HEIGHT + 1, 0xFF000000);
        graphics.fill(hueX, hueY - 1, hueX + 1, hueY + HUE_HEIGHT + 1, 0xFFFFFFFF);

        if (isFocused()) {
            graphics.fill(x - 1, y - 1, x + width + 1, y, 0xFFFFFFFF);
            graphics.fill(x - 1, y + SHADE_HEIGHT, x + width + 1, y + SHADE_HEIGHT + 1, 0xFFFFFFFF);
            graphics.fill(x - 1, y, x, y + SHADE_HEIGHT, 0xFFFFFFFF);
            graphics.fill(x + width, y, x + width + 1, y + SHADE_HEIGHT, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClick(final @NotNull MouseButtonEvent event, final boolean doubleClick) {
        // The split sits halfway down the gap (28 + 1.5 below the top), so a click in the gap's
        // lower half counts as the hue bar.
        draggingHue = event.y() >= getY() + SHADE_HEIGHT + GAP * 0.5;
        pick(event.x(), event.y());
    }

    @Override
    protected void onDrag(final @NotNull MouseButtonEvent event, final double dragX, final double dragY) {
        pick(event.x(), event.y());
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @Override
    public boolean keyPressed(final @NotNull KeyEvent event) {
        double step = STEP * (event.hasShiftDown() ? 5 : 1);
        if (event.isLeft() || event.isRight()) {
            saturation = Math.clamp(saturation + (event.isRight() ? step : -step), 0, 1);
        } else if (event.isUp() || event.isDown()) {
            value = Math.clamp(value + (event.isUp() ? step : -step), 0, 1);
        } else {
            // Any other key is left unhandled so the screen can still act on it.
            return false;
        }
        changed();
        return true;
    }

    private void pick(final double mouseX, final double mouseY) {
        // Clamped so that dragging past either edge pins the value at 0 or 1.
        double across = Math.clamp((mouseX - getX()) / Math.max(1, getWidth() - 1), 0, 1);
        if (draggingHue) {
            hue = across * MAX_HUE;
        } else {
            saturation = across;
            // For example, 14 pixels below the top gives 1 − 14 / 27 ≈ 0.48.
            value = Math.clamp(1 - (mouseY - getY()) / (SHADE_HEIGHT - 1), 0, 1);
        }
        changed();
    }

    private void changed() {
        onChange.accept(Colors.hex(Colors.fromHsv(hue, saturation, value)));
    }
}
