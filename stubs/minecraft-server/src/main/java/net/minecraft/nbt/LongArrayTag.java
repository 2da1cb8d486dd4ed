// Stand-in for Minecraft's LongArrayTag: a decoded NBT long array.
package net.minecraft.nbt;

record LongArrayTag(long[] value) implements Tag {
}
