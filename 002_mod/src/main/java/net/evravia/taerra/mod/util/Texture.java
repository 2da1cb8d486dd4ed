package net.evravia.taerra.mod.util;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jetbrains.annotations.NotNull;

/**
 * A GPU texture plus its default view. Owns both and closing it closes both.
 */
public record Texture(GpuTexture texture, GpuTextureView view) implements AutoCloseable {
    /**
     * Uploads the image as an RGBA texture, closing it so callers
     * can upload a generated image in one step.
     */
    @NotNull
    public static Texture upload(final String label, @NotNull final NativeImage image) {
        // try-with-resources closes the image even if creating or writing the texture fails.
        // Callers must not reuse it afterwards.
        try (image) {
            final @NotNull GpuDevice device = RenderSystem.getDevice();
            final @NotNull GpuTexture texture = device.createTexture(
                    () -> label,
                    5,
                    GpuFormat.RGBA8_UNORM,
                    image.getWidth(),
                    image.getHeight(),
                    1,
                    1
            );
            final @NotNull GpuTextureView view = device.createTextureView(texture);
            // The pixels are copied to the GPU here, before the image is closed on leaving the
            // try.
            device.createCommandEncoder().writeToTexture(texture, image);
            return new Texture(texture, view);
        }
    }

    @Override
    public void close() {
        // The view is closed before the texture it refers to.
        this.view.close();
        this.texture.close();
    }
}
