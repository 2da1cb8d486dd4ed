// Stand-in for Bukkit's PlayerTeleportEvent: only its TeleportCause, which TAERRA passes to teleportAsync.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    private PlayerTeleportEvent() {
    }

    public enum TeleportCause {
        PLUGIN, UNKNOWN
    }
}
