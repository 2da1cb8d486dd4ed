// Stand-in for Brigadier's CommandSyntaxException: a readable message, optionally pointing into the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** An error at {@code cursor} within {@code input}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** The command line the error points into, or null. */
    public String getInput() {
        return input;
    }

    /** The position of the error in {@link #getInput()}, or -1. */
    public int getCursor() {
        return cursor;
    }

    /** The message, followed by up to ten characters before the error and a marker, e.g. {@code ...at position 7: taerra con<--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        String before = at > CONTEXT_AMOUNT ? "..." + input.substring(at - CONTEXT_AMOUNT, at) : input.substring(0, at);
        return rawMessage + " at position " + cursor + ": " + before + "<--[HERE]";
    }
}
