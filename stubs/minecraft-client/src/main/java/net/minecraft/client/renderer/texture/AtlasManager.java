// Stand-in for Minecraft's atlas manager: texture atlases by id (Minecraft.getAtlasManager returns
// AtlasManager.getInstance()).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    private static final AtlasManager INSTANCE = new AtlasManager();

    private final Map<Identifier, TextureAtlas> atlases = new ConcurrentHashMap<>();

    public static AtlasManager getInstance() {
        return INSTANCE;
    }

    /** The atlas; every atlas id is known here, its sprites are created on demand. */
    public TextureAtlas getAtlasOrThrow(final Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
