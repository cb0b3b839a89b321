// Stand-in for Minecraft's GameEvent, written from sbw_helldiver's calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent PROJECTILE_SHOOT = new GameEvent("projectile_shoot");
    public static final GameEvent f_157778_ = PROJECTILE_SHOOT;
    private final String name;

    public GameEvent(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return "Game Event{ " + name + "}"; }
}
