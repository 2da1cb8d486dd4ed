// Stand-in for Fabric's KeyMappingHelper: adds a mod's key mappings to the client's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Registers key mappings; the client matches pressed keys against {@link KeyMapping#all()}. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(final KeyMapping mapping) {
        return KeyMapping.register(mapping);
    }

    public static InputConstants.Key getBoundKeyOf(final KeyMapping mapping) {
        return mapping.getKey();
    }
}
