// Stand-in for Minecraft's GameType, written from sbw_helldiver's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
