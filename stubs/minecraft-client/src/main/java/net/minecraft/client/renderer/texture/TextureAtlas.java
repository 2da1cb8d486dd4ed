// Stand-in for Minecraft's TextureAtlas: sprites by name. A sprite is loaded from
// "textures/<atlas>/<name>.png" through the TextureManager's resource roots when present, otherwise
// drawn procedurally (map decorations get recognisable 8x8 shapes; anything else a grey square).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(final Identifier location) {
        this.location = location;
    }

    /**
     * Unlike Minecraft, whose atlas holds only the sprites stitched when resources load and gives
     * the missing sprite for an unknown name, this stub makes and caches a sprite for any name on
     * its first request.
     */
    public TextureAtlasSprite getSprite(final Identifier name) {
        return sprites.computeIfAbsent(name, this::create);
    }

    private TextureAtlasSprite create(final Identifier name) {
        Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(),
                "textures/" + location.getPath() + "/" + name.getPath() + ".png");
        AbstractTexture loaded = TextureManager.getInstance().getTexture(file);
        if (loaded instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
            NativeImage copy = new NativeImage(dynamic.getPixels().getWidth(), dynamic.getPixels().getHeight(), false);
            copy.copyFrom(dynamic.getPixels());
            return new TextureAtlasSprite(location, name, copy);
        }
        // Without a loadable PNG the sprite gets generated pixels here, not Minecraft's
        // missing-texture image.
        return new TextureAtlasSprite(location, name, generate(name.getPath()));
    }

    /** An 8x8 white (tintable) or coloured stand-in image for a sprite name. */
    static NativeImage generate(final String name) {
        NativeImage image = new NativeImage(8, 8, true);
        int white = 0xFFFFFFFF;
        int dark = 0xFF202020;
        switch (name) {
            case "player" -> {
                // An arrow pointing up (north), outlined.
                String[] rows = {"...##...", "..#WW#..", "..#WW#..", ".#WWWW#.", ".#WWWW#.", "#WWWWWW#", "#WW##WW#", "##....##"};
                paint(image, rows, white, dark);
            }
            case "player_off_map", "player_off_limits", "target_point" -> {
                String[] rows = {"........", "..####..", ".#WWWW#.", ".#WWWW#.", ".#WWWW#.", ".#WWWW#.", "..####..", "........"};
                paint(image, rows, white, dark);
            }
            case "target_x" -> {
                String[] rows = {"#W....W#", "WW#..#WW", ".#WW#W#.", "..#WW#..", "..#WW#..", ".#W##W#.", "WW#..#WW", "#W....W#"};
                paint(image, rows, white, dark);
            }
            default -> {
                if (name.endsWith("_banner")) {
                    int color = 0xFF000000 | bannerColor(name.substring(0, name.length() - "_banner".length()));
                    String[] rows = {"########", "#CCCCCC#", "#CCCCCC#", "#CCCCCC#", "#CCCCCC#", "#C#..#C#", "##....##", "#......."};
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            char c = rows[y].charAt(x);
                            image.setPixel(x, y, c == '#' ? 0xFF4A3520 : c == 'C' ? color : 0);
                        }
                    }
                } else {
                    image.fillRect(0, 0, 8, 8, 0xFF808080);
                }
            }
        }
        return image;
    }

    private static void paint(final NativeImage image, final String[] rows, final int fill, final int outline) {
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                image.setPixel(x, y, c == 'W' ? fill : c == '#' ? outline : 0);
            }
        }
    }

    private static int bannerColor(final String dye) {
        return switch (dye) {
            case "white" -> 0xF9FFFE;
            case "orange" -> 0xF9801D;
            case "magenta" -> 0xC74EBD;
            case "light_blue" -> 0x3AB3DA;
            case "yellow" -> 0xFED83D;
            case "lime" -> 0x80C71F;
            case "pink" -> 0xF38BAA;
            case "gray" -> 0x474F52;
            case "light_gray" -> 0x9D9D97;
            case "cyan" -> 0x169C9C;
            case "purple" -> 0x8932B8;
            case "blue" -> 0x3C44AA;
            case "brown" -> 0x835432;
            case "green" -> 0x5E7C16;
            case "red" -> 0xB02E26;
            case "black" -> 0x1D1D21;
            default -> 0xA0A0A0;
        };
    }
}
