package net.evravia.taerra.example;

import net.evravia.taerra.api.TaerraApi;
import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerLayer;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

/**
 * Puts a layer with two markers on TAERRA's map: a point at the first world's spawn and an area around it. The
 * layer keeps them until this plugin is disabled.
 */
public final class MarkerExample extends JavaPlugin {

    @Override
    public void onEnable() {
        // TAERRA, loaded before this plugin, has registered its API in its own onEnable.
        final MarkerLayer layer = TaerraApi.get().markers().layer(this, this.getName() + ":places", "Example places");
        final World world = this.getServer().getWorlds().getFirst();
        layer.set(Marker.point("spawn", world.getSpawnLocation(), "Spawn"));
        layer.set(Marker.cuboid("plaza", world.getKey(), new BoundingBox(-16, 60, -16, 16, 90, 16), "Plaza"));
    }
}
