// Stand-in for Minecraft's ByteTag: a decoded NBT byte.
package net.minecraft.nbt;

record ByteTag(byte value) implements Tag {
}
