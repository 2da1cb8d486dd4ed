// Stand-in for Minecraft's StreamTagVisitor: receives the root fields NbtIo.parse selected for it.
package net.minecraft.nbt;

import java.util.List;

import net.minecraft.nbt.visitors.FieldSelector;

public abstract class StreamTagVisitor {
    /** The root fields to keep; NbtIo decodes only these. */
    final List<FieldSelector> selectors;
    Tag result;

    protected StreamTagVisitor(final List<FieldSelector> selectors) {
        this.selectors = selectors;
    }

    /** The compound of the selected root fields, or null before a parse. */
    public Tag getResult() {
        return this.result;
    }
}
