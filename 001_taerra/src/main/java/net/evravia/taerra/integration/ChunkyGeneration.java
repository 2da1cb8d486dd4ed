package net.evravia.taerra.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.permission.TaerraPermission;
import net.kyori.adventure.text.Component;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.popcraft.chunky.api.ChunkyAPI;

/**
 * Matches the worlds Chunky is currently generating and counts, per world, how
 * often such a world was matched.
 * <p>
 * Once generation of a counted world has finished, a render suggestion is sent
 * to everyone allowed to render and to the console.
 */
public final class ChunkyGeneration implements Predicate<World> {

    /** How often finished generations are looked for. */
    private static final long CHECK_INTERVAL_TICKS = 20L;

    private final @NotNull Plugin plugin;

    private final @NotNull ChunkyAPI chunky;

    /** How often each world was matched while it was still being generated. */
    private final @NotNull Map<World, Integer> skipped = new HashMap<>();

    private ChunkyGeneration(final @NotNull Plugin plugin, final @NotNull ChunkyAPI chunky) {
        this.plugin = plugin;
        this.chunky = chunky;
    }

    /**
     * @return the predicate, or {@code null} if no Chunky API is registered
     */
    public static @Nullable Predicate<World> start(final @NotNull Plugin plugin) {
        final @Nullable ChunkyAPI chunky = plugin.getServer().getServicesManager().load(ChunkyAPI.class);
        if (chunky == null) {
            return null;
        }
        final @NotNull ChunkyGeneration generation = new ChunkyGeneration(plugin, chunky);
        // The first check runs one interval after start, then once per interval, on the main
        // server thread.
        plugin.getServer().getScheduler().runTaskTimer(plugin, generation::check, CHECK_INTERVAL_TICKS,
                CHECK_INTERVAL_TICKS);
        return generation;
    }

    @Override
    public boolean test(final @NotNull World world) {
        // A world that is not being generated is never counted, so only worlds matched during a
        // generation get a suggestion.
        if (!this.chunky.isRunning(world.getName())) {
            return false;
        }
        // The first match stores 1 and each later match adds 1. A world matched three times during
        // one generation reports 3.
        this.skipped.merge(world, 1, Integer::sum);
        return true;
    }

    private void check() {
        // A removed entry is reported exactly once. A world matched again in a later generation
        // starts counting from 1 again.
        this.skipped.entrySet().removeIf(entry -> {
            if (this.chunky.isRunning(entry.getKey().getName())) {
                return false;
            }
            final @NotNull Component message = Messages.renderSuggestion(WorldKeys.id(entry.getKey()),
                    entry.getValue());
            for (final @NotNull Player player : this.plugin.getServer().getOnlinePlayers()) {
                if (TaerraPermission.COMMAND_RENDER.check(player)) {
                    player.sendMessage(message);
                }
            }
            // The console always receives the message, whether or not any online player holds the
            // render permission.
            this.plugin.getServer().getConsoleSender().sendMessage(message);
            return true;
        });
    }

}
