// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs command lines through it.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs a command line (without the leading slash) for the source. Words are separated by single
     * spaces; a literal must match exactly, an argument must be read by its type, and only nodes
     * whose requirement the source passes take part. The command of the node the input ends on is
     * run and its result returned.
     *
     * @throws CommandSyntaxException if the input is unknown, malformed or ends on a node without a
     *                                command, or if the command itself throws it
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = walk(root, new StringReader(input), source, Map.of());
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    /** The node a full parse ended on, with the arguments read on the way. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /**
     * Parses the rest of the input below {@code node}. Each usable candidate child is tried in
     * turn; the first that consumes the whole input and ends on a command wins. If none does, the
     * error that got furthest into the input is thrown.
     */
    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : candidates(parent, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    reader.setCursor(start + literal.getLiteral().length());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    parsed.put(argument.getName(), parseArgument(argument, reader, start));
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
                if (reader.canRead(2)) {
                    reader.skip();
                    return walk(child, reader, source, parsed);
                }
                if (reader.canRead() || child.getCommand() == null) {
                    throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(),
                            reader.getString().length());
                }
                return new Match<>(child, parsed);
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw new CommandSyntaxException(start == 0 ? "Unknown command" : "Incorrect argument for command",
                reader.getString(), start);
    }

    /** The literal child named by the next word if there is one, otherwise every argument child. */
    private List<CommandNode<S>> candidates(CommandNode<S> parent, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        if (parent.getChild(word) instanceof LiteralCommandNode<S> literal) {
            return List.of(literal);
        }
        return parent.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode<S, ?>).toList();
    }

    /** Parses one argument, giving an error its position in the input when the type did not. */
    private static Object parseArgument(ArgumentCommandNode<?, ?> argument, StringReader reader, int start)
            throws CommandSyntaxException {
        try {
            return argument.getType().parse(reader);
        } catch (CommandSyntaxException e) {
            if (e.getInput() != null) {
                throw e;
            }
            throw new CommandSyntaxException(e.getRawMessage(), reader.getString(), start);
        }
    }
}
