// Stand-in for brigadier's CommandDispatcher, written from sbw_helldiver's calls: parses the input
// down the node tree (a matching literal wins over arguments, nodes the source may not use are
// skipped) and runs the command of the last node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, reader, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader attempt = new StringReader(reader);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(attempt, args);
                if (attempt.canRead() && attempt.peek() != ' ') throw attempt.error("Expected whitespace to end one argument, but found trailing data");
                Command<S> result;
                if (!attempt.canRead()) {
                    if (child.getCommand() == null) throw attempt.error("Unknown or incomplete command");
                    result = child.getCommand();
                } else {
                    attempt.skip();
                    result = parse(child, attempt, source, args);
                }
                arguments.putAll(args);
                return result;
            } catch (CommandSyntaxException e) {
                // When several children fail, brigadier reports a generic unknown command or
                // argument error; this stub reports the first child's error instead.
                if (error == null) error = e;
            }
        }
        throw error != null ? error : reader.error("Unknown or incomplete command");
    }
}
