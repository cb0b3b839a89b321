// Stand-in for Minecraft's LevelAccessor, written from sbw_helldiver's calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
