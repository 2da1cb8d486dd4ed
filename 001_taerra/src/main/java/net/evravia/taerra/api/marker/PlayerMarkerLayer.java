package net.evravia.taerra.api.marker;

import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * A marker layer whose markers are supplied per player.
 */
@ApiStatus.NonExtendable
public interface PlayerMarkerLayer {
  /**
   * Returns the plugin responsible for providing markers.
   *
   * @return the owning plugin.
   */
  @NotNull Plugin owner();

  /**
   * Returns the layer identifier.
   *
   * @return the stable layer ID.
   */
  @NotNull String id();

  /**
   * Returns the display label of this layer.
   *
   * @return the layer label.
   */
  @NotNull String label();

  /**
   * Returns whether this layer is shown by default.
   *
   * @return {@code true} when the layer is shown by default.
   */
  boolean shownByDefault();

  /**
   * Recalculates this layer's markers for the given player.
   *
   * @param playerId the player whose markers should be recalculated.
   */
  void refresh(@NotNull UUID playerId);
}
