package net.evravia.taerra.mod.web.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A named group of markers (e.g. worldguard, waypoints).
 */
public record Layer(String id, String label, boolean shown, @SerializedName("private") boolean restricted,
        boolean personal, List<Marker> markers) {

    /**
     * The id of a player's own waypoint layer.
     */
    public static final String PERSONAL = "personal";

    /**
     * The live player layer, which ships without markers.
     */
    public static final Layer PLAYERS = new Layer("players", "Players", true, false, false, List.of());

    /**
     * @return the layer's display name, translated when a translation exists
     */
    public @NotNull Component displayName() {
        // Looks up "taerra.layer.<id>". When no translation exists, the host's label is shown.
        return Component.translatableWithFallback("taerra.layer." + this.id, this.label);
    }

    /**
     * @return whether the layer holds waypoints
     */
    public boolean waypoints() {
        // Matches "waypoints" itself and dotted children such as "waypoints.x", but not
        // "waypointsx". The personal layer always counts, whatever its id.
        return this.personal || this.id.equals("waypoints") || this.id.startsWith("waypoints.");
    }

    /**
     * @return whether the layer is private
     */
    @SerializedName("private")
    public boolean restricted() {
        // The annotation keeps the JSON name "private", which is a Java keyword and so cannot name
        // the component.
        return this.restricted;
    }
}
