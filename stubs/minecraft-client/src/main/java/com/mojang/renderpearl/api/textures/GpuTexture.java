// Stand-in for renderpearl's GpuTexture: a texture held in memory as an ARGB BufferedImage.
package com.mojang.renderpearl.api.textures;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.platform.NativeImage;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final BufferedImage image;
    private boolean closed;

    public GpuTexture(final String label, final int width, final int height) {
        this.label = label;
        this.image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public int getHeight(final int mipLevel) {
        // There is no floor of 1 here, unlike the real texture, so a mip level beyond the height's
        // bits gives 0.
        return image.getHeight() >> mipLevel;
    }

    /** The pixels, for drawing. */
    public BufferedImage image() {
        return image;
    }

    /** Copies the image's pixels into this texture at the given offset. */
    public void write(final NativeImage source, final int x, final int y) {
        int w = Math.min(source.getWidth(), image.getWidth() - x);
        int h = Math.min(source.getHeight(), image.getHeight() - y);
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                image.setRGB(x + column, y + row, source.getPixel(column, row));
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag; the pixels stay allocated and writable.
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuTexture[" + label + " " + image.getWidth() + "x" + image.getHeight() + "]";
    }
}
