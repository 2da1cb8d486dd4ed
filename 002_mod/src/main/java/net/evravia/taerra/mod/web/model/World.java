package net.evravia.taerra.mod.web.model;

import com.google.gson.annotations.SerializedName;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One world's entry in the server's world list.
 *
 * @param name
 *            the world's name
 * @param displayName
 *            the world's display name
 * @param environment
 *            the world's dimension, e.g. {@code NETHER} or {@code THE_END}
 * @param restricted
 *            whether the world is private
 */
public record World(String name, String displayName, String environment, @SerializedName("private") boolean restricted,
        Depth depth, @Nullable Bounds bounds, Spawn spawn) {

    /**
     * @return the lowest zoom the camera may reach in the current view mode
     */
    public int minZoom(final @NotNull MapConfig config, final boolean isometric, final int rotation) {
        // The rotation indexes the per-rotation depth array, so it must lie within its length.
        // With maxZoom 8 and topDown 3 the minimum is 5.
        return isometric
                ? config.isometric().maxZoom() - this.depth.isometric()[rotation]
                : config.maxZoom() - this.depth.topDown();
    }

    /**
     * @return the world's display name, with a suffix when the world is
     *         private
     */
    public @NotNull Component label() {
        @NotNull
        Component name = Component.literal(this.displayName);
        // The private suffix is appended in gray to a copy, which leaves the plain name available
        // unsuffixed.
        return this.restricted
                ? name.copy()
                        .append(Component.translatable("taerra.private.suffix").withStyle(ChatFormatting.GRAY))
                : name;
    }

    /**
     * @return the translated name of the world's dimension
     */
    public @NotNull Component environmentName() {
        // Falls back to the raw environment string, e.g. "NETHER", when no translation exists.
        return Component.translatableWithFallback("taerra.env." + this.environment, this.environment);
    }

    /**
     * @return the void color of the world's dimension as an ARGB value
     */
    public int voidColor() {
        // All three values have alpha FF, so they are opaque. Any dimension not listed gets the
        // default color.
        return switch (this.environment) {
            case "NETHER" -> 0xFF170909;
            case "THE_END" -> 0xFF0F0B17;
            default -> 0xFF0B0B0C;
        };
    }

    /**
     * Keeps the JSON name "private" for the restricted flag.
     */
    @SerializedName("private")
    public boolean restricted() {
        return this.restricted;
    }

    /**
     * @return the rendered region bounds, null when none are known
     */
    public @Nullable Bounds bounds() {
        // Overridden only to mark the bounds as nullable.
        return this.bounds;
    }

    /**
     * Zoom levels below the base level per perspective.
     *
     * @param topDown
     *            levels in the top-down perspective
     * @param isometric
     *            levels per rotation in the isometric perspective
     */
    public record Depth(@SerializedName("top_down") int topDown, int[] isometric) {

        /**
         * Keeps the JSON name "top_down" for this accessor.
         */
        @SerializedName("top_down")
        public int topDown() {
            return this.topDown;
        }
    }

    /**
     * Block coordinates of the rendered region. The component order is minX, minZ, maxX, maxZ.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
    }

    /**
     * @param x
     *            the spawn block x
     * @param y
     *            the spawn block y
     * @param z
     *            the spawn block z
     */
    public record Spawn(int x, int y, int z) {
    }
}
