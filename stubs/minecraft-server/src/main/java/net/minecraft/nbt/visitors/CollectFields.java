// Stand-in for Minecraft's CollectFields: collects only the selected root fields of a parsed compound.
package net.minecraft.nbt.visitors;

import java.util.List;

import net.minecraft.nbt.StreamTagVisitor;

public final class CollectFields extends StreamTagVisitor {
    public CollectFields(final FieldSelector... selectors) {
        super(List.of(selectors));
    }
}
