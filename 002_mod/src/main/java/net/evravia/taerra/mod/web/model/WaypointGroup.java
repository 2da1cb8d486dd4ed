/*
 * A waypoint group's id, label and private flag, with the JSON key "private" mapped onto
 * restricted.
 */
package net.evravia.taerra.mod.web.model;

import com.google.gson.annotations.SerializedName;

public record WaypointGroup(String id, String label, @SerializedName("private") boolean restricted) {
    @SerializedName("private")
    public boolean restricted() {
        return this.restricted;
    }
}
