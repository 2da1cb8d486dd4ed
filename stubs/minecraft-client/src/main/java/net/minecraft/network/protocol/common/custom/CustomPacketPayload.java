// Stand-in for Minecraft's CustomPacketPayload: a mod payload on a named channel, only what TAERRA's mod uses.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A payload sent on a custom channel; its {@link Type} names the channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel id of a payload class. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /** A channel with the codec of its payloads. */
    record TypeAndCodec<B, T extends CustomPacketPayload>(Type<T> type, StreamCodec<? super B, T> codec) {
    }
}
