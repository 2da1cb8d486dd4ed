package net.evravia.taerra.api;

import net.evravia.taerra.api.marker.MarkerRegistry;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Entry point to the TAERRA runtime API.
 *
 * <pre>{@code
 * var api = TaerraApi.get();
 * MarkerLayer layer = api.markers().layer(plugin, plugin.getName() + ":state", "State Borders");
 * layer.set(PointMarker.point("capital", capitalLocation, "Capital City"));
 * }</pre>
 */
@ApiStatus.NonExtendable
public interface TaerraApi {
  /**
   * Returns TAERRA's runtime API, or throws {@link IllegalStateException} if the plugin is not enabled.
   *
   * @return the runtime API.
   */
  static @NotNull TaerraApi get() {
    // The provider is looked up on every call, so the result reflects what Bukkit's services
    // manager holds at that moment.
    TaerraApi api = Bukkit.getServicesManager().load(TaerraApi.class);
    // A null result means no provider is registered for TaerraApi, which is reported as TAERRA not
    // being enabled.
    if (api == null) {
      throw new IllegalStateException("TAERRA is not enabled");
    }

    return api;
  }

  /**
   * Returns the registry used to manage map markers.
   *
   * @return the marker registry.
   */
  @NotNull MarkerRegistry markers();
}
