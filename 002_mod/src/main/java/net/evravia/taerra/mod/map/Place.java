package net.evravia.taerra.mod.map;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Block coordinates of a map location; {@code y} is `null` when it is unknown.
public record Place(int x, @Nullable Integer y, int z) {
    /// The Y one above [#y()], or `null` without a Y.
    public @Nullable Integer standing() {
        // Unboxes y; for y 64 this gives 65.
        return y == null ? null : y + 1;
    }

    /// "x, y, z" where a Y exists, "x, z" where it does not.
    public @NotNull Component describe() {
        // For example, Place(10, null, -4) gives "10, -4", and Place(10, 64, -4) gives "10, 64,
        // -4".
        return Component.literal(y == null ? x + ", " + z : x + ", " + y + ", " + z);
    }

    /// [#describe]'s values, space-separated.
    public @NotNull String coordinates() {
        return y == null ? x + " " + z : x + " " + y + " " + z;
    }

    public @Nullable Integer y() {
        return y;
    }
}
