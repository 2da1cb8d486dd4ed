// Stand-in for Minecraft's NBT Tag: the common type of the decoded tag stand-ins.
package net.minecraft.nbt;

public interface Tag {
}
