// Stand-in for Minecraft's Scoreboard, written from sbw_helldiver's calls: teams by name and each player's team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        teamsByPlayer.values().removeIf(t -> t == team);
    }

    /**
     * Always returns true, and the team keeps no player list, while Minecraft's also records the
     * player in the team.
     */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        teamsByPlayer.put(player, team);
        return true;
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
}
