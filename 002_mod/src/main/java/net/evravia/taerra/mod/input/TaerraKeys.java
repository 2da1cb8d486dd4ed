/*
 * Defines the mod's keybindings as static constants, each built by one helper under a single
 * shared category, and hands all fourteen to Fabric's key mapping helper when register() is
 * called. The constants are built as the class initializes, before register() runs.
 */
package net.evravia.taerra.mod.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Every keybinding the mod contributes, registered once under the Taerra category.
 */
public final class TaerraKeys {
    /**
     * Declared above the keys on purpose: static fields initialize in textual order, so moving
     * this below them would make key() pass a null category.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("taerra", "taerra")
    );

    /**
     * The numbers are default keyboard codes passed straight to the mapping; players can rebind
     * them.
     */
    public static final KeyMapping OPEN_MAP = key("key.taerra.map", 16);
    public static final KeyMapping TOGGLE_MINIMAP = key("key.taerra.minimap", 17);
    public static final KeyMapping MINIMAP_ZOOM_IN = key("key.taerra.minimap.zoom_in", 46);
    public static final KeyMapping MINIMAP_ZOOM_OUT = key("key.taerra.minimap.zoom_out", 45);
    public static final KeyMapping TOGGLE_WAYPOINTS = key("key.taerra.waypoints", 5);
    public static final KeyMapping TOP_DOWN = key("key.taerra.map.top_down", 23);
    public static final KeyMapping ISOMETRIC = key("key.taerra.map.isometric", 12);
    public static final KeyMapping ROTATE = key("key.taerra.map.rotate", 21);
    public static final KeyMapping COLORS = key("key.taerra.map.colors", 10);
    public static final KeyMapping PANELS = key("key.taerra.map.panels", 19);
    public static final KeyMapping SEARCH = key("key.taerra.map.search", 14);
    public static final KeyMapping WAYPOINT_LIST = key("key.taerra.waypoint_list", 13);
    public static final KeyMapping ADD_WAYPOINT = key("key.taerra.waypoint_add", 11);
    // Unbound by default.
    public static final KeyMapping STOP_NAVIGATION = key("key.taerra.navigation.stop", InputConstants.UNKNOWN.getValue());

    private TaerraKeys() {
    }

    private static @NotNull KeyMapping key(@NotNull final String name, final int key) {
        // Every mapping is typed as a keyboard key, so each code is read as a key code, never a
        // mouse button.
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, key, CATEGORY);
    }

    public static void register() {
        // This array is listed by hand, so a new constant must be added here too or it is never
        // registered.
        for (@NotNull final KeyMapping key : new KeyMapping[]{
            OPEN_MAP,
            TOGGLE_MINIMAP,
            MINIMAP_ZOOM_IN,
            MINIMAP_ZOOM_OUT,
            TOGGLE_WAYPOINTS,
            TOP_DOWN,
            ISOMETRIC,
            ROTATE,
            COLORS,
            PANELS,
            SEARCH,
            WAYPOINT_LIST,
            ADD_WAYPOINT,
            STOP_NAVIGATION
        }) {
            KeyMappingHelper.registerKeyMapping(key);
        }
    }
}
