/*
 * A record that returns the marker registry given at construction as the plugin's public API.
 */
package net.evravia.taerra.bootstrap;

import net.evravia.taerra.api.TaerraApi;
import net.evravia.taerra.api.marker.MarkerRegistry;

record TaerraApiImpl(MarkerRegistry markers) implements TaerraApi {

    @Override
    public MarkerRegistry markers() {
        return this.markers;
    }
}
