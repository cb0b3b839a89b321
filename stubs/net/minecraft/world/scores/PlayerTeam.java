// Stand-in for Minecraft's PlayerTeam, written from sbw_helldiver's calls.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() { return name; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    /**
     * Unlike Minecraft, the scoreboard is not told of the change.
     */
    public void setAllowFriendlyFire(boolean allow) { allowFriendlyFire = allow; }
}
