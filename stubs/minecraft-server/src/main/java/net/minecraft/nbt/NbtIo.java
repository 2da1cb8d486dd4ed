// Stand-in for Minecraft's NbtIo: decodes binary NBT through net.kyori.adventure.nbt into the tag stand-ins.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.minecraft.nbt.visitors.FieldSelector;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Reads one named root compound from {@code input} and hands the visitor a compound of the root fields it
     * selects (by name and tag type). Reading more bytes than the accounter's quota fails with an IOException.
     */
    public static void parse(final DataInput input, final StreamTagVisitor visitor, final NbtAccounter accounter)
            throws IOException {
        final CompoundBinaryTag root = BinaryTagIO.reader(accounter.quota).read(input);
        final Map<String, Tag> fields = new HashMap<>();
        for (final FieldSelector selector : visitor.selectors) {
            final BinaryTag value = root.get(selector.name());
            if (value != null && value.type().id() == selector.type().id) {
                fields.put(selector.name(), convert(value));
            }
        }
        visitor.result = new CompoundTag(fields);
    }

    /** Converts one tag; kinds no caller reads (short, long, float, double, byte and int arrays) give null. */
    private static Tag convert(final BinaryTag tag) {
        return switch (tag) {
            case final CompoundBinaryTag compound -> {
                final Map<String, Tag> fields = new HashMap<>(compound.size() * 2);
                for (final Map.Entry<String, ? extends BinaryTag> entry : compound) {
                    final Tag value = convert(entry.getValue());
                    if (value != null) {
                        fields.put(entry.getKey(), value);
                    }
                }
                yield new CompoundTag(fields);
            }
            case final ListBinaryTag list -> {
                final List<Tag> entries = new ArrayList<>(list.size());
                for (final BinaryTag entry : list) {
                    entries.add(convert(unwrap(entry)));
                }
                yield new ListTag(entries);
            }
            case final StringBinaryTag string -> new StringTag(string.value());
            case final IntBinaryTag number -> new IntTag(number.value());
            case final ByteBinaryTag number -> new ByteTag(number.value());
            case final LongArrayBinaryTag array -> new LongArrayTag(array.value());
            default -> null;
        };
    }

    /** A mixed-kind list is stored as compounds; an entry wrapped as a compound with one "" field is its value. */
    private static BinaryTag unwrap(final BinaryTag entry) {
        if (entry instanceof final CompoundBinaryTag compound && compound.size() == 1) {
            final BinaryTag inner = compound.get("");
            if (inner != null) {
                return inner;
            }
        }
        return entry;
    }
}
