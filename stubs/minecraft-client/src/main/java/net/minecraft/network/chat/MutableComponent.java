// Stand-in for Minecraft's MutableComponent: only what TAERRA's mod and the stand-in client call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** A component whose style and siblings can be changed; the builder methods return this. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(final ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(final Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(final Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(final String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(final ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** Sets the RGB colour (alpha ignored). */
    public MutableComponent withColor(final int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality here compares only the flattened text and the top-level style, so different
        // contents or sibling splits with the same text are equal; Minecraft compares contents,
        // style and siblings.
        return other instanceof MutableComponent c && c.getString().equals(getString()) && c.style.equals(style);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
