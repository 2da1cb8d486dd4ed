// Stand-in for Minecraft's StringTag: a decoded NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>(8);
}
