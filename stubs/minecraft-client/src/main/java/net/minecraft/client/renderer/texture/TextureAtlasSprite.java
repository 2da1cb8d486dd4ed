// Stand-in for Minecraft's TextureAtlasSprite: a named sprite of an atlas, with its own pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;
    private final GpuTextureView view;

    public TextureAtlasSprite(final Identifier atlasLocation, final Identifier name, final NativeImage image) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        GpuTexture texture = RenderSystem.getDevice().createTexture(() -> atlasLocation + "/" + name, 5,
                GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight(), 1, 1);
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image);
        this.view = RenderSystem.getDevice().createTextureView(texture);
    }

    /** The sprite's pixels as a texture view (stand-in: every sprite has its own texture). */
    public GpuTextureView textureView() {
        return view;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + atlasLocation + " " + name + "]";
    }
}
