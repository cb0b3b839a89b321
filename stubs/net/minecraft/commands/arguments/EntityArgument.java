// Stand-in for Minecraft's EntityArgument, written from sbw_helldiver's calls (the players() form).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    public static EntityArgument players() { return new EntityArgument(); }
    public static EntityArgument m_91470_() { return players(); }
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getPlayers(context, name);
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw reader.error("Expected selector type");
            char kind = reader.read();
            if (kind == 'e') throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
            if (kind != 's' && kind != 'p' && kind != 'a' && kind != 'r') throw reader.error("Unknown selector type '@" + kind + "'");
            // Selector options such as [limit=1] are rejected here, while Minecraft's selector
            // parser accepts them.
            if (reader.canRead() && reader.peek() == '[') throw reader.error("Selector options are not supported");
            return new EntitySelector(kind, null);
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        // Strings over 16 characters fail here, so a UUID is rejected, whereas Minecraft reads
        // such a string as a UUID.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector((char) 0, name);
    }
}
