// Stand-in for Minecraft's KeyMapping: a named, rebindable key, only what TAERRA's mod and the stand-in client call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A key binding. Mappings are registered by Fabric's KeyMappingHelper; the
 * client reports presses with {@link #click}, and the mod drains presses with
 * {@link #consumeClick()} or matches screen key events with {@link #matches(KeyEvent)}.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    /** Read first so InputConstants (key names) is initialised before any key is made. */
    private static final InputConstants.Key UNBOUND = InputConstants.UNKNOWN;

    private final String name;
    private final Category category;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(final String name, final InputConstants.Type type, final int keyCode, final Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
    }

    /** Adds a mapping to the registered set (done by KeyMappingHelper). */
    public static KeyMapping register(final KeyMapping mapping) {
        for (KeyMapping existing : ALL) {
            if (existing.name.equals(mapping.name)) {
                throw new IllegalArgumentException("Duplicate key mapping: " + mapping.name);
            }
        }
        ALL.add(mapping);
        return mapping;
    }

    /** A press of the key: each mapping bound to it counts one click. */
    public static void click(final InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key && key.getValue() >= 0) {
                synchronized (mapping) {
                    mapping.clickCount++;
                }
            }
        }
    }

    /** Takes one pending press; true when there was one. */
    public boolean consumeClick() {
        synchronized (this) {
            if (clickCount == 0) {
                return false;
            }
            clickCount--;
            return true;
        }
    }

    /** Whether a key event is this mapping's (keyboard) key. */
    public boolean matches(final KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() >= 0 && key.getValue() == event.key();
    }

    /** The bound key's label, e.g. "M" (translated through the key's name when a translation exists). */
    public Component getTranslatedKeyMessage() {
        return Component.translatableWithFallback(key.getName(), key.getDisplayText());
    }

    @Override
    public int compareTo(final KeyMapping other) {
        int c = category.id().toString().compareTo(other.category.id().toString());
        return c != 0 ? c : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + "=" + key.getName();
    }

    /** A category of the controls screen. */
    public record Category(Identifier id) {
        private static final Map<Identifier, Category> CATEGORIES = new ConcurrentHashMap<>();

        public static Category register(final Identifier id) {
            Category category = new Category(id);
            if (CATEGORIES.putIfAbsent(id, category) != null) {
                throw new IllegalArgumentException("Duplicate key category: " + id);
            }
            return category;
        }
    }
}
