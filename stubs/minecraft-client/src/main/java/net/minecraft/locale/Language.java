// Stand-in for Minecraft's Language: the loaded translation table, only what TAERRA's mod and the stand-ins call.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The translation table. The client loads lang JSON files (flat {"key": "text"} objects) into one
 * (over {@link #BUILT_IN}) and installs it with {@link #inject}; a key without a text shows itself.
 */
public class Language {
    /** Vanilla texts the stand-ins and the mod use; loaded files override them. */
    public static final Map<String, String> BUILT_IN = Map.ofEntries(
            Map.entry("gui.done", "Done"), Map.entry("gui.cancel", "Cancel"), Map.entry("gui.back", "Back"),
            Map.entry("gui.yes", "Yes"), Map.entry("gui.no", "No"), Map.entry("gui.ok", "Ok"),
            Map.entry("options.on", "ON"), Map.entry("options.off", "OFF"),
            Map.entry("options.generic_value", "%s: %s"), Map.entry("options.title", "Options"),
            Map.entry("key.keyboard.unknown", "Not bound"), Map.entry("narrator.button.usage.focused", ""),
            Map.entry("menu.options", "Options..."),
            Map.entry("color.minecraft.white", "White"), Map.entry("color.minecraft.orange", "Orange"),
            Map.entry("color.minecraft.magenta", "Magenta"), Map.entry("color.minecraft.light_blue", "Light Blue"),
            Map.entry("color.minecraft.yellow", "Yellow"), Map.entry("color.minecraft.lime", "Lime"),
            Map.entry("color.minecraft.pink", "Pink"), Map.entry("color.minecraft.gray", "Gray"),
            Map.entry("color.minecraft.light_gray", "Light Gray"), Map.entry("color.minecraft.cyan", "Cyan"),
            Map.entry("color.minecraft.purple", "Purple"), Map.entry("color.minecraft.blue", "Blue"),
            Map.entry("color.minecraft.brown", "Brown"), Map.entry("color.minecraft.green", "Green"),
            Map.entry("color.minecraft.red", "Red"), Map.entry("color.minecraft.black", "Black"));

    private static volatile Language instance = new Language(BUILT_IN);

    private final Map<String, String> table;

    public Language(final Map<String, String> table) {
        this.table = Map.copyOf(table);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Installs the table used from now on. */
    public static void inject(final Language language) {
        instance = language;
    }

    /** Reads a flat lang JSON object into the map (later files override earlier keys). */
    public static void loadFromJson(final InputStream in, final Map<String, String> into) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                into.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    /** A language from the built-in texts and lang JSON class path resources, in order; missing ones are skipped. */
    public static Language fromResources(final ClassLoader loader, final String... names) throws IOException {
        Map<String, String> table = new HashMap<>(BUILT_IN);
        for (String name : names) {
            try (InputStream in = loader.getResourceAsStream(name)) {
                if (in != null) {
                    loadFromJson(in, table);
                }
            }
        }
        return new Language(table);
    }

    public boolean has(final String key) {
        return table.containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(final String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(final String key, final String fallback) {
        return table.getOrDefault(key, fallback);
    }
}
