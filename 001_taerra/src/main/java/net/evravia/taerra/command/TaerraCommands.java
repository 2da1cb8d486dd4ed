/*
 * Assembles the `/taerra` Brigadier tree from the given sub-commands and hands it to the server
 * during the COMMANDS lifecycle event. Every sub-command becomes a child of `/taerra`. Those whose
 * register() returns true are also built as separate root nodes with their aliases. Nodes go into
 * an insertion-ordered map first and are registered only when the event handler runs. A bare
 * `/taerra` prints help filtered by the sender's permissions.
 */
package net.evravia.taerra.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evravia.taerra.chat.Formats;
import net.evravia.taerra.chat.Messages;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/// Builds `/taerra` out of its sub-commands and registers it with the server.
public final class TaerraCommands {

    private TaerraCommands() {
    }

    public static void register(final @NotNull Plugin plugin, final @NotNull List<? extends TaerraSubCommand> subCommands) {
        final @NotNull Map<LiteralCommandNode<CommandSourceStack>, List<String>> nodes = new LinkedHashMap<>();
        final @NotNull LiteralArgumentBuilder<CommandSourceStack> taerraCommand = Commands.literal("taerra");

        for (final @NotNull TaerraSubCommand subCommand : subCommands) {
            // command() is called separately for the child and for the root node below, so each
            // gets its own builder result.
            taerraCommand.then(subCommand.command());
            if (subCommand.register()) {
                nodes.put(subCommand.command().build(), subCommand.aliases());
            }
        }

        // A bare `/taerra` lists the sub-commands the sender may use.
        taerraCommand.executes(context -> {
            sendHelp(plugin, subCommands, context.getSource().getSender());
            return Command.SINGLE_SUCCESS;
        });

        // Built after executes is set, so the root node carries the help handler. It is inserted
        // last with no aliases, after every standalone sub-command node.
        nodes.put(taerraCommand.build(), List.of());

        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // Each collected node is registered with its alias list.
            nodes.forEach((commandNode, aliases) -> event.registrar().register(commandNode, aliases));
        });
    }

    private static void sendHelp(final @NotNull Plugin plugin,
                                 final @NotNull List<? extends TaerraSubCommand> subCommands,
                                 final @NotNull CommandSender sender) {
        final @NotNull List<Component> lines = new ArrayList<>();
        // The header shows the plugin version as formatted by Formats.build.
        lines.add(Messages.header(Messages.value(Formats.build(plugin.getPluginMeta().getVersion()))));
        for (final @NotNull TaerraSubCommand subCommand : subCommands) {
            // Sub-commands the sender may not use are skipped. If none pass, only the header is
            // sent.
            if (!subCommand.permission().check(sender)) {
                continue;
            }
            // The description uses the key "command." plus the sub-command name; it is shown muted
            // and wrapped by Messages.suggest with "/taerra <name>".
            final @NotNull Component description = Messages.tr("command." + subCommand.name());
            lines.add(Messages.indent(
                            Messages.suggest("/taerra " + subCommand.name(), description),
                            description.color(Messages.MUTED))
            );
        }
        sender.sendMessage(Messages.lines(lines));
    }
}
