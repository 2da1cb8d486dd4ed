// Stand-in for Minecraft's NbtAccounter: caps the bytes one NBT read may consume.
package net.minecraft.nbt;

public final class NbtAccounter {
    final long quota;

    private NbtAccounter(final long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(final long quota) {
        return new NbtAccounter(quota);
    }
}
