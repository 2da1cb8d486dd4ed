package net.evravia.taerra.listener;

import java.util.concurrent.TimeUnit;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.config.TaerraConfig;
import net.evravia.taerra.config.WebSettings;
import net.evravia.taerra.web.auth.ModHandshake;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Occasionally shows joining players that do not use the mod a hint with the public map URL. The
 * time of the last hint is kept in the player's persistent data.
 */
public final class JoinHint implements Listener {

    /** Delay after joining before the hint is shown. */
    private static final long DELAY_TICKS = 100L;

    private final @NotNull Plugin plugin;
    private final @NotNull TaerraConfig config;
    private final @NotNull WebSettings web;
    private final @NotNull NamespacedKey lastShown;

    public JoinHint(final @NotNull Plugin plugin, final @NotNull TaerraConfig config, final @NotNull WebSettings web) {
        this.plugin = plugin;
        this.config = config;
        this.web = web;
        lastShown = new NamespacedKey(plugin, "join_hint");
    }

    /** @return {@code true} once {@code intervalDays} have passed since {@code lastShown}. */
    static boolean due(final long lastShown, final long now, final int intervalDays) {
        // Zero or negative disables the hint. With the default of 0 as the last time shown, the
        // first check is always due. Seven days is 604,800,000 ms.
        return intervalDays > 0 && now - lastShown >= TimeUnit.DAYS.toMillis(intervalDays);
    }

    @EventHandler
    public void onJoin(final @NotNull PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // 100 ticks is about five seconds. Runs on the player's own scheduler, with no callback if
        // the player is gone first.
        player.getScheduler().runDelayed(plugin, task -> show(player), null, DELAY_TICKS);
    }

    private void show(final @NotNull Player player) {
        if (config.enabledWorlds().isEmpty() || ModHandshake.uses(player)) {
            return;
        }
        final long now = System.currentTimeMillis();
        final PersistentDataContainer data = player.getPersistentDataContainer();
        if (!due(data.getOrDefault(lastShown, PersistentDataType.LONG, 0L), now,
                plugin.getConfig().getInt("join-hint.interval-days", 7))) {
            return;
        }
        // Stored before sending, so one hint is shown per interval.
        data.set(lastShown, PersistentDataType.LONG, now);
        player.sendMessage(Messages.joinHint(web.publicUrl()));
    }
}
