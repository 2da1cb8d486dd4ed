// Stand-in for Minecraft's IntTag: a decoded NBT int.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    public static final TagType<IntTag> TYPE = new TagType<>(3);
}
