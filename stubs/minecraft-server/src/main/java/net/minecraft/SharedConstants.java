// Stand-in for Minecraft's SharedConstants: only the current version TAERRA asks for.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /** The data version of the stand-in server: the first one written in the Minecraft 26.3 chunk format. */
    private static final WorldVersion CURRENT = new WorldVersion(new DataVersion(5023));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
