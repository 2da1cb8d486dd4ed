// Stand-in for Minecraft's AtlasSprite object contents: a sprite of an atlas shown inline in text.
package net.minecraft.network.chat.contents.objects;

import net.minecraft.resources.Identifier;

/** A sprite from an atlas, shown inline; in plain text it is {@code [sprite]}. */
public record AtlasSprite(Identifier atlas, Identifier sprite) implements ObjectInfo {
    @Override
    public String description() {
        return "[" + sprite.getPath() + "]";
    }
}
