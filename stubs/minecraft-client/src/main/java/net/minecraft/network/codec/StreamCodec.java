// Stand-in for Minecraft's StreamCodec: encodes and decodes a value on a buffer, as the mod's payloads use it.
package net.minecraft.network.codec;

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
}
