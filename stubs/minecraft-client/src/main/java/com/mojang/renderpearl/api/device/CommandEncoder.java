// Stand-in for renderpearl's command encoder: uploads pixels into in-memory textures.
package com.mojang.renderpearl.api.device;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;

public final class CommandEncoder {
    public void writeToTexture(final GpuTexture texture, final NativeImage image) {
        texture.write(image, 0, 0);
    }
}
