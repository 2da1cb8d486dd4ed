// Stand-in for Minecraft's StreamMemberEncoder: a value writing itself to a buffer (value first).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
