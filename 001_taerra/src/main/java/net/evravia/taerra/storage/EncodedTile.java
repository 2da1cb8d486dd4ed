package net.evravia.taerra.storage;

import org.jetbrains.annotations.NotNull;

/**
 * The PNG encoding of a tile together with its {@code "size-checksum"} entity tag.
 */
public record EncodedTile(byte[] data, String eTag) {

    /**
     * Builds the entity tag from the byte count and a 64-bit FNV-1a hash of the data.
     */
    @NotNull
    public static String eTagOf(final byte @NotNull [] data) {
        // Starting value and multiplier are the standard 64-bit FNV-1a offset basis and prime.
        long hash = 0xcbf29ce484222325L;
        for (final byte value : data) {
            // Masking keeps each byte in 0..255 so negative bytes do not sign-extend into the
            // upper hash bits.
            hash ^= value & 0xffL;
            hash *= 0x100000001b3L;
        }
        // Example: 300 bytes give "12c-" plus the hex hash, and the quotes are part of the tag.
        return '"' + Integer.toHexString(data.length) + '-' + Long.toHexString(hash) + '"';
    }
}
