package net.evravia.taerra.api.marker;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates or retrieves marker layers.
 */
@ApiStatus.NonExtendable
public interface MarkerRegistry {
  /**
   * Creates or returns a mutable marker layer.
   *
   * @param owner          the plugin that will publish markers.
   * @param id             the stable layer ID.
   * @param label          the layer label.
   * @param shownByDefault whether the layer is shown by default.
   * @return the layer.
   */
  @NotNull MarkerLayer layer(
      final @NotNull Plugin owner,
      final @NotNull String id,
      final @NotNull String label,
      final boolean shownByDefault
  );

  /**
   * Creates or returns a mutable marker layer that is shown by default.
   *
   * @param owner the plugin that will publish markers.
   * @param id    the stable layer ID.
   * @param label the layer label.
   * @return the layer.
   */
  default @NotNull MarkerLayer layer(final @NotNull Plugin owner, final @NotNull String id, final @NotNull String label) {
    // This only fixes shownByDefault to true. Whether an existing ID is returned or replaced is
    // decided by the four-argument implementation.
    return this.layer(owner, id, label, true);
  }

  /**
   * Creates a layer whose markers are supplied per player.
   *
   * @param owner            the plugin that will provide the markers.
   * @param id               the stable layer ID.
   * @param label            the layer label.
   * @param shownByDefault   whether the layer is shown by default.
   * @param markersForPlayer returns the markers for the given player.
   * @return the player layer.
   */
  @NotNull PlayerMarkerLayer playerLayer(
      final @NotNull Plugin owner,
      final @NotNull String id,
      final @NotNull String label,
      final boolean shownByDefault,
      final @NotNull Function<UUID, ? extends Collection<? extends Marker>> markersForPlayer
  );

  /**
   * Returns an existing layer.
   *
   * @param id the stable layer ID to look up; must not be {@code null}.
   * @return the existing layer, or {@code null}.
   */
  @Nullable MarkerLayer existingLayer(@NotNull String id);

  /**
   * Returns the currently registered layers.
   *
   * @return the current layers.
   */
  @NotNull Collection<MarkerLayer> layers();

  /**
   * Removes a layer.
   *
   * @param id the stable layer ID to look up; must not be {@code null}.
   */
  void removeLayer(@NotNull String id);
}
