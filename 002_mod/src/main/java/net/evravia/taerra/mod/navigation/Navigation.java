package net.evravia.taerra.mod.navigation;

import net.evravia.taerra.mod.util.Colors;
import net.evravia.taerra.mod.util.Toasts;
import net.evravia.taerra.mod.web.WebMap;
import net.evravia.taerra.mod.web.model.NavigationTarget;
import net.evravia.taerra.mod.web.model.Player;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The active way-finding target, kept in step with the target shared through the {@link WebMap}.
 * <p>
 * Coordinates are stored in absolute blocks; {@link #tick} follows a tracked player and
 * {@link Target#in} re-projects the destination between {@value #OVERWORLD} and {@value #NETHER}
 * with the usual 8:1 scale.
 */
public final class Navigation {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    /**
     * Arrival uses only the horizontal distance in blocks, so a target high above or below still
     * counts as reached.
     */
    private static final double ARRIVAL = 4.0;

    private @Nullable Target target;
    private @Nullable WebMap map;
    /** The map's navigation version last adopted. */
    private long seen;

    /** Blocks in {@code to} per block in {@code from}; NaN where the two are not linked. */
    public static double scale(final @NotNull String from, final @NotNull String to) {
        // Example: an overworld x of 800 becomes 100 in the nether (800 × 0.125), and a nether x
        // of 100 becomes 800 in the overworld.
        if (from.equals(to)) return 1.0;
        if (from.equals(OVERWORLD) && to.equals(NETHER)) return 0.125;
        if (from.equals(NETHER) && to.equals(OVERWORLD)) return 8.0;
        return Double.NaN;
    }

    public @Nullable Target target() {
        return target;
    }

    public void start(final @NotNull Target target) {
        this.target = target;
        if (map != null) map.navigate(target.shared());
    }

    public void stop() {
        target = null;
        if (map != null) map.navigate(null);
    }

    /** Drop the local target and the map without clearing the shared target. */
    public void forget() {
        target = null;
        map = null;
    }

    /** Adopt a changed shared target, follow a tracked player and announce arrival. */
    public void tick(final @Nullable WebMap map, final @Nullable LocalPlayer self, final @NotNull String world) {
        if (map != this.map) {
            // Another map: its version counter is not comparable to the last one.
            this.map = map;
            seen = 0;
        }
        // Any change of the version counts, not only an increase; a cleared shared target clears
        // the local one.
        if (map != null && map.navigationVersion() != seen) {
            seen = map.navigationVersion();
            final NavigationTarget shared = map.navigation();
            target = shared == null ? null : Target.of(shared);
        }

        final @Nullable Target target = this.target;
        if (target == null) return;

        if (target.player() != null && map != null) {
            final @Nullable Player player = map.player(target.player());
            // A tracked player the map does not know keeps the last known position.
            if (player != null) this.target = target.at(player.world(), player.x(), player.y(), player.z());
        }

        final Target now = this.target;
        // Arrival is checked only while standing in the target's world. The target is read after a
        // tracked player's move so the distance uses the newest position.
        if (self != null && now.world().equals(world)
                && Math.hypot(now.x() - self.getX(), now.z() - self.getZ()) < ARRIVAL) {
            // Clearing also clears the shared target; the label comes from the local copy taken
            // before clearing.
            stop();
            Toasts.show(Component.translatable("taerra.navigation.arrived"), Component.literal(now.label()));
        }
    }

    /**
     * A way-finding destination, optionally following a player.
     */
    public record Target(
            String label,
            String world,
            double x,
            double y,
            double z,
            int color,
            @Nullable String player
    ) {
        static @NotNull Target of(final @NotNull NavigationTarget target) {
            return new Target(target.label(), target.world(), target.x(),
                    target.y() == null ? Double.NaN : target.y(), target.z(), Colors.argb(target.color()), target.player());
        }

        /**
         * The destination in another map, or {@code null} where the two worlds are not linked.
         * The {@code y} is NaN where there is none.
         */
        public double @Nullable [] in(final @NotNull String world) {
            final double scale = Navigation.scale(this.world, world);
            // Height is kept only within the same world. Across worlds it is NaN because the scale
            // applies to x and z alone.
            return Double.isNaN(scale) ? null : new double[] {x * scale, scale == 1 ? y : Double.NaN, z * scale};
        }

        @NotNull NavigationTarget shared() {
            // The alpha that Colors.argb adds on adoption is masked off, so only the 24-bit RGB is
            // shared.
            return new NavigationTarget(label, world, x, Double.isNaN(y) ? null : y, z, Colors.hex(color & 0xFFFFFF), player);
        }

        @NotNull Target at(final String world, final double x, final double y, final double z) {
            return new Target(label, world, x, y, z, color, player);
        }
    }
}
