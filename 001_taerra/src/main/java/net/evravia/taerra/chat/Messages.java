/*
 * Builds Adventure chat components for the plugin and registers the English and German message
 * catalogs with the global translator, which key lookups rely on. Every translated text goes
 * through tr, which prefixes keys with "taerra.". Line builders put a coloured icon before grey
 * translated text. Part builders create values, links, commands and buttons with hover and click
 * actions, and these are passed as message arguments. Block helpers join parts into rows, headers
 * and multi-line output.
 */
package net.evravia.taerra.chat;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.TextComponent;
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
 * Baukasten für Chat-Komponenten.
 */
public final class Messages {

	/**
	 * Shared palette: TEXT colours every message body, VALUE marks inserted values, MUTED marks
	 * row labels and hints, and DIM marks separators and the empty part of the bar.
	 */
	public static final @NotNull TextColor BRAND = TextColor.color(0xD4732F);
	public static final @NotNull TextColor TEXT = NamedTextColor.GRAY;
	public static final @NotNull TextColor VALUE = NamedTextColor.WHITE;
	public static final @NotNull TextColor MUTED = TextColor.color(0x8C8D90);
	public static final @NotNull TextColor DIM = TextColor.color(0x58585A);
	public static final @NotNull TextColor GREEN = TextColor.color(0x52A535);
	public static final @NotNull TextColor GOLD = TextColor.color(0xFFCF3F);
	public static final @NotNull TextColor RED = TextColor.color(0xE34A4A);

	/**
	 * Registration and plainInEveryLocale both iterate this list in order. Each entry needs its
	 * own properties bundle, because getBundle below runs with a no-fallback control.
	 */
	private static final List<Locale> LOCALES = List.of(Locale.ENGLISH, Locale.GERMAN);

	/**
	 * Each bar is always exactly this many characters, split between filled and empty.
	 */
	private static final int BAR_WIDTH = 20;
	private static final Component SEPARATOR = Component.text(" ◦ ", DIM);

	private Messages() {
	}

	/**
	 * Meldet alle Nachrichtenkataloge beim globalen Übersetzer an.
	 */
	public static @NotNull Translator registerTranslations() {
		// All catalogs go into one MessageFormat-based store, so placeholders such as {0} take the
		// component arguments passed to tr.
		TranslationStore.StringBased<MessageFormat> store = TranslationStore.messageFormat(Key.key("taerra", "messages"));
		// This locale answers when a key has no entry for the requested locale.
		store.defaultLocale(Locale.ENGLISH);
		for (Locale locale : LOCALES) {
			// The no-fallback control loads only properties files and does not substitute the JVM
			// default locale. A missing file for a listed locale throws MissingResourceException.
			ResourceBundle bundle = ResourceBundle.getBundle(
				"lang.taerra",
				locale,
				Messages.class.getClassLoader(),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)
			);
			// The true flag escapes single quotes, so apostrophes in catalog text are not read as
			// MessageFormat quoting.
			store.registerAll(locale, bundle, true);
		}
		// Only after this call does GlobalTranslator.render, as used by plain, resolve these keys.
		GlobalTranslator.translator().addSource(store);
		// The store is returned so it can later be passed to removeSource.
		return store;
	}

	/**
	 * Klartext eines Schlüssels in der angegebenen Sprache.
	 */
	public static @NotNull String plain(@NotNull String key, @NotNull Locale locale) {
		// The key is used as given, without the "taerra." prefix that tr adds, so callers pass the
		// full key.
		return PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(Component.translatable(key), locale));
	}

	/**
	 * Alle Katalogvarianten eines Schlüssels als Klartext.
	 */
	public static @NotNull List<String> plainInEveryLocale(@NotNull String key) {
		// Returns one string per entry of LOCALES, in the same order: English first, then German.
		return LOCALES.stream().map(locale -> plain(key, locale)).toList();
	}

	/**
	 * Schlägt einen vollständigen Render der Welt vor.
	 */
	public static @NotNull Component renderSuggestion(@NotNull String worldName, int chunks) {
		// The command text embeds the world name, so clicking it renders exactly that world.
		return info("render.suggest_full", world(worldName), tr("unit.chunks", value(chunks)), command("/taerra render full " + worldName));
	}

	/**
	 * Bestätigung eines Teleports zu den angegebenen Koordinaten.
	 */
	public static @NotNull Component webTeleport(@NotNull String coordinates, @NotNull String worldName) {
		return success("teleport.done", copyable(coordinates), world(worldName));
	}

	/**
	 * Bestätigung des Weblogins mit dem Befehl zum Abmelden.
	 */
	public static @NotNull Component webLogin() {
		return warning("login.done", command("/taerra logout"));
	}

	/**
	 * Hinweis beim Beitreten: Link zur Karte, falls vorhanden, und zum Mod.
	 */
	public static @NotNull Component joinHint(@NotNull String mapUrl) {
		Component mod = link("https://mod-download.example", tr("join_hint.mod"));
		// An empty map URL drops the map link and switches to a key that takes only the mod link.
		return mapUrl.isEmpty()
			? info("join_hint.mod_only", mod)
			: info("join_hint.text", link(mapUrl, tr("login.open")), mod);
	}

	// --- Ebenen ---------------------------------------------------------

	public static @NotNull TranslatableComponent tr(@NotNull String key, @NotNull ComponentLike... args) {
		// Every key used by the builders below resolves under this prefix. For example,
		// "render.busy" becomes "taerra.render.busy".
		return Component.translatable("taerra." + key, args);
	}

	public static @NotNull Component success(@NotNull String key, @NotNull ComponentLike... args) {
		return line("✔", GREEN, key, args);
	}

	public static @NotNull Component info(@NotNull String key, @NotNull ComponentLike... args) {
		return line("›", BRAND, key, args);
	}

	public static @NotNull Component warning(@NotNull String key, @NotNull ComponentLike... args) {
		return line("⚠", GOLD, key, args);
	}

	public static @NotNull Component error(@NotNull String key, @NotNull ComponentLike... args) {
		return line("✖", RED, key, args);
	}

	/**
	 * The icon is coloured per level and the translated body is always TEXT, so arguments without
	 * their own colour inherit grey.
	 */
	private static @NotNull Component line(@NotNull String icon, @NotNull TextColor color, @NotNull String key, @NotNull ComponentLike... args) {
		return Component.text()
			.append(Component.text(icon + " ", color))
			.append(tr(key, args).color(TEXT))
			.build();
	}

	// --- Teile ----------------------------------------------------------

	/**
	 * Ein Wert, weiß hervorgehoben: Zahlen, Mengen, Modi.
	 */
	public static @NotNull Component value(@NotNull Object value) {
		// String.valueOf lets numbers, enums or any object be shown as a value.
		return Component.text(String.valueOf(value), VALUE);
	}

	/**
	 * Ein Weltname, grün.
	 */
	public static @NotNull Component world(@NotNull String worldName) {
		return Component.text(worldName, GREEN);
	}

	/**
	 * Wert mit Kopieren beim Klick.
	 */
	public static @NotNull Component copyable(@NotNull String text) {
		// Clicking copies the exact shown text to the clipboard, and hovering explains that
		// action.
		return Component.text(text, VALUE)
			.hoverEvent(tr("click.copy").color(TEXT))
			.clickEvent(ClickEvent.copyToClipboard(text));
	}

	/**
	 * Ein Link mit Hinweis beim Überfahren.
	 */
	public static @NotNull Component link(@NotNull String url, @NotNull ComponentLike label) {
		// The label inherits GOLD from the parent unless it carries its own colour.
		return Component.text()
			.color(GOLD)
			.append(label)
			.hoverEvent(tr("click.open").color(TEXT))
			.clickEvent(ClickEvent.openUrl(url))
			.build();
	}

	/**
	 * Ein per Klick ausführbarer Befehl.
	 */
	public static @NotNull Component command(@NotNull String command) {
		// The hover text repeats the command as an argument of "click.run".
		return Component.text(command, GOLD)
			.hoverEvent(tr("click.run", Component.text(command, GOLD)).color(TEXT))
			.clickEvent(ClickEvent.runCommand(command));
	}

	/**
	 * Eine knappe Aktion in eckigen Klammern.
	 */
	public static @NotNull Component button(@NotNull String command, @NotNull ComponentLike label) {
		// The brackets and label inherit GOLD, and the hover and click act on the whole bracketed
		// component.
		return Component.text()
			.color(GOLD)
			.append(Component.text("["))
			.append(label)
			.append(Component.text("]"))
			.hoverEvent(tr("click.run", Component.text(command, GOLD)).color(TEXT))
			.clickEvent(ClickEvent.runCommand(command))
			.build();
	}

	/**
	 * Schreibt einen Befehl in die Eingabezeile — zum Ergänzen.
	 */
	public static @NotNull Component suggest(@NotNull String command, @NotNull ComponentLike hover) {
		// A trailing space is added to the suggested text so the player can type arguments
		// straight away. The hover shows the caller's hint above a muted usage line.
		return Component.text(command, GOLD)
			.hoverEvent(Component.join(JoinConfiguration.newlines(),
				Component.text().color(TEXT).append(hover).build(),
				tr("click.suggest").color(MUTED)
			))
			.clickEvent(ClickEvent.suggestCommand(command + " "));
	}

	// --- Blöcke ---------------------------------------------------------

	public static @NotNull Component header(@NotNull ComponentLike title) {
		// The title inherits VALUE unless it sets its own colour.
		return Component.text()
			.append(Component.text("TAERRA", BRAND, TextDecoration.BOLD))
			.append(SEPARATOR)
			.append(Component.text().color(VALUE).append(title))
			.build();
	}

	public static @NotNull Component section(@NotNull String key) {
		return tr(key).color(GOLD);
	}

	/**
	 * Eine Datenzeile: gedimmtes Label, grauer Inhalt.
	 */
	public static @NotNull Component row(@NotNull String labelKey, ComponentLike... parts) {
		// Two spaces of indentation and two spaces between label and content. The parts are joined
		// by the shared separator.
		return Component.text()
			.append(Component.text("  "))
			.append(tr(labelKey).color(MUTED))
			.append(Component.text("  "))
			.append(Component.text().color(TEXT).append(parts(parts)))
			.build();
	}

	/**
	 * Eingerückte Zeile ohne Label, für Aufzählungen unter einer Sektion.
	 */
	public static @NotNull Component indent(@NotNull ComponentLike... parts) {
		return Component.text()
			.append(Component.text("  "))
			.append(Component.text().color(TEXT).append(parts(parts)))
			.build();
	}

	/**
	 * Mehrere Teile, gedimmt mit {@code ◦} getrennt.
	 */
	public static @NotNull Component parts(@NotNull ComponentLike... parts) {
		// An empty array yields an empty component, and a single part comes out without any
		// separator.
		return Component.join(JoinConfiguration.separator(SEPARATOR), parts);
	}

	/**
	 * Fortschrittsleiste mit grünem gefülltem und gedimmtem leerem Anteil.
	 */
	public static @NotNull Component bar(double fraction) {
		// For example, a fraction of 0.25 fills 5 of 20 characters, giving 5 green and 15 dim.
		int filled = Formats.filled(fraction, BAR_WIDTH);
		return Component.text()
			.append(Component.text("━".repeat(filled), GREEN))
			.append(Component.text("━".repeat(BAR_WIDTH - filled), DIM))
			.build();
	}

	public static @NotNull Component lines(@NotNull List<? extends ComponentLike> lines) {
		// Joins with newline components, so a list of n components renders as n lines.
		return Component.join(JoinConfiguration.newlines(), lines);
	}
}
