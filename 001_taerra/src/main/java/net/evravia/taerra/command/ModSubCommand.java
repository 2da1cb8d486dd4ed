/*
 * Lists the online players that ModHandshake reports as using the client mod, sorted by name
 * ignoring case. Each line pairs the name with the version recorded by the handshake instance, or
 * a muted "unknown" label when none is recorded. A header and a count line come first, and all
 * lines are sent together as one message. When no online player matches, a single informational
 * message is sent instead.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.evravia.taerra.chat.Formats;
import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.web.auth.ModHandshake;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// /mod: lists the online players running the client mod, with their mod version.
public final class ModSubCommand implements TaerraSubCommand {

    private final @NotNull ModHandshake handshake;

    public ModSubCommand(final @NotNull ModHandshake handshake) {
        this.handshake = handshake;
    }

    @Override
    public @KeyPattern.Value @NotNull String name() {
        return "mod";
    }

    @Override
    public @NotNull TaerraPermission permission() {
        return TaerraPermission.COMMAND_MOD;
    }

    @Override
    public @NotNull LiteralArgumentBuilder<CommandSourceStack> command() {
        return builder().executes(this::list);
    }

    private int list(final @NotNull CommandContext<CommandSourceStack> context) {
        // The online collection is read once, so the count line's total refers to the same
        // collection that was filtered.
        final Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        final List<? extends Player> players = online.stream()
                .filter(ModHandshake::uses)
                .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        if (players.isEmpty()) {
            feedback(context, Messages.info("mod.none"));
            return Command.SINGLE_SUCCESS;
        }
        final List<Component> lines = new ArrayList<>();
        lines.add(Messages.header(Messages.tr("mod.title")));
        // With 3 mod users among 10 online players, the count line receives 3 and 10.
        lines.add(Messages.indent(Messages.tr("mod.count",
                Messages.value(players.size()), Messages.value(online.size()))));
        for (final Player player : players) {
            final @Nullable String version = this.handshake.version(player);
            // A null version falls back to the translated unknown label in the muted colour, and
            // any other version is passed through Formats.build first.
            lines.add(Messages.indent(Messages.value(player.getName()), version == null
                    ? Messages.tr("mod.unknown").color(Messages.MUTED)
                    : Component.text(Formats.build(version), Messages.MUTED)));
        }
        feedback(context, Messages.lines(lines));
        return Command.SINGLE_SUCCESS;
    }

}
