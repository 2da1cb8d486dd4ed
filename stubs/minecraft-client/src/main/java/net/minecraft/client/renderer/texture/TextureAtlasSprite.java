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
    private final int width;
    private final int height;

    public TextureAtlasSprite(final Identifier atlasLocation, final Identifier name, final NativeImage image) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.width = image.getWidth();
        this.height = image.getHeight();
        GpuTexture texture = RenderSystem.getDevice().createTexture(() -> atlasLocation + "/" + name, 5,
                GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image);
        this.view = RenderSystem.getDevice().createTextureView(texture);
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public Identifier getName() {
        return name;
    }

    /** The sprite's pixels as a texture view (stand-in: every sprite has its own texture). */
    public GpuTextureView textureView() {
        return view;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public float getU0() {
        return 0;
    }

    public float getU1() {
        return 1;
    }

    public float getV0() {
        return 0;
    }

    public float getV1() {
        return 1;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + atlasLocation + " " + name + "]";
    }
}
