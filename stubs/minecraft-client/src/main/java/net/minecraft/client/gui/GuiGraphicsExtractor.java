// Stand-in for Minecraft's GuiGraphicsExtractor: instead of extracting render state for a GPU
// renderer, it draws immediately with Java2D into a Graphics2D (e.g. of a BufferedImage the client
// owns), through the pose stack (org.joml.Matrix3x2fStack) and the scissor stack. Tooltips set for
// the frame are drawn by extractDeferredElements(), which the client calls after the screen.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws GUI calls straight into a Graphics2D: drawing calls go through prepare(), which resets the
 * transform, sets the top scissor area as the clip, then applies the GUI scale (base) followed by
 * the pose matrix. Scissor areas are stored already mapped to device space and intersected with
 * the enclosing one when pushed. Textures come from TextureManager images, are cut to the source
 * region, tinted by multiplying each channel, and placed with an AffineTransform. A tooltip set
 * during the frame is kept until extractDeferredElements draws it with the pose reset and scissors
 * lifted, then restores both.
 */
public class GuiGraphicsExtractor {
    private final Graphics2D graphics;
    /** GUI space to device space (the GUI scale). */
    private final AffineTransform base;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    /** Scissor areas in device space; the top one is the current clip. */
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private Font tooltipFont;
    private List<FormattedCharSequence> tooltip;
    private int tooltipX;
    private int tooltipY;

    /**
     * Draws into the graphics; GUI coordinates are mapped to device pixels by the graphics' current
     * transform (set a scale there for a GUI scale above 1). guiWidth and guiHeight are the GUI size.
     */
    public GuiGraphicsExtractor(final Graphics2D graphics, final int guiWidth, final int guiHeight) {
        this.graphics = graphics;
        this.base = new AffineTransform(graphics.getTransform());
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    /** Draws into the image at the given GUI scale; the GUI size is the image size divided by it. */
    public GuiGraphicsExtractor(final BufferedImage image, final int guiScale) {
        this(scaled(image, guiScale), image.getWidth() / guiScale, image.getHeight() / guiScale);
    }

    private static Graphics2D scaled(final BufferedImage image, final int guiScale) {
        Graphics2D g = image.createGraphics();
        g.scale(guiScale, guiScale);
        return g;
    }

    public Graphics2D graphics() {
        return graphics;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Strata order later drawing above earlier; drawing here is immediate, so nothing to do. */
    public void nextStratum() {
    }

    /** Applies GUI scale and pose to the graphics, and the current scissor. */
    private Graphics2D prepare() {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.peek());
        AffineTransform transform = new AffineTransform(base);
        Matrix3x2f m = pose;
        transform.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
        graphics.setTransform(transform);
        return graphics;
    }

    private AffineTransform current() {
        AffineTransform transform = new AffineTransform(base);
        transform.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        return transform;
    }

    // ---- fills ----

    public void fill(final int x0, final int y0, final int x1, final int y1, final int color) {
        fill(null, x0, y0, x1, y1, color);
    }

    public void fill(final RenderPipeline pipeline, final int x0, final int y0, final int x1, final int y1,
                     final int color) {
        // The pipeline argument is ignored here and in every other drawing method, so each fill is
        // plain source-over blending; Minecraft renders with the pipeline it is given.
        if ((color >>> 24) == 0) {
            return;
        }
        Graphics2D g = prepare();
        g.setColor(new Color(color, true));
        g.fill(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
    }

    /** A vertical gradient from the top colour to the bottom colour. */
    public void fillGradient(final int x0, final int y0, final int x1, final int y1, final int top, final int bottom) {
        Graphics2D g = prepare();
        int upper = Math.min(y0, y1);
        int lower = Math.max(y0, y1);
        g.setPaint(new GradientPaint(0, upper, new Color(top, true), 0, lower, new Color(bottom, true)));
        g.fill(new Rectangle2D.Float(Math.min(x0, x1), upper, Math.abs(x1 - x0), lower - upper));
        g.setPaint(null);
    }

    /** A one-pixel outline of the rectangle. */
    public void outline(final int x, final int y, final int width, final int height, final int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- text ----

    public void text(final Font font, final String text, final int x, final int y, final int color,
                     final boolean shadow) {
        if (text != null) {
            font.draw(prepare(), Font.runs(text), x, y, color, shadow);
        }
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color) {
        text(font, text, x, y, color, true);
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color,
                     final boolean shadow) {
        if (text != null) {
            font.draw(prepare(), Font.runs(text), x, y, color, shadow);
        }
    }

    public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color,
                     final boolean shadow) {
        if (text != null) {
            font.draw(prepare(), Font.runs(text), x, y, color, shadow);
        }
    }

    public void centeredText(final Font font, final String text, final int x, final int y, final int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(final Font font, final Component text, final int x, final int y, final int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(final Font font, final FormattedCharSequence text, final int x, final int y,
                             final int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    // ---- textures ----

    /** Draws part of a texture view: the rectangle x0..x1, y0..y1 shows u0..u1, v0..v1 (0 to 1). */
    public void blit(final GpuTextureView view, final GpuSampler sampler, final int x0, final int y0, final int x1,
                     final int y1, final float u0, final float u1, final float v0, final float v1) {
        if (view == null || view.isClosed()) {
            return;
        }
        BufferedImage image = view.texture().image();
        drawImage(image, x0, y0, x1 - x0, y1 - y0, u0 * image.getWidth(), v0 * image.getHeight(),
                (u1 - u0) * image.getWidth(), (v1 - v0) * image.getHeight(), -1,
                sampler == null || sampler.filter() == FilterMode.NEAREST);
    }

    /**
     * Blits a texture by id, tiled: the area w by h shows the texture from (u, v) on, with the
     * texture taken as textureWidth by textureHeight GUI pixels.
     */
    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u,
                     final float v, final int width, final int height, final int textureWidth,
                     final int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u,
                     final float v, final int width, final int height, final int textureWidth,
                     final int textureHeight, final int color) {
        GpuTextureView view = TextureManager.getInstance().getTextureView(texture);
        if (view == null) {
            // A texture this stub cannot load is drawn as flat fills chosen by its path, where
            // Minecraft would show its magenta and black missing texture.
            fallback(texture.getPath(), x, y, width, height, color);
            return;
        }
        BufferedImage image = tint(view.texture().image(), color);
        Graphics2D g = prepare();
        double sx = (double) textureWidth / image.getWidth();
        double sy = (double) textureHeight / image.getHeight();
        g.setPaint(new TexturePaint(image, new Rectangle2D.Double(x - u, y - v, image.getWidth() * sx,
                image.getHeight() * sy)));
        g.fill(new Rectangle2D.Float(x, y, width, height));
        g.setPaint(null);
    }

    /** A GUI sprite by id ("textures/gui/sprites/<path>.png" when loadable), stretched over the area. */
    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int x, final int y,
                           final int width, final int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int x, final int y,
                           final int width, final int height, final int color) {
        GpuTextureView view = guiSprite(sprite);
        if (view == null) {
            fallback(sprite.getPath(), x, y, width, height, color);
            return;
        }
        BufferedImage image = view.texture().image();
        // The whole sprite is always stretched over the area; Minecraft reads each GUI sprite's
        // scaling metadata and may tile or nine-slice it instead.
        drawImage(image, x, y, width, height, 0, 0, image.getWidth(), image.getHeight(), color, true);
    }

    /**
     * Part of a GUI sprite: the sprite is taken as spriteWidth by spriteHeight, and its region at
     * (u, v) of width by height is drawn at (x, y) unscaled.
     */
    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int spriteWidth,
                           final int spriteHeight, final int u, final int v, final int x, final int y, final int width,
                           final int height) {
        blitSprite(pipeline, sprite, spriteWidth, spriteHeight, u, v, x, y, width, height, -1);
    }

    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int spriteWidth,
                           final int spriteHeight, final int u, final int v, final int x, final int y, final int width,
                           final int height, final int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        GpuTextureView view = guiSprite(sprite);
        if (view == null) {
            fallback(sprite.getPath(), x, y, width, height, color);
            return;
        }
        BufferedImage image = view.texture().image();
        double sx = (double) image.getWidth() / spriteWidth;
        double sy = (double) image.getHeight() / spriteHeight;
        drawImage(image, x, y, width, height, u * sx, v * sy, width * sx, height * sy, color, true);
    }

    public void blitSprite(final RenderPipeline pipeline, final TextureAtlasSprite sprite, final int x, final int y,
                           final int width, final int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    /** An atlas sprite stretched over the area, its colours multiplied by the ARGB colour. */
    public void blitSprite(final RenderPipeline pipeline, final TextureAtlasSprite sprite, final int x, final int y,
                           final int width, final int height, final int color) {
        BufferedImage image = sprite.textureView().texture().image();
        drawImage(image, x, y, width, height, 0, 0, image.getWidth(), image.getHeight(), color, true);
    }

    private static GpuTextureView guiSprite(final Identifier sprite) {
        return TextureManager.getInstance().getTextureView(Identifier.fromNamespaceAndPath(sprite.getNamespace(),
                "textures/gui/sprites/" + sprite.getPath() + ".png"));
    }

    private void drawImage(final BufferedImage image, final float x, final float y, final float width,
                           final float height, final double sourceX, final double sourceY, final double sourceWidth,
                           final double sourceHeight, final int color, final boolean nearest) {
        if (width == 0 || height == 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        int sx = (int) Math.floor(sourceX);
        int sy = (int) Math.floor(sourceY);
        int sw = Math.max(1, Math.min(image.getWidth() - sx, (int) Math.ceil(sourceX + sourceWidth) - sx));
        int sh = Math.max(1, Math.min(image.getHeight() - sy, (int) Math.ceil(sourceY + sourceHeight) - sy));
        if (sx < 0 || sy < 0 || sx >= image.getWidth() || sy >= image.getHeight()) {
            return;
        }
        BufferedImage part = tint(image.getSubimage(sx, sy, sw, sh), color);
        Graphics2D g = prepare();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, nearest
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Maps the exact source rectangle (which may start inside the first pixel) onto the area.
        double scaleX = width / sourceWidth;
        double scaleY = height / sourceHeight;
        AffineTransform place = new AffineTransform();
        place.translate(x, y);
        place.scale(scaleX, scaleY);
        place.translate(sx - sourceX, sy - sourceY);
        Shape clip = g.getClip();
        g.clip(new Rectangle2D.Float(Math.min(x, x + width), Math.min(y, y + height), Math.abs(width),
                Math.abs(height)));
        g.drawImage(part, place, null);
        g.setClip(clip);
    }

    /** The image with every pixel multiplied by the ARGB colour (-1 leaves it unchanged). */
    private static BufferedImage tint(final BufferedImage image, final int color) {
        if (color == -1) {
            return image;
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int a = color >>> 24;
        int r = color >> 16 & 0xFF;
        int gr = color >> 8 & 0xFF;
        int b = color & 0xFF;
        for (int py = 0; py < image.getHeight(); py++) {
            for (int px = 0; px < image.getWidth(); px++) {
                int p = image.getRGB(px, py);
                out.setRGB(px, py, ((p >>> 24) * a / 255) << 24 | ((p >> 16 & 0xFF) * r / 255) << 16
                        | ((p >> 8 & 0xFF) * gr / 255) << 8 | (p & 0xFF) * b / 255);
            }
        }
        return out;
    }

    /** What an unavailable vanilla texture or sprite is drawn as, chosen by its path. */
    private void fallback(final String path, final int x, final int y, final int width, final int height,
                          final int color) {
        int tint = color == -1 ? 0xFFFFFFFF : color;
        if (path.contains("header_separator")) {
            fill(x, y, x + width, y + 1, 0x40FFFFFF);
            fill(x, y + 1, x + width, y + height, 0xBF000000);
        } else if (path.contains("footer_separator")) {
            fill(x, y, x + width, y + 1, 0xBF000000);
            fill(x, y + 1, x + width, y + height, 0x40FFFFFF);
        } else if (path.contains("list_background") || path.contains("menu_background")) {
            fill(x, y, x + width, y + height, 0xA0101010);
        } else if (path.contains("progress")) {
            fill(x, y, x + width, y + height, multiply(0xFFE8E8E8, tint));
        } else if (path.contains("background")) {
            fill(x, y, x + width, y + height, multiply(0xE0202020, tint));
            outline(x, y, width, height, multiply(0xFF8B8B8B, tint));
        } else {
            fill(x, y, x + width, y + height, multiply(0xFF8B8B8B, tint));
        }
    }

    private static int multiply(final int a, final int b) {
        return ((a >>> 24) * (b >>> 24) / 255) << 24 | ((a >> 16 & 0xFF) * (b >> 16 & 0xFF) / 255) << 16
                | ((a >> 8 & 0xFF) * (b >> 8 & 0xFF) / 255) << 8 | (a & 0xFF) * (b & 0xFF) / 255;
    }

    // ---- scissor ----

    /** Clips later drawing to the rectangle (in the current pose), inside any enclosing scissor. */
    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        Area area = new Area(current().createTransformedShape(
                new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0))));
        Shape outer = scissors.peek();
        if (outer != null) {
            area.intersect(new Area(outer));
        }
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /** Whether a GUI point is inside the current scissor (always true without one). */
    public boolean containsPointInScissor(final int x, final int y) {
        Shape scissor = scissors.peek();
        if (scissor == null) {
            return true;
        }
        java.awt.geom.Point2D device = base.transform(new java.awt.geom.Point2D.Double(x + 0.5, y + 0.5), null);
        return scissor.contains(device);
    }

    // ---- tooltips ----

    public void setTooltipForNextFrame(final Font font, final Component text, final int x, final int y) {
        setTooltipForNextFrame(font, font.split(text, Math.max(guiWidth / 2, 170)), x, y);
    }

    public void setTooltipForNextFrame(final Component text, final int x, final int y) {
        setTooltipForNextFrame(defaultFont(), text, x, y);
    }

    public void setTooltipForNextFrame(final Font font, final List<FormattedCharSequence> lines, final int x,
                                       final int y) {
        this.tooltipFont = font;
        this.tooltip = List.copyOf(lines);
        this.tooltipX = x;
        this.tooltipY = y;
    }

    public void setComponentTooltipForNextFrame(final Font font, final List<Component> lines, final int x,
                                                final int y) {
        setTooltipForNextFrame(font, lines.stream().map(Component::getVisualOrderText).toList(), x, y);
    }

    /** Draws what was deferred to the end of the frame (the tooltip); the client calls this last. */
    public void extractDeferredElements() {
        if (tooltip == null || tooltip.isEmpty()) {
            tooltip = null;
            return;
        }
        List<FormattedCharSequence> lines = tooltip;
        Font font = tooltipFont;
        tooltip = null;
        pose.pushMatrix();
        pose.identity();
        Deque<Shape> saved = new ArrayDeque<>(scissors);
        scissors.clear();
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        int height = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10 - 2;
        int x = tooltipX + 12;
        int y = tooltipY - 12;
        if (x + width + 4 > guiWidth) {
            x = Math.max(4, tooltipX - 16 - width);
        }
        y = Math.clamp(y, 4, Math.max(4, guiHeight - height - 4));
        TooltipRenderUtil.extractTooltipBackground(this, x, y, width, height, null);
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            text(font, lines.get(i), x, lineY, 0xFFFFFFFF, true);
            lineY += i == 0 && lines.size() > 1 ? 12 : 10;
        }
        scissors.addAll(saved);
        pose.popMatrix();
    }

    private static Font defaultFont;

    private static Font defaultFont() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft != null && minecraft.font != null) {
            return minecraft.font;
        }
        if (defaultFont == null) {
            defaultFont = new Font();
        }
        return defaultFont;
    }
}
