// Stand-in for Minecraft's TextureManager: textures by Identifier (dynamic textures, and PNGs the
// client loads or registers). GuiGraphicsExtractor draws Identifier-based blits from here.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private static final TextureManager INSTANCE = new TextureManager();

    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();
    private final java.util.Set<Identifier> missing = ConcurrentHashMap.newKeySet();

    /** The one texture manager of the stand-in client. */
    public static TextureManager getInstance() {
        return INSTANCE;
    }

    /** The registered texture, loading "assets/<ns>/<path>" from the class path if needed. */
    public AbstractTexture getTexture(final Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null && !missing.contains(id)) {
            NativeImage image = load(id);
            if (image != null) {
                texture = new DynamicTexture(id::toString, image);
                textures.put(id, texture);
            } else {
                missing.add(id);
            }
        }
        return texture;
    }

    /** The texture's view, or null when it is unknown. */
    public GpuTextureView getTextureView(final Identifier id) {
        AbstractTexture texture = getTexture(id);
        return texture == null ? null : texture.getTextureView();
    }

    private NativeImage load(final Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : NativeImage.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
