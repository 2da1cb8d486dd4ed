// Stand-in for Paper's ArgumentResolver: a parsed argument resolved later against the command source.
package io.papermc.paper.command.brigadier.argument.resolvers;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.CommandSourceStack;

public interface ArgumentResolver<T> {
    T resolve(CommandSourceStack sourceStack) throws CommandSyntaxException;
}
