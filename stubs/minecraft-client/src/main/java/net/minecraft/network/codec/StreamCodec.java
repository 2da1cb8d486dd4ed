// Stand-in for Minecraft's StreamCodec: encodes and decodes a value on a buffer, as the mod's payloads use it.
package net.minecraft.network.codec;

import java.util.function.Function;

/** A pair of encoder and decoder for values of type V on buffers of type B. */
public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    static <B, V> StreamCodec<B, V> of(final StreamEncoder<B, V> encoder, final StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(final B buffer, final V value) {
                encoder.encode(buffer, value);
            }

            @Override
            public V decode(final B buffer) {
                return decoder.decode(buffer);
            }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(final StreamMemberEncoder<B, V> encoder, final StreamDecoder<B, V> decoder) {
        return of((buffer, value) -> encoder.encode(value, buffer), decoder);
    }

    /** A codec that writes nothing and always decodes to the given value. */
    static <B, V> StreamCodec<B, V> unit(final V value) {
        return of((buffer, v) -> {
        }, buffer -> value);
    }

    default <O> StreamCodec<B, O> map(final Function<? super V, ? extends O> to, final Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buffer, value) -> self.encode(buffer, from.apply(value)), buffer -> to.apply(self.decode(buffer)));
    }
}
