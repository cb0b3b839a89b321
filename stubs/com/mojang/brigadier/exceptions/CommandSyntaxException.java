// Stand-in for brigadier's CommandSyntaxException, written from sbw_helldiver's calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override public String getMessage() {
        // Shows all prior input; brigadier shows at most ten characters, after "...".
        return input == null || cursor < 0 ? super.getMessage() : super.getMessage() + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
