package net.evravia.taerra.command;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.TranslationStore;
import net.kyori.adventure.translation.Translator;

import org.jetbrains.annotations.NotNull;

/**
 * Maps the plugin's translation keys onto Adventure {@link Component}s and keeps the palette consistent.
 *
 * <p>All text is built from the shared colors below. Messages reference translation keys
 * ({@code taerra.*}, loaded from the {@code lang.taerra} resource bundles by
 * {@link #registerTranslations()}); values such as names, coordinates and counts are appended as
 * translation arguments, so they are rendered as literal text in any language.</p>
 */
public final class Messages {

    /** Brand accent: the title and the info icon. */
    static final @NotNull TextColor BRAND = TextColor.color(0xD4732F);
    /** Body text. */
    static final @NotNull TextColor TEXT = NamedTextColor.GRAY;
    /** Prominent values inside text: a name, a number, a header title. */
    static final @NotNull TextColor VALUE = NamedTextColor.WHITE;
    /** Muted: row labels and secondary hover hints. */
    static final @NotNull TextColor MUTED = TextColor.color(0x8C8D90);
    /** Recessive: separators and empty progress. */
    static final @NotNull TextColor DIM = TextColor.color(0x58585A);
    /** Success, world names and the completed part of a progress bar. */
    static final @NotNull TextColor GREEN = TextColor.color(0x52A535);
    /** Warning, section labels, links and commands. */
    static final @NotNull TextColor GOLD = TextColor.color(0xFFCF3F);
    /** Error. */
    static final @NotNull TextColor RED = TextColor.color(0xE34A4A);

    /**
     * Every language the plugin ships, with the first entry acting as the fallback.
     *
     * <p>Each entry needs a matching {@code lang/taerra_<lang>.properties} resource bundle on the
     * classpath, which {@link #registerTranslations()} loads.</p>
     */
    private static final @NotNull List<Locale> LOCALES = List.of(Locale.ENGLISH, Locale.GERMAN);

    /** Segments of a one-line progress bar. */
    private static final int BAR_WIDTH = 20;
    /** Recessive divider between a title and its content, and between parts of a row. */
    private static final @NotNull Component SEPARATOR = Component.text(" ◦ ", DIM);

    private Messages() {
    }

    /**
     * Registers the plugin's bundles under the {@code taerra} namespace with the
     * {@link GlobalTranslator}.
     */
    public static @NotNull Translator registerTranslations() {
        TranslationStore.StringBased<MessageFormat> store =
            TranslationStore.messageFormat(Key.key("taerra", "messages"));
        store.defaultLocale(Locale.ENGLISH);
        for (Locale locale : LOCALES) {
            // The no-fallback control stops a missing bundle from resolving to the JVM default
            // locale's bundle, which would register that text under the wrong locale.
            ResourceBundle bundle = ResourceBundle.getBundle("lang.taerra", locale, Messages.class.getClassLoader(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            // Passing true escapes single quotes, so apostrophes in the properties files stay
            // literal under MessageFormat while {0}-style argument slots still work.
            store.registerAll(locale, bundle, true);
        }
        // Each call adds another source to the global translator. The returned store is that
        // source.
        GlobalTranslator.translator().addSource(store);
        return store;
    }

    /**
     * Renders a translation key to flat text in the given locale, stripping every style and click
     * action.
     */
    public static @NotNull String plain(final @NotNull String key, final @NotNull Locale locale) {
        // The key is used exactly as given, with no taerra. prefix added, unlike tr. A key no
        // source knows is rendered as the key itself.
        Component rendered = GlobalTranslator.render(Component.translatable(key), locale);
        return PlainTextComponentSerializer.plainText().serialize(rendered);
    }

    /** The {@link #plain} rendering of a key in every shipped language, fallback first. */
    public static @NotNull List<String> plainInEveryLocale(final @NotNull String key) {
        // The order follows LOCALES, so index 0 is always the English text.
        return LOCALES.stream().map(locale -> plain(key, locale)).toList();
    }

    /** Suggests a full render of a world, with its chunk count and the command to run. */
    public static @NotNull Component renderSuggestion(final @NotNull String worldName, final int chunks) {
        // The count is wrapped in the unit.chunks translation so the unit word is localized while
        // the number stays literal.
        return info("render.suggest_full", world(worldName), tr("unit.chunks", value(chunks)),
            command("/taerra render full " + worldName));
    }

    /** Confirmation for a teleport requested from the web map, with the coordinates to copy. */
    public static @NotNull Component webTeleport(final @NotNull String coordinates, final @NotNull String worldName) {
        return success("teleport.done", copyable(coordinates), world(worldName));
    }

    /** Confirmation in the chat after a successful web login; carries the command to log out again. */
    public static @NotNull Component webLogin() {
        return warning("login.done", command("/taerra logout"));
    }

    /** The join hint pointing to the mod, and to the map when its URL is known. */
    public static @NotNull Component joinHint(final @NotNull String mapUrl) {
        Component mod = link("https://mod.example", tr("join_hint.mod"));
        // An empty URL means the map address is unknown, so the variant without the map link is
        // sent.
        if (mapUrl.isEmpty()) {
            return info("join_hint.mod_only", mod);
        }
        return info("join_hint.text", link(mapUrl, tr("login.open")), mod);
    }

    /** A translatable message under the {@code taerra.} key prefix. */
    static @NotNull TranslatableComponent tr(final @NotNull String key, final @NotNull ComponentLike... args) {
        // The prefix is added here, so callers pass keys without taerra. The args fill the {0},
        // {1}… slots in order.
        return Component.translatable("taerra." + key, args);
    }

    /**
     * The four status helpers differ only in icon and icon color. The message body is always TEXT.
     */
    static @NotNull Component success(final @NotNull String key, final @NotNull ComponentLike... args) {
        return line("✔", GREEN, key, args);
    }

    static @NotNull Component info(final @NotNull String key, final @NotNull ComponentLike... args) {
        return line("›", BRAND, key, args);
    }

    static @NotNull Component warning(final @NotNull String key, final @NotNull ComponentLike... args) {
        return line("⚠", GOLD, key, args);
    }

    static @NotNull Component error(final @NotNull String key, final @NotNull ComponentLike... args) {
        return line("✖", RED, key, args);
    }

    /** One response line: a status symbol in its color, followed by the message in the body color. */
    private static @NotNull Component line(
        final @NotNull String icon,
        final @NotNull TextColor color,
        final @NotNull String key,
        final @NotNull ComponentLike... args
    ) {
        // The icon carries its own color. TEXT on the translatable colors only unstyled text, and
        // arguments that set a color, such as value or world, keep it.
        return Component.text().append(Component.text(icon + " ", color)).append(tr(key, args).color(TEXT)).build();
    }

    /** A prominent value, rendered literally in any language. */
    static @NotNull Component value(final @NotNull Object value) {
        // String.valueOf avoids locale number formatting, so 1234 always shows as 1234 with no
        // grouping separator.
        return Component.text(String.valueOf(value), VALUE);
    }

    /** A world name, rendered literally in green. */
    static @NotNull Component world(final @NotNull String name) {
        return Component.text(name, GREEN);
    }

    /** A value that is copied to the clipboard when clicked. */
    static @NotNull Component copyable(final @NotNull String text) {
        // The clipboard receives exactly the shown text.
        return Component.text(text, VALUE)
            .hoverEvent(tr("click.copy").color(TEXT))
            .clickEvent(ClickEvent.copyToClipboard(text));
    }

    /** A highlighted word that opens an external URL in the browser. */
    static @NotNull Component link(final @NotNull String target, final @NotNull ComponentLike text) {
        return Component.text().color(GOLD).append(text)
            .hoverEvent(tr("click.open").color(TEXT))
            .clickEvent(ClickEvent.openUrl(target))
            .build();
    }

    /** A highlighted word that runs a command as the player. */
    static @NotNull Component command(final @NotNull String command) {
        // The hover repeats the full command so the player sees what a click will run.
        return Component.text(command, GOLD)
            .hoverEvent(tr("click.run", Component.text(command, GOLD)).color(TEXT))
            .clickEvent(ClickEvent.runCommand(command));
    }

    /** A bracketed (button) text that runs a command as the player. */
    static @NotNull Component button(final @NotNull String command, final @NotNull ComponentLike text) {
        return Component.text().color(GOLD)
            .append(Component.text("["))
            .append(text)
            .append(Component.text("]"))
            .hoverEvent(tr("click.run", Component.text(command, GOLD)).color(TEXT))
            .clickEvent(ClickEvent.runCommand(command))
            .build();
    }

    /** A highlighted word that pre-fills the chat input with the command. */
    static @NotNull Component suggest(final @NotNull String command, final @NotNull ComponentLike hover) {
        // The trailing space lets the player type the first argument straight away. The hover
        // shows the caller's text and, on a new line, the muted suggest hint.
        return Component.text(command, GOLD)
            .hoverEvent(Component.join(JoinConfiguration.newlines(), Component.text().color(TEXT).append(hover).build(),
                tr("click.suggest").color(MUTED)))
            .clickEvent(ClickEvent.suggestCommand(command + " "));
    }

    /** The brand-led title for a report. */
    static @NotNull Component header(final @NotNull ComponentLike title) {
        // The title sits inside a VALUE-colored builder, so any part of the title without its own
        // color renders in VALUE.
        return Component.text()
            .append(Component.text("TAERRA", BRAND, TextDecoration.BOLD))
            .append(SEPARATOR)
            .append(Component.text().color(VALUE).append(title))
            .build();
    }

    /** A gold section label. */
    static @NotNull Component section(final @NotNull String key) {
        return tr(key).color(GOLD);
    }

    /** A labeled status row: a muted label, then its value. */
    static @NotNull Component row(final @NotNull String labelKey, final @NotNull ComponentLike... value) {
        // Two spaces indent the label and two more separate it from the value. The value parts are
        // joined by the separator.
        return Component.text().append(Component.text("  "))
            .append(tr(labelKey).color(MUTED)).append(Component.text("  "))
            .append(Component.text().color(TEXT).append(parts(value)))
            .build();
    }

    /** An unlabeled, indented detail row. */
    static @NotNull Component indent(final @NotNull ComponentLike... parts) {
        return Component.text().append(Component.text("  "))
            .append(Component.text().color(TEXT).append(parts(parts)))
            .build();
    }

    /** Parts split by the recessive divider used throughout status reports. */
    static @NotNull Component parts(final @NotNull ComponentLike... parts) {
        // The separator appears only between parts, never at the ends. A single part shows no
        // separator.
        return Component.join(JoinConfiguration.separator(SEPARATOR), parts);
    }

    /** A progress bar for a chat line: {@link #BAR_WIDTH} segments, the filled part in green. */
    static @NotNull Component bar(final double fraction) {
        // filled always lies in 0..BAR_WIDTH, so the dim remainder is never negative, which
        // String.repeat would reject. Example: 0.37 gives 7 green and 13 dim segments.
        int filled = RenderReport.filled(fraction, BAR_WIDTH);
        return Component.text()
            .append(Component.text("━".repeat(filled), GREEN))
            .append(Component.text("━".repeat(BAR_WIDTH - filled), DIM))
            .build();
    }

    /** Lines joined into one multi-line component, as chat renders them. */
    static @NotNull Component lines(final @NotNull List<? extends ComponentLike> lines) {
        // Newlines go only between lines, so there is no trailing empty line.
        return Component.join(JoinConfiguration.newlines(), lines);
    }

}
