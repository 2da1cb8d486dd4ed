// Stand-in for Minecraft's ComponentContents (literal, translatable, object): what the stand-in Component needs.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.objects.ObjectInfo;

import org.jetbrains.annotations.Nullable;

/** What a component says, before style and siblings. */
public sealed interface ComponentContents {
    void visit(Component.StyledContentConsumer consumer, Style style);

    record Literal(String text) implements ComponentContents {
        @Override
        public void visit(final Component.StyledContentConsumer consumer, final Style style) {
            if (!text.isEmpty()) {
                consumer.accept(style, text);
            }
        }
    }

    /** A translation key with arguments; a missing key shows the fallback or the key itself. */
    record Translatable(String key, @Nullable String fallback, Object[] args) implements ComponentContents {
        private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

        @Override
        public void visit(final Component.StyledContentConsumer consumer, final Style style) {
            Language language = Language.getInstance();
            String format = fallback == null ? language.getOrDefault(key) : language.getOrDefault(key, fallback);
            Matcher matcher = FORMAT.matcher(format);
            int next = 0;
            int end = 0;
            while (matcher.find()) {
                if (matcher.start() > end) {
                    consumer.accept(style, format.substring(end, matcher.start()));
                }
                end = matcher.end();
                // Any letter conversion such as %d is filled like %s here, and an argument index
                // outside args prints the specifier itself; Minecraft accepts only %s and %%, and
                // for any other specifier or a bad index shows the whole format string
                // unformatted.
                if (matcher.group(2).equals("%")) {
                    consumer.accept(style, "%");
                    continue;
                }
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) {
                    consumer.accept(style, matcher.group());
                    continue;
                }
                Object arg = args[index];
                if (arg instanceof Component component) {
                    component.visit(consumer, style);
                } else {
                    consumer.accept(style, String.valueOf(arg));
                }
            }
            if (end < format.length()) {
                consumer.accept(style, format.substring(end));
            }
        }

        public String getKey() {
            return key;
        }

        public Object[] getArgs() {
            return args;
        }
    }

    /** An inline object, shown as its description text. */
    record ObjectContents(ObjectInfo object) implements ComponentContents {
        @Override
        public void visit(final Component.StyledContentConsumer consumer, final Style style) {
            consumer.accept(style, object.description());
        }
    }
}
