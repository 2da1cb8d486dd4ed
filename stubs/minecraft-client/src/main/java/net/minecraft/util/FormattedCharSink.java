// Stand-in for Minecraft's FormattedCharSink: receives styled code points from a FormattedCharSequence.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives one code point at a time; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
