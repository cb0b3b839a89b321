// Stand-in for Minecraft's LevelRenderer, written from sbw_helldiver's calls. There is no section geometry to
// build, so a section counts as compiled as soon as its chunk is present in the client level.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    public boolean isChunkCompiled(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().f_91073_;
        return level != null && level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
