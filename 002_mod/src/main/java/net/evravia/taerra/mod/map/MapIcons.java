package net.evravia.taerra.mod.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.NotNull;

/**
 * The map icons: a drawn gem, and sprites from the vanilla map decorations atlas.
 */
public final class MapIcons {
    /** A diamond glyph. */
    public static final String GEM = "\u25C6";

    // Half width of each row of the gem: a diamond stood on its point, outlined.
    private static final int[] GEM_WIDTHS = {0, 1, 2, 3, 3, 2, 1, 0};
    private static final int GEM_OUTLINE = 0xFF111111;
    private static final int GEM_SHINE = 0x99FFFFFF;

    private MapIcons() {
    }

    /** The gem, its tip on the top edge of the drawn cell, filled with the given colour. */
    static void gem(final @NotNull GuiGraphicsExtractor graphics, final int color) {
        for (int y = 0; y < GEM_WIDTHS.length; ++y) {
            final int width = GEM_WIDTHS[y];
            // Each outline row is centred on column 3. For example, width 3 covers columns 0 to 6,
            // and width 0 covers column 3 alone.
            graphics.fill(3 - width, y, 4 + width, y + 1, GEM_OUTLINE);
            // The fill sits one pixel in from each side. The first and last rows are outline only.
            // Width 3 fills columns 1 to 5.
            if (width > 0 && y > 0 && y < GEM_WIDTHS.length - 1) {
                graphics.fill(4 - width, y, 3 + width, y + 1, color);
            }
        }
        // Two shine pixels on the upper left.
        graphics.fill(2, 2, 3, 3, GEM_SHINE);
        graphics.fill(1, 3, 2, 4, GEM_SHINE);
    }

    public static @NotNull TextureAtlasSprite decoration(final @NotNull String name) {
        // Throws when the map decorations atlas is not loaded.
        return Minecraft.getInstance().getAtlasManager()
            .getAtlasOrThrow(AtlasIds.MAP_DECORATIONS)
            .getSprite(Identifier.withDefaultNamespace(name));
    }

    static @NotNull TextureAtlasSprite banner(final int color) {
        return decoration(bannerName(color));
    }

    /** The decoration name of the banner whose dye colour is nearest to this one. */
    public static @NotNull String bannerName(final int color) {
        @NotNull DyeColor best = DyeColor.WHITE;
        long bestDistance = Long.MAX_VALUE;
        for (final @NotNull DyeColor dye : DyeColor.values()) {
            final int other = dye.getTextureDiffuseColor();
            long distance = 0;
            // Shifts 0, 8 and 16 read blue, green and red; alpha is ignored.
            for (int shift = 0; shift <= 16; shift += 8) {
                final long channel = ((color >> shift) & 0xFF) - ((other >> shift) & 0xFF);
                distance += channel * channel;
            }
            // Strict less-than keeps the first dye on a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = dye;
            }
        }
        // Yields names such as "white_banner".
        return best.getSerializedName() + "_banner";
    }
}
