// Stand-in for Minecraft's LevelReader, written from sbw_helldiver's calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
