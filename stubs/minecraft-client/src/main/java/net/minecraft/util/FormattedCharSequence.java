// Stand-in for Minecraft's FormattedCharSequence: styled text in display order, what the mod and Font need.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** Styled text that can be walked code point by code point. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Walks the code points; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(final String text, final Style style) {
        return sink -> {
            int index = 0;
            while (index < text.length()) {
                int codePoint = text.codePointAt(index);
                if (!sink.accept(index, style, codePoint)) {
                    return false;
                }
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(final List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The plain text, without styles (a stand-in helper for drawing and printing). */
    default String toPlainString() {
        StringBuilder out = new StringBuilder();
        accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
