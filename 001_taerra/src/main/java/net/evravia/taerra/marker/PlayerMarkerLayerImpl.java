/*
 * A player layer that stores no markers: it asks the owner's provider for a player's markers
 * whenever they are needed, and refresh only passes the player to onRefresh, which the registry
 * connects to its changed-players set.
 */
package net.evravia.taerra.marker;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.PlayerMarkerLayer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record PlayerMarkerLayerImpl(
        @NotNull Plugin owner,
        @NotNull String id,
        @NotNull String label,
        boolean shownByDefault,
        @NotNull Function<@NotNull UUID, ? extends @NotNull Collection<? extends @NotNull Marker>> provider,
        @NotNull Consumer<@NotNull UUID> onRefresh
) implements PlayerMarkerLayer {
    @Override
    public void refresh(@NotNull final UUID player) {
        this.onRefresh.accept(player);
    }

    @NotNull
    public List<@NotNull Marker> markers(@NotNull final UUID player) {
        // A null result becomes an empty list. A RuntimeException from the provider, or from
        // List.copyOf on a null element, is logged as a warning to the owner's logger, and an
        // empty list is returned instead.
        try {
            final @Nullable Collection<? extends Marker> markers = this.provider.apply(player);
            return markers == null ? List.of() : List.copyOf(markers);
        } catch (final RuntimeException error) {
            this.owner.getLogger().log(Level.WARNING, "The TAERRA player layer " + this.id + " failed for " + player, error);
            return List.of();
        }
    }
}
