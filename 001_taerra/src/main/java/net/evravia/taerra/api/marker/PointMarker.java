package net.evravia.taerra.api.marker;

import java.util.Map;

import org.bukkit.Color;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single-position marker.
 *
 * <p>The position contains the world-space X, Y, and Z coordinates.</p>
 */
@ApiStatus.NonExtendable
public sealed interface PointMarker extends Marker permits PointMarkerImpl {
  /**
   * Returns the Minecraft coordinates of this point.
   *
   * @return a defensive copy of the position.
   */
  @NotNull Vector position();

  /**
   * These overrides narrow the return type to PointMarker, so chained calls keep position()
   * reachable without a cast.
   */
  @Override
  @NotNull PointMarker withColor(@NotNull Color color);

  @Override
  @NotNull PointMarker withDetails(@NotNull Map<String, String> details);

  @Override
  @NotNull PointMarker withDescription(@Nullable String description);
}
