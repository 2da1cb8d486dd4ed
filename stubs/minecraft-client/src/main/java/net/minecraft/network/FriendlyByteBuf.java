// Stand-in for Minecraft's FriendlyByteBuf: a real growable byte buffer with the game's wire encodings
// (big-endian numbers, VarInt/VarLong, length-prefixed UTF-8 strings), as payload codecs call it.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A byte buffer with separate reader and writer indices. */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    /**
     * A plain byte array stands in for the Netty ByteBuf that Minecraft's FriendlyByteBuf wraps
     * and delegates to.
     */
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer for writing. */
    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** A buffer to read the given bytes (copied). */
    public FriendlyByteBuf(final byte[] bytes) {
        this.data = Arrays.copyOf(bytes, Math.max(bytes.length, 1));
        this.writerIndex = bytes.length;
    }

    // Indices and raw bytes.

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The readable bytes (from the reader index to the writer index), copied; the indices stay. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    private void ensureWritable(final int count) {
        if (writerIndex + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + count));
        }
    }

    private void checkReadable(final int count) {
        if (readableBytes() < count) {
            throw new IndexOutOfBoundsException("need " + count + " bytes, " + readableBytes() + " readable");
        }
    }

    public FriendlyByteBuf writeBytes(final byte[] bytes) {
        return writeBytes(bytes, 0, bytes.length);
    }

    public FriendlyByteBuf writeBytes(final byte[] bytes, final int offset, final int length) {
        ensureWritable(length);
        System.arraycopy(bytes, offset, data, writerIndex, length);
        writerIndex += length;
        return this;
    }

    public FriendlyByteBuf readBytes(final byte[] into) {
        checkReadable(into.length);
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public byte[] readBytes(final int count) {
        byte[] bytes = new byte[count];
        readBytes(bytes);
        return bytes;
    }

    // Fixed-size numbers, big-endian.

    public FriendlyByteBuf writeByte(final int value) {
        ensureWritable(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        checkReadable(1);
        return data[readerIndex++];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeShort(final int value) {
        writeByte(value >> 8);
        return writeByte(value);
    }

    public short readShort() {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeInt(final int value) {
        writeShort(value >> 16);
        return writeShort(value);
    }

    public int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public FriendlyByteBuf writeLong(final long value) {
        writeInt((int) (value >> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    // Variable-length numbers: seven bits a byte, low bits first, high bit set on all but the last.

    public FriendlyByteBuf writeVarInt(final int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        return writeByte(rest);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    // Strings and ids: a VarInt byte length, then UTF-8.

    public FriendlyByteBuf writeUtf(final String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(final String text, final int maxLength) {
        // A string that is too long fails with IllegalArgumentException here, where Minecraft
        // throws Netty's EncoderException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(final int maxLength) {
        int length = readVarInt();
        // A bad length fails with IllegalStateException here, where Minecraft throws Netty's
        // DecoderException.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("String length " + length + " out of bounds");
        }
        String text = new String(readBytes(length), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too long (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }
}
