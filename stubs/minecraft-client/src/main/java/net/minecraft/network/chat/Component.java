// Stand-in for Minecraft's Component: only what TAERRA's mod and the stand-in client call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.objects.ObjectInfo;
import net.minecraft.util.FormattedCharSequence;

/**
 * A piece of text: contents (literal, translatable or an object), a style and appended siblings.
 * {@link #getString()} resolves translations through {@link net.minecraft.locale.Language}.
 */
public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(final String text) {
        return new MutableComponent(new ComponentContents.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(final String key, final Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, null, args));
    }

    static MutableComponent translatableWithFallback(final String key, final String fallback, final Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, fallback, args));
    }

    /** An inline object (such as an atlas sprite); it renders as its {@link ObjectInfo#description()}. */
    static MutableComponent object(final ObjectInfo object) {
        return new MutableComponent(new ComponentContents.ObjectContents(object));
    }

    /** Consumes styled runs of text in reading order. */
    @FunctionalInterface
    interface StyledContentConsumer {
        void accept(Style style, String text);
    }

    /** Walks the resolved text run by run, each with its full (inherited) style. */
    default void visit(final StyledContentConsumer consumer, final Style parent) {
        Style style = getStyle().applyTo(parent);
        getContents().visit(consumer, style);
        for (Component sibling : getSiblings()) {
            sibling.visit(consumer, style);
        }
    }

    default void visit(final StyledContentConsumer consumer) {
        visit(consumer, Style.EMPTY);
    }

    /** The plain text, with translations resolved. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> out.append(text));
        return out.toString();
    }

    /** The styled runs, in order. */
    default List<FormattedCharSequence> toRuns() {
        List<FormattedCharSequence> runs = new ArrayList<>();
        visit((style, text) -> runs.add(FormattedCharSequence.forward(text, style)));
        return runs;
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.composite(toRuns());
    }

    /** A deep copy that can be modified. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        copy.setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }
}
