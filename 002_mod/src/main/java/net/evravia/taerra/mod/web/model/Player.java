package net.evravia.taerra.mod.web.model;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A null name shows as the anonymous placeholder rather than as text.
 */
public record Player(@Nullable String name, String uuid, String world, double x, double y, double z,
        float yaw, String color, boolean hidden, boolean anonymous) {

    /**
     * @return the player's name, or a placeholder when the name is absent
     */
    public @NotNull Component displayName() {
        return this.name == null ? Component.translatable("taerra.players.anonymous") : Component.literal(this.name);
    }

    /**
     * @return the player's block position as "x, y, z"
     */
    public @NotNull Component coordinates() {
        // Math.floor is applied before the cast so that negative coordinates round down: -0.5
        // becomes -1, not 0.
        return Component.literal((long) Math.floor(this.x) + ", " + (long) Math.floor(this.y) + ", " + (long) Math.floor(this.z));
    }

    public @Nullable String name() {
        return this.name;
    }
}
