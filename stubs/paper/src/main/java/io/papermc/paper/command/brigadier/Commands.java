// Stand-in for Paper's Commands: Brigadier builder helpers and the command registrar.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Registers a built top-level command under its literal and the given aliases. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, Collection<String> aliases);
}
