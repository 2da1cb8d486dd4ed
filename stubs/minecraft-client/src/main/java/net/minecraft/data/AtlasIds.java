// Stand-in for Minecraft's AtlasIds: the atlas ids TAERRA's mod names.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** Ids of the texture atlases. */
public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
    public static final Identifier MAP_DECORATIONS = Identifier.withDefaultNamespace("map_decorations");

    private AtlasIds() {
    }
}
