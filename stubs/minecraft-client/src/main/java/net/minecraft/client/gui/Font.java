// Stand-in for Minecraft's Font: measures and draws text with a Java2D font (9 px line height).
// Components are resolved through Language; styled runs keep their colours and bold.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** The Java2D size that gives glyphs about Minecraft's 7 px cap height in a 9 px line. */
    private static final float SIZE = 9F;
    /** Distance from the top of a line to the text baseline. */
    private static final float BASELINE = 7.5F;
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    private final java.awt.Font plain;
    private final java.awt.Font bold;
    private final Map<Integer, Float> plainAdvances = new ConcurrentHashMap<>();
    private final Map<Integer, Float> boldAdvances = new ConcurrentHashMap<>();

    public Font() {
        this(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(SIZE));
    }

    public Font(final java.awt.Font font) {
        this.plain = font;
        this.bold = font.deriveFont(java.awt.Font.BOLD);
    }

    /** One styled piece of text. */
    record Run(String text, Style style) {
    }

    static List<Run> runs(final String text) {
        return List.of(new Run(text, Style.EMPTY));
    }

    static List<Run> runs(final Component component) {
        List<Run> runs = new ArrayList<>();
        component.visit((style, text) -> {
            if (!text.isEmpty()) {
                runs.add(new Run(text, style));
            }
        });
        return runs;
    }

    static List<Run> runs(final FormattedCharSequence sequence) {
        List<Run> runs = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Style[] style = {null};
        sequence.accept((index, s, codePoint) -> {
            if (style[0] != null && !style[0].equals(s) && !current.isEmpty()) {
                runs.add(new Run(current.toString(), style[0]));
                current.setLength(0);
            }
            style[0] = s;
            current.appendCodePoint(codePoint);
            return true;
        });
        if (!current.isEmpty()) {
            runs.add(new Run(current.toString(), style[0] == null ? Style.EMPTY : style[0]));
        }
        return runs;
    }

    /**
     * Advances come from Java2D font metrics, so a bold glyph is measured in the derived bold
     * face; Minecraft instead adds a one-pixel bold offset to the plain glyph's advance.
     */
    private float advance(final int codePoint, final boolean isBold) {
        Map<Integer, Float> cache = isBold ? boldAdvances : plainAdvances;
        return cache.computeIfAbsent(codePoint, cp -> (float) (isBold ? bold : plain)
                .getStringBounds(Character.toString(cp), CONTEXT).getWidth());
    }

    private float width(final List<Run> runs) {
        float width = 0;
        for (Run run : runs) {
            boolean isBold = run.style().isBold();
            for (int i = 0; i < run.text().length(); ) {
                int cp = run.text().codePointAt(i);
                width += advance(cp, isBold);
                i += Character.charCount(cp);
            }
        }
        return width;
    }

    public int width(final String text) {
        return text == null ? 0 : (int) Math.ceil(width(runs(text)));
    }

    public int width(final Component text) {
        return (int) Math.ceil(width(runs(text)));
    }

    public int width(final FormattedCharSequence text) {
        return (int) Math.ceil(width(runs(text)));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(final String text, final int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with tail, end) of the text that fits in the width. */
    public String plainSubstrByWidth(final String text, final int maxWidth, final boolean tail) {
        float width = 0;
        if (tail) {
            int i = text.length();
            while (i > 0) {
                int cp = text.codePointBefore(i);
                width += advance(cp, false);
                if (width > maxWidth) {
                    break;
                }
                i -= Character.charCount(cp);
            }
            return text.substring(i);
        }
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            width += advance(cp, false);
            if (width > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** The longest start of the component that fits in the width, as plain text. */
    public Component substrByWidth(final Component text, final int maxWidth) {
        // The fitted text comes back as a literal, so the source's colours and other styles are
        // lost, whereas Minecraft's substrByWidth keeps the style of each piece it keeps.
        StringBuilder out = new StringBuilder();
        float width = 0;
        for (Run run : runs(text)) {
            for (int i = 0; i < run.text().length(); ) {
                int cp = run.text().codePointAt(i);
                width += advance(cp, run.style().isBold());
                if (width > maxWidth) {
                    return Component.literal(out.toString());
                }
                out.appendCodePoint(cp);
                i += Character.charCount(cp);
            }
        }
        return Component.literal(out.toString());
    }

    /** Word-wraps the component into lines no wider than the width (hard breaks on '\n'). */
    public List<FormattedCharSequence> split(final Component text, final int maxWidth) {
        return wrap(runs(text), maxWidth);
    }

    public List<FormattedCharSequence> split(final String text, final int maxWidth) {
        return wrap(runs(text), maxWidth);
    }

    /** Word-wraps into plain strings. */
    public List<String> splitPlain(final String text, final int maxWidth) {
        return wrap(runs(text), maxWidth).stream().map(FormattedCharSequence::toPlainString).toList();
    }

    private List<FormattedCharSequence> wrap(final List<Run> runs, final int maxWidth) {
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (Run run : runs) {
            run.text().codePoints().forEach(cp -> {
                chars.add(new int[]{cp});
                styles.add(run.style());
            });
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.size()) {
            float width = 0;
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < chars.size()) {
                int cp = chars.get(end)[0];
                if (cp == '\n') {
                    newline = true;
                    break;
                }
                float next = width + advance(cp, styles.get(end).isBold());
                if (next > maxWidth && end > start) {
                    break;
                }
                if (cp == ' ') {
                    lastSpace = end;
                }
                width = next;
                end++;
            }
            int lineEnd = end;
            int nextStart = end;
            if (newline) {
                nextStart = end + 1;
            } else if (end < chars.size() && lastSpace > start) {
                lineEnd = lastSpace;
                nextStart = lastSpace + 1;
            }
            lines.add(sequence(chars, styles, start, lineEnd));
            if (end >= chars.size() && !newline) {
                break;
            }
            start = nextStart;
            // Spaces at a soft break are dropped.
            while (!newline && start < chars.size() && chars.get(start)[0] == ' ') {
                start++;
            }
            if (start >= chars.size() && !newline) {
                break;
            }
        }
        return lines;
    }

    private static FormattedCharSequence sequence(final List<int[]> chars, final List<Style> styles, final int from,
                                                  final int to) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = styles.get(i);
            StringBuilder text = new StringBuilder();
            while (i < to && styles.get(i).equals(style)) {
                text.appendCodePoint(chars.get(i)[0]);
                i++;
            }
            parts.add(FormattedCharSequence.forward(text.toString(), style));
        }
        return FormattedCharSequence.composite(parts);
    }

    /**
     * Draws runs with their top-left corner at (x, y) in the graphics' current transform. Style
     * colours replace the colour's RGB (keeping its alpha); nothing is drawn at alpha 0.
     */
    void draw(final Graphics2D g, final List<Run> runs, final float x, final float y, final int color,
              final boolean shadow) {
        if ((color >>> 24) == 0) {
            return;
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        if (shadow) {
            drawRuns(g, runs, x + 1, y + 1, color, true);
        }
        drawRuns(g, runs, x, y, color, false);
    }

    private void drawRuns(final Graphics2D g, final List<Run> runs, final float x, final float y, final int color,
                          final boolean shadow) {
        float cursor = x;
        for (Run run : runs) {
            int argb = color;
            if (run.style().getColor() != null) {
                argb = (color & 0xFF000000) | (run.style().getColor().getValue() & 0xFFFFFF);
            }
            if (shadow) {
                // The shadow is the colour at a quarter of its brightness.
                argb = (argb & 0xFF000000) | ((argb >> 16 & 0xFF) / 4) << 16 | ((argb >> 8 & 0xFF) / 4) << 8
                        | (argb & 0xFF) / 4;
            }
            boolean isBold = run.style().isBold();
            g.setFont(isBold ? bold : plain);
            g.setColor(new java.awt.Color(argb, true));
            g.drawString(run.text(), cursor, y + BASELINE);
            float w = width(List.of(run));
            if (run.style().isUnderlined()) {
                g.fill(new java.awt.geom.Rectangle2D.Float(cursor, y + lineHeight - 1, w, 1));
            }
            if (run.style().isStrikethrough()) {
                g.fill(new java.awt.geom.Rectangle2D.Float(cursor, y + 3.5F, w, 1));
            }
            cursor += w;
        }
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
