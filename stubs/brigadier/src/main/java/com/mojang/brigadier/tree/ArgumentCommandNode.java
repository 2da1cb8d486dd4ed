// Stand-in for Brigadier's ArgumentCommandNode: a named node whose value its argument type parses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        // Redirect is always null and no suggestion provider is kept, unlike Brigadier.
        super(command, requirement, null);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }
}
