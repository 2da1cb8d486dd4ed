// Stand-in for Fabric's KeyMappingHelper: adds a mod's key mappings to the client's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Registers key mappings; the client reports pressed keys with {@link KeyMapping#click}. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(final KeyMapping mapping) {
        return KeyMapping.register(mapping);
    }
}
