// Stand-in for Minecraft's TagType: names one NBT tag kind by its binary id.
package net.minecraft.nbt;

public final class TagType<T extends Tag> {
    /** The NBT binary type id, e.g. 3 for int, 9 for list. */
    final int id;

    TagType(final int id) {
        this.id = id;
    }
}
