// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer play payloads are coded with (no registries needed here).
package net.minecraft.network;

/** A {@link FriendlyByteBuf} for play-phase payloads. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
        super();
    }

    public RegistryFriendlyByteBuf(final byte[] bytes) {
        super(bytes);
    }
}
