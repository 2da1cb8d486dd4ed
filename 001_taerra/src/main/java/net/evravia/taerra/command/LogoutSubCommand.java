/*
 * Ends web sessions, either for the sending player's own UUID or, behind the logout-others
 * permission, for another account resolved by name through the session store's name-to-UUID map.
 * The player argument suggests known account names whose lowercase form starts with the typed
 * text. Both paths send a success message when endAll reports a positive count and an
 * informational one otherwise.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.web.auth.WebSessions;
import net.kyori.adventure.key.KeyPattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// /logout: ends all web sessions of the player. With the logout-others permission,
/// another player's sessions can be ended by name.
public final class LogoutSubCommand implements TaerraSubCommand {

    private final @NotNull WebSessions sessions;

    public LogoutSubCommand(final @NotNull WebSessions sessions) {
        this.sessions = sessions;
    }

    @Override
    public @KeyPattern.Value @NotNull String name() {
        return "logout";
    }

    @Override
    public @NotNull TaerraPermission permission() {
        // The base command shares the /login permission, and only the player argument needs the
        // logout-others permission.
        return TaerraPermission.COMMAND_LOGIN;
    }

    @Override
    public @NotNull LiteralArgumentBuilder<CommandSourceStack> command() {
        return builder().executes(this::logout)
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(TaerraPermission.COMMAND_LOGOUT_OTHERS.commandRequirement())
                        .suggests((context, suggestions) -> {
                            // Both sides are lowercased, so typing "al" suggests both "Alex" and
                            // "alice".
                            this.sessions.accountNames().keySet().stream()
                                    .filter(name -> name.toLowerCase(Locale.ROOT)
                                            .startsWith(suggestions.getRemainingLowerCase()))
                                    .forEach(suggestions::suggest);
                            return suggestions.buildFuture();
                        })
                        .executes(this::logoutOther));
    }

    /**
     * There is no player check here, so the console can end another account's sessions.
     */
    private int logoutOther(final @NotNull CommandContext<CommandSourceStack> context) {
        final String name = StringArgumentType.getString(context, "player");
        // Resolve the name case-insensitively through the known account names.
        final @Nullable UUID uuid = this.sessions.accountNames().entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue)
                .findFirst().orElse(null);
        // An unknown name skips endAll and counts as zero, so it gets the same "none" message as a
        // known account with no sessions.
        final int ended = uuid == null ? 0 : this.sessions.endAll(uuid);
        feedback(context, ended > 0
                ? Messages.success("logout.other", Messages.value(name))
                : Messages.info("logout.other_none", Messages.value(name)));
        return Command.SINGLE_SUCCESS;
    }

    private int logout(final @NotNull CommandContext<CommandSourceStack> context) {
        final CommandSender sender = sender(context);
        if (!(sender instanceof final Player player)) {
            feedback(context, Messages.error("error.player_only"));
            return Command.SINGLE_SUCCESS;
        }
        // The returned count is the number of sessions ended, and zero selects the "none" message.
        final int ended = this.sessions.endAll(player.getUniqueId());
        feedback(context, ended > 0
                ? Messages.success("logout.done")
                : Messages.info("logout.none"));
        return Command.SINGLE_SUCCESS;
    }

}
