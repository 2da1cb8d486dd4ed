package net.evravia.taerra.web.player;

import java.util.UUID;

import net.evravia.taerra.web.auth.Viewer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Periodically broadcasts player positions to all web map clients and answers player lookups
 * from the last broadcast.
 */
public sealed interface PlayerPositionBroadcaster permits PlayerPositionBroadcasterImpl {

    /**
     * Starts the periodic position broadcast.
     */
    void start();

    /**
     * Stops the periodic position broadcast.
     */
    void stop();

    /**
     * The last-broadcast players as one JSON array, joined from the per-world JSON cached by the
     * broadcast rather than re-serialized. Worlds the viewer may not see are left out; a viewer that
     * may see hidden players also gets those (flagged {@code "hidden"}).
     */
    @NotNull String players(@NotNull Viewer viewer);

    /**
     * The last-broadcast player with that uuid, or {@code null} when none was broadcast under its
     * real uuid. Hidden players are only in the set used when {@code canSeeHidden} is set.
     */
    @Nullable Player shown(@NotNull UUID uuid, boolean canSeeHidden);
}
