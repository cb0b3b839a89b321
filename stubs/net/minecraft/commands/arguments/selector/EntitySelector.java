// Stand-in for Minecraft's EntitySelector, written from sbw_helldiver's calls: @s, @p, @a, @r or a player name.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final char kind;
    private final String playerName;

    /** kind is the selector letter, or 0 for a player name. */
    public EntitySelector(char kind, String playerName) { this.kind = kind; this.playerName = playerName; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (kind == 's') return source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        switch (kind) {
            case 'a': return all;
            case 'p': return all.stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case 'r': return all.isEmpty() ? List.of() : List.of(all.get(source.getLevel().random.nextInt(all.size())));
            // Names must match case exactly here; the game's lookup by player name ignores case.
            default: return all.stream().filter(p -> p.getScoreboardName().equals(playerName)).limit(1).toList();
        }
    }
}
