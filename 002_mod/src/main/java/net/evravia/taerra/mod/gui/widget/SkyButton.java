/*
 * Draws a 21-pixel square button showing a pixel-art glyph for the weather or time of day, built
 * from character grids mapped through a palette, with a progress bar below it. The owner calls
 * sync to pull the current Sky from the supplier. sync stores it in shown, hides the button when
 * there is none, and rebuilds the tooltip and message only when the value changes. Rendering reads
 * shown rather than the supplier, so what is drawn is whatever the last sync saw. drawGlyph is
 * static so other widgets can draw the same glyphs.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.Map;
import java.util.function.Supplier;

import net.evravia.taerra.mod.web.model.Sky;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The gridded sun, moon or cloud shown for the time of day, with a progress bar underneath. */
public final class SkyButton extends AbstractButton {

    /** The drawn size, in pixels. */
    public static final int GLYPH = 9;

    private static final int SHADOW = 0x80000000;
    private static final int BAR_WIDTH = 11;
    private static final int BAR_TRACK = 0xFF1E1E1F;

    /**
     * Maps each grid character to an ARGB fill color. '.' has no entry, so draw leaves those cells
     * empty, as it does for any other unmapped character.
     */
    private static final Map<Character, Integer> PALETTE = Map.ofEntries(
            Map.entry('s', 0xFFFFCF3F),
            Map.entry('r', 0xFFE0A82E),
            Map.entry('o', 0xFFFF8A3D),
            Map.entry('p', 0xFFFFB15C),
            Map.entry('h', 0xFFB35A1F),
            Map.entry('w', 0xFF8A4518),
            Map.entry('m', 0xFFE3E4E7),
            Map.entry('d', 0xFF8C8D90),
            Map.entry('c', 0xFFA0A1A4),
            Map.entry('u', 0xFF6E6F72),
            Map.entry('b', 0xFF5B9BD5),
            Map.entry('t', 0xFF7D7E82),
            Map.entry('l', 0xFF58585A));

    /**
     * Each glyph is nine rows of nine characters, matching GLYPH, so it fills a 9 by 9 pixel
     * square.
     */
    private static final String[] SUN = {
            "....r....",
            ".r.....r.",
            "...sss...",
            "..sssss..",
            "r.sssss.r",
            "..sssss..",
            "...sss...",
            ".r.....r.",
            "....r....",
    };

    private static final String[] SUNSET = {
            ".........",
            "....p....",
            ".p.....p.",
            "...ooo...",
            "p.ooooo.p",
            "..ooooo..",
            "hhhhhhhhh",
            "..wwwww..",
            "........."
    };

    private static final String[] MOON = {
            "...mmd...",
            "..mmd....",
            ".mmd.....",
            ".mmd.....",
            ".mmd.....",
            ".mmmd....",
            ".mmmmd...",
            "..mmmmmd.",
            "...mmmm..",
    };

    private static final String[] RAIN = {
            ".........",
            "...ccc...",
            ".ccccccc.",
            "ccccccccc",
            ".uuuuuuu.",
            ".........",
            ".b..b..b.",
            "b..b..b..",
            ".........",
    };

    private static final String[] THUNDER = {
            "...ttt...",
            ".ttttttt.",
            "ttttttttt",
            ".lllllll.",
            "....ss...",
            "...ss....",
            "..ssss...",
            "...ss....",
            "...s.....",
    };

    private final Supplier<@Nullable Sky> sky;
    private final Runnable onPress;
    /**
     * Holds the Sky from the last sync. The renderer draws from it, and sync compares against it
     * so the tooltip is not rebuilt when nothing changed.
     */
    private @Nullable Sky shown;

    public SkyButton(final Supplier<@Nullable Sky> sky, final Runnable onPress) {
        // Fixed 21 by 21 size; the glyph and bar offsets in extractContents are worked out against
        // it.
        super(0, 0, 21, 21, Component.translatable("taerra.sky"));
        this.sky = sky;
        this.onPress = onPress;
    }

    /** Draws the glyph for {@code sky} with a drop shadow. */
    public static void drawGlyph(
            final @NotNull GuiGraphicsExtractor graphics,
            final int left,
            final int top,
            final @NotNull Sky sky
    ) {
        final String @NotNull [] glyph = glyph(sky);
        // The shadow copy goes first, one pixel down and right, so the real glyph drawn next
        // covers all of it but the lower-right fringe.
        draw(graphics, glyph, left + 1, top + 1, true);
        draw(graphics, glyph, left, top, false);
    }

    private static String @NotNull [] glyph(final @NotNull Sky sky) {
        // Weather wins over phase: a thunder or rain sky shows its weather glyph whatever the
        // phase. Only other weather falls through to the sun, the moon, or the sunset glyph for
        // any phase other than day or night.
        return switch (sky.weather()) {
            case "thunder" -> THUNDER;
            case "rain" -> RAIN;
            default -> switch (sky.phase()) {
                case "day" -> SUN;
                case "night" -> MOON;
                default -> SUNSET;
            };
        };
    }

    private static void draw(
            final @NotNull GuiGraphicsExtractor graphics,
            final String @NotNull [] glyph,
            final int left,
            final int top,
            final boolean shadow
    ) {
        for (int row = 0; row < glyph.length; row++) {
            for (int column = 0; column < glyph[row].length(); column++) {
                final Integer color = PALETTE.get(glyph[row].charAt(column));
                if (color == null) {
                    continue;
                }
                // Each mapped cell becomes a 1 by 1 fill. In shadow mode every cell gets the same
                // translucent color instead of its palette color.
                graphics.fill(left + column, top + row,
                        left + column + 1, top + row + 1,
                        shadow ? SHADOW : color);
            }
        }
    }

    private static int barColor(final @NotNull Sky sky) {
        // A sky that is not advancing gets one fixed bar color regardless of phase. Otherwise the
        // color follows the phase, with a third color for any phase besides day or night.
        if (!sky.advancing()) {
            return 0xFF58585A;
        }
        return switch (sky.phase()) {
            case "day" -> 0xFFFFCF3F;
            case "night" -> 0xFF8FA6D9;
            default -> 0xFFD4732F;
        };
    }

    /** Re-reads the sky feed and hides the button when none is available. */
    public void sync() {
        final @Nullable Sky sky = this.sky.get();
        visible = sky != null;
        if (sky == null) {
            shown = null;
            return;
        }
        // The tooltip and message are rebuilt only when the new sky is not equal to the one shown,
        // relying on Sky's equals.
        if (!sky.equals(shown)) {
            setTooltip(Tooltip.create(sky.describe()));
            setMessage(sky.describe());
        }
        shown = sky;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        onPress.run();
    }

    @Override
    protected void extractContents(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        extractDefaultSprite(graphics);
        final Sky sky = shown;
        if (sky == null) {
            return;
        }
        // With width 21 and GLYPH 9 the glyph starts 6 pixels in and spans rows 3 to 11. Its
        // shadow reaches row 12, which keeps it clear of the bar at row 14.
        final int left = getX() + (getWidth() - GLYPH) / 2;
        drawGlyph(graphics, left, getY() + 3, sky);

        // (21 - 11) / 2 puts the bar 5 pixels in, centered under the glyph.
        final int barLeft = getX() + (getWidth() - BAR_WIDTH) / 2;
        final int barTop = getY() + 14;
        graphics.fill(barLeft, barTop, barLeft + BAR_WIDTH, barTop + 2, BAR_TRACK);
        // The filled part is drawn over the track. Its width is BAR_WIDTH times progress, rounded,
        // so progress 0.5 gives round(5.5) = 6 of 11 pixels.
        graphics.fill(barLeft, barTop,
                barLeft + (int) Math.round(BAR_WIDTH * sky.progress()), barTop + 2,
                barColor(sky));
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
