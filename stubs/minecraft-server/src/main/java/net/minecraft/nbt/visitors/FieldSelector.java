// Stand-in for Minecraft's FieldSelector: one root field, by tag type and name, for CollectFields to keep.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

public record FieldSelector(TagType<?> type, String name) {
}
