// Stand-in for Minecraft's ListTag: only the members TAERRA calls. Out-of-range or mistyped entries read as empty.
package net.minecraft.nbt;

import java.util.List;
import java.util.Optional;

public final class ListTag implements Tag {
    public static final TagType<ListTag> TYPE = new TagType<>(9);
    static final ListTag EMPTY = new ListTag(List.of());

    /** Entries of a kind the stand-ins do not model are kept as null, so indices and size stay as stored. */
    private final List<Tag> entries;

    ListTag(final List<Tag> entries) {
        this.entries = entries;
    }

    public int size() {
        return this.entries.size();
    }

    public Optional<CompoundTag> getCompound(final int index) {
        return this.get(index) instanceof final CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public Optional<String> getString(final int index) {
        return this.get(index) instanceof final StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public String getStringOr(final int index, final String fallback) {
        return this.getString(index).orElse(fallback);
    }

    private Tag get(final int index) {
        return index >= 0 && index < this.entries.size() ? this.entries.get(index) : null;
    }
}
