// Stand-in for Blaze3D's NativeImage: a real ARGB pixel buffer backed by an int array.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored: the Java array always starts zeroed, while Minecraft leaves the buffer
     * uninitialized when it is false.
     */
    public NativeImage(final int width, final int height, final boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format ImageIO reads). */
    public static NativeImage read(final byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(final InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Could not decode image");
        }
        return fromBufferedImage(decoded);
    }

    public static NativeImage fromBufferedImage(final BufferedImage source) {
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        source.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(final int x, final int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        checkOpen();
        return y * width + x;
    }

    private void checkOpen() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    /** The pixel as ARGB. */
    public int getPixel(final int x, final int y) {
        return pixels[index(x, y)];
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(final int x, final int y, final int argb) {
        pixels[index(x, y)] = argb;
    }

    public void fillRect(final int x, final int y, final int w, final int h, final int argb) {
        for (int row = y; row < y + h; row++) {
            for (int column = x; column < x + w; column++) {
                setPixel(column, row, argb);
            }
        }
    }

    public void copyFrom(final NativeImage other) {
        checkOpen();
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ");
        }
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
