// Stand-in for Blaze3D's InputConstants: key codes (SDL scancodes, as the mod's defaults use) and
// named keys, so key mappings can be matched against pressed keys by code or by name.
package com.mojang.blaze3d.platform;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.MouseButtonEvent;

public final class InputConstants {
    public static final int KEY_A = 4;
    public static final int KEY_C = 6;
    public static final int KEY_V = 25;
    public static final int KEY_X = 27;
    public static final int KEY_RETURN = 40;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_TAB = 43;
    public static final int KEY_SPACE = 44;
    public static final int KEY_HOME = 74;
    public static final int KEY_DELETE = 76;
    public static final int KEY_END = 77;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int KEY_DOWN = 81;
    public static final int KEY_UP = 82;
    public static final int KEY_NUMPADENTER = 88;
    public static final int MOUSE_BUTTON_LEFT = MouseButtonEvent.LEFT;
    public static final int MOUSE_BUTTON_MIDDLE = MouseButtonEvent.MIDDLE;
    public static final int MOUSE_BUTTON_RIGHT = MouseButtonEvent.RIGHT;

    /** Keyboard key names without the "key.keyboard." prefix, by code. */
    private static final Map<Integer, String> NAMES = new LinkedHashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            NAMES.put(4 + c - 'a', String.valueOf(c));
        }
        for (int i = 1; i <= 9; i++) {
            NAMES.put(29 + i, String.valueOf(i));
        }
        NAMES.put(39, "0");
        String[] named = {"enter", "escape", "backspace", "tab", "space", "minus", "equal", "left.bracket",
                "right.bracket", "backslash", null, "semicolon", "apostrophe", "grave.accent", "comma", "period",
                "slash", "caps.lock"};
        for (int i = 0; i < named.length; i++) {
            if (named[i] != null) {
                NAMES.put(40 + i, named[i]);
            }
        }
        for (int i = 1; i <= 12; i++) {
            NAMES.put(57 + i, "f" + i);
        }
        String[] nav = {"print.screen", "scroll.lock", "pause", "insert", "home", "page.up", "delete", "end",
                "page.down", "right", "left", "down", "up", "num.lock", "keypad.divide", "keypad.multiply",
                "keypad.subtract", "keypad.add", "keypad.enter"};
        for (int i = 0; i < nav.length; i++) {
            NAMES.put(70 + i, nav[i]);
        }
        for (int i = 1; i <= 9; i++) {
            NAMES.put(88 + i, "keypad." + i);
        }
        NAMES.put(98, "keypad.0");
        NAMES.put(99, "keypad.decimal");
        String[] mods = {"left.control", "left.shift", "left.alt", "left.win", "right.control", "right.shift",
                "right.alt", "right.win"};
        for (int i = 0; i < mods.length; i++) {
            NAMES.put(224 + i, mods[i]);
        }
    }

    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {
    }

    /**
     * Looks a key up by name: "key.keyboard.m", "key.mouse.left", or a bare keyboard name such as
     * "m", "escape" or "left.shift". Unknown names give UNKNOWN.
     */
    public static Key getKey(final String name) {
        // Unlike Minecraft, which throws IllegalArgumentException for a name it does not know,
        // this accepts bare names in any letter case and gives UNKNOWN for anything else.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("key.keyboard.unknown")) {
            return UNKNOWN;
        }
        if (lower.startsWith("key.mouse.")) {
            String rest = lower.substring("key.mouse.".length());
            int button = switch (rest) {
                case "left" -> MOUSE_BUTTON_LEFT;
                case "middle" -> MOUSE_BUTTON_MIDDLE;
                case "right" -> MOUSE_BUTTON_RIGHT;
                default -> {
                    try {
                        yield Integer.parseInt(rest);
                    } catch (NumberFormatException e) {
                        yield -1;
                    }
                }
            };
            return button < 0 ? UNKNOWN : Type.MOUSE.getOrCreate(button);
        }
        String bare = lower.startsWith("key.keyboard.") ? lower.substring("key.keyboard.".length()) : lower;
        for (Map.Entry<Integer, String> entry : NAMES.entrySet()) {
            if (entry.getValue().equals(bare)) {
                return Type.KEYBOARD.getOrCreate(entry.getKey());
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(final String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(final int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }

        String name(final int value) {
            if (value < 0) {
                return "key.keyboard.unknown";
            }
            if (this == MOUSE) {
                return switch (value) {
                    case MOUSE_BUTTON_LEFT -> "key.mouse.left";
                    case MOUSE_BUTTON_MIDDLE -> "key.mouse.middle";
                    case MOUSE_BUTTON_RIGHT -> "key.mouse.right";
                    // Numbered mouse names use the button value itself, here and in getKey.
                    // Minecraft's are one higher, so its key.mouse.4 is button 3.
                    default -> "key.mouse." + value;
                };
            }
            String name = NAMES.get(value);
            return prefix + "." + (name == null ? String.valueOf(value) : name);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(final Type type, final int value) {
            this.type = type;
            this.value = value;
            this.name = type.name(value);
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's name, e.g. "key.keyboard.m"; also the translation key of its label. */
        public String getName() {
            return name;
        }

        /** A readable label: "M", "Escape", "Left Shift", "Not bound". */
        public String getDisplayText() {
            // The label is built from the name's last part, rather than looked up in the language
            // files as Minecraft does.
            if (value < 0) {
                return "Not bound";
            }
            String bare = name.substring(name.lastIndexOf("key.") + 4);
            bare = bare.substring(bare.indexOf('.') + 1);
            StringBuilder out = new StringBuilder();
            for (String part : bare.split("\\.")) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            return out.toString();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
