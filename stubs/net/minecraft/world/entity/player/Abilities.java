// Stand-in for Minecraft's Abilities, written from sbw_helldiver's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
