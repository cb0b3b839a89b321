// Stand-in for Minecraft's WorldBorder, written from sbw_helldiver's calls: a square around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Fixed centre and size here; Minecraft's border can change.
     */
    private final double centerX = 0, centerZ = 0, size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() + 1 > centerX - half && pos.getX() < centerX + half && pos.getZ() + 1 > centerZ - half && pos.getZ() < centerZ + half;
    }
    public boolean m_61937_(BlockPos pos) { return isWithinBounds(pos); }
}
