// Stand-in for Minecraft's CompoundTag: only the members TAERRA calls. Missing or mistyped fields read as absent.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
    static final CompoundTag EMPTY = new CompoundTag(Map.of());

    private final Map<String, Tag> fields;

    CompoundTag(final Map<String, Tag> fields) {
        this.fields = fields;
    }

    public ListTag getListOrEmpty(final String key) {
        return this.fields.get(key) instanceof final ListTag tag ? tag : ListTag.EMPTY;
    }

    public CompoundTag getCompoundOrEmpty(final String key) {
        return this.fields.get(key) instanceof final CompoundTag tag ? tag : EMPTY;
    }

    /** Reads a byte or an int field as a byte (an int is narrowed). */
    public byte getByteOr(final String key, final byte fallback) {
        return switch (this.fields.get(key)) {
            case final ByteTag tag -> tag.value();
            case final IntTag tag -> (byte) tag.value();
            case null, default -> fallback;
        };
    }

    /** Reads an int or a byte field as an int. */
    public int getIntOr(final String key, final int fallback) {
        return switch (this.fields.get(key)) {
            case final IntTag tag -> tag.value();
            case final ByteTag tag -> tag.value();
            case null, default -> fallback;
        };
    }

    public Optional<long[]> getLongArray(final String key) {
        return this.fields.get(key) instanceof final LongArrayTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public Optional<String> getString(final String key) {
        return this.fields.get(key) instanceof final StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public String getStringOr(final String key, final String fallback) {
        return this.getString(key).orElse(fallback);
    }
}
