// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage, uploaded on demand.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this.pixels = pixels;
        this.texture = RenderSystem.getDevice().createTexture(label, 5, GpuFormat.RGBA8_UNORM,
                pixels.getWidth(), pixels.getHeight(), 1, 1);
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
        upload();
    }

    /** Copies the current pixels into the texture. */
    public void upload() {
        if (pixels != null && !pixels.isClosed()) {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels);
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
