package net.evravia.taerra.mod.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Dimensions {
    private Dimensions() {
    }

    /**
     * The id of the dimension the player is in, in the server's world id form ("minecraft:overworld"); empty without a level.
     */
    @NotNull
    public static String current() {
        final @Nullable ClientLevel level = Minecraft.getInstance().level;
        return level == null ? "" : level.dimension().identifier().toString();
    }
}
