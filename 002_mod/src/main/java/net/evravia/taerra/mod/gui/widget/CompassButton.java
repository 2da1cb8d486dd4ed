/*
 * A 21-pixel button that draws the default button sprite and then a needle turned by the heading
 * read from the supplier on every frame; pressing it runs the given Runnable. The needle is a set
 * of rectangles from the NEEDLE table. drawNeedle is public and static, so other code can paint
 * the same needle at any centre and angle. Each pass pushes the pose matrix and pops it again, so
 * its transforms never reach later drawing.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3x2fStack;

/// A map button whose needle turns with the supplied heading.
public final class CompassButton extends AbstractButton {
    /// The button's width and height; the needle turns round its centre.
    public static final int SIZE = 21;
    /**
     * Size of the box the table's rectangles are laid in; needle shifts by half of it so the box
     * centre sits on the rotation centre.
     */
    private static final int NEEDLE_WIDTH = 7;
    private static final int NEEDLE_HEIGHT = 15;
    /**
     * Used instead of each rectangle's own colour during the shadow pass.
     */
    private static final int NEEDLE_SHADOW = 0x80000000;

    /**
     * Each row is a colour followed by x, y, width and height in the needle's own unrotated
     * coordinates, as read by needle.
     */
    private static final int @NotNull [] @NotNull [] NEEDLE = {
            {0xFFE34A4A, 3, 0, 1, 2},
            {0xFFE34A4A, 2, 2, 2, 2},
            {0xFFE34A4A, 1, 4, 3, 3},
            {0xFFA32C2C, 4, 2, 1, 2},
            {0xFFA32C2C, 4, 4, 2, 3},
            {0xFFD0D1D4, 1, 7, 3, 4},
            {0xFFD0D1D4, 2, 11, 2, 2},
            {0xFFD0D1D4, 3, 13, 1, 2},
            {0xFF8C8D90, 4, 7, 2, 4},
            {0xFF8C8D90, 4, 11, 1, 2},
            {0xFF1E1E1F, 3, 7, 1, 1},
    };

    /**
     * Read on every frame, so the needle follows the heading without the button being rebuilt.
     */
    private final DoubleSupplier north;
    private final Runnable onPress;

    public CompassButton(final DoubleSupplier north, final Runnable onPress) {
        super(0, 0, SIZE, SIZE, Component.translatable("taerra.map.compass"));
        this.north = north;
        this.onPress = onPress;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        onPress.run();
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        extractDefaultSprite(graphics);
        // Halving as a float puts the centre at 10.5, the exact middle of the 21-pixel button.
        drawNeedle(graphics, getX() + SIZE / 2F, getY() + SIZE / 2F, north.getAsDouble());
    }

    /// Draws the needle rotated by the angle round the given centre, with a shadow beneath.
    public static void drawNeedle(final @NotNull GuiGraphicsExtractor graphics, final float centerX,
                                  final float centerY, final double angle) {
        // The shadow goes first so the coloured pass covers all of it but its offset edge.
        needle(graphics, centerX, centerY, angle, true);
        needle(graphics, centerX, centerY, angle, false);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    private static void needle(final @NotNull GuiGraphicsExtractor graphics, final float centerX, final float centerY,
                               final double angle, final boolean shadow) {
        @NotNull Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The transforms apply to points in reverse order: the rectangles are first shifted by
        // half the box, then turned, then moved to the centre.
        pose.translate(centerX, centerY);
        // The angle is handed to the JOML rotate, which takes radians.
        pose.rotate((float) angle);
        pose.translate(-NEEDLE_WIDTH / 2F, -NEEDLE_HEIGHT / 2F);
        if (shadow) {
            // Applied after the rotation, so the half-pixel shadow offset turns along with the
            // needle.
            pose.translate(0.5F, 0.5F);
        }
        for (int[] pixels : NEEDLE) {
            graphics.fill(pixels[1], pixels[2], pixels[1] + pixels[3], pixels[2] + pixels[4],
                    shadow ? NEEDLE_SHADOW : pixels[0]);
        }
        pose.popMatrix();
    }
}
