// Stand-in for Minecraft's TextureManager: textures by Identifier (dynamic textures, and PNGs the
// client loads or registers). GuiGraphicsExtractor draws Identifier-based blits from here.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public class TextureManager implements AutoCloseable {
    private static final TextureManager INSTANCE = new TextureManager();

    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();
    private final java.util.Set<Identifier> missing = ConcurrentHashMap.newKeySet();
    /** Folders searched for "assets/<namespace>/<path>" when an unregistered texture is asked for. */
    private final java.util.List<Path> roots = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The one texture manager of the stand-in client (Minecraft.getTextureManager returns it). */
    public static TextureManager getInstance() {
        return INSTANCE;
    }

    /** Adds a resource root holding "assets/..." folders, searched for textures on demand. */
    public void addResourceRoot(final Path root) {
        roots.add(root);
        missing.clear();
    }

    public void register(final Identifier id, final AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(final Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The registered texture, loading "assets/<ns>/<path>" from a resource root or the class path if needed. */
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

    public boolean has(final Identifier id) {
        return textures.containsKey(id);
    }

    private NativeImage load(final Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        for (Path root : roots) {
            Path file = root.resolve(path);
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    return NativeImage.read(in);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : NativeImage.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void close() {
        textures.values().forEach(AbstractTexture::close);
        textures.clear();
    }
}
