// Stand-in for renderpearl's GpuDevice: creates in-memory textures and views.
package com.mojang.renderpearl.api.device;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuTexture createTexture(final Supplier<String> label, final int usage, final GpuFormat format,
                                    final int width, final int height, final int depthOrLayers, final int mipLevels) {
        // Ignores usage, format, depthOrLayers and mipLevels, which a real device applies when
        // making a GPU texture.
        return new GpuTexture(label == null ? "" : label.get(), width, height);
    }

    public GpuTextureView createTextureView(final GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }
}
