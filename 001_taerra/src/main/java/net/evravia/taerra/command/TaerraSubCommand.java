package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.util.ThrowingFunction;
import net.kyori.adventure.key.KeyPattern;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/// One sub-command below `/taerra`; [TaerraCommands] attaches each and builds the help from them.
public interface TaerraSubCommand {

    /// The literal below `/taerra`, also the key of its `command.<name>` help text.
    @KeyPattern.Value @NotNull String name();

    /// Required to run the sub-command and to see it in the help.
    @NotNull TaerraPermission permission();

    /// The sub-command's node, usually started with [#builder()].
    @NotNull LiteralArgumentBuilder<CommandSourceStack> command();

    /// Whether the sub-command is also registered as a top-level command of its own.
    default boolean register() {
        return false;
    }

    /// Further names of the top-level command, when [#register()] is true.
    default @NotNull List<String> aliases() {
        return List.of();
    }

    /// The literal [#name()], usable only with [#permission()].
    default @NotNull LiteralArgumentBuilder<CommandSourceStack> builder() {
        return Commands.literal(this.name()).requires(this.permission().commandRequirement());
    }

    default @NotNull CommandSender sender(final @NotNull CommandContext<? extends CommandSourceStack> context) {
        return context.getSource().getSender();
    }

    default void feedback(final @NotNull CommandContext<? extends CommandSourceStack> context, final @NotNull Component message) {
        this.sender(context).sendMessage(message);
    }

    /// Runs the action for a player sender; any other sender is told the sub-command is for players.
    default int playerScope(final @NotNull CommandContext<? extends CommandSourceStack> context,
                            final @NotNull ThrowingFunction<Player, Integer, CommandSyntaxException> action)
            throws CommandSyntaxException {
        if (!(this.sender(context) instanceof Player player)) {
            this.feedback(context, Messages.error("error.player_only"));
            return Command.SINGLE_SUCCESS;
        }
        return action.apply(player);
    }
}
