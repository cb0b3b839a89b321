// Stand-in for Minecraft's BlockPos, written from sbw_helldiver's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final BlockPos f_121853_ = ZERO;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos m_274561_(double x, double y, double z) { return containing(x, y, z); }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }
    public static BlockPos m_274446_(Vec3 v) { return containing(v); }

    @Override public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return offset(dx, dy, dz); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    @Override public BlockPos above() { return above(1); }
    @Override public BlockPos m_7494_() { return above(); }
    @Override public BlockPos above(int n) { return offset(0, n, 0); }
    @Override public BlockPos m_6630_(int n) { return above(n); }
    @Override public BlockPos below() { return below(1); }
    @Override public BlockPos m_7495_() { return below(); }
    @Override public BlockPos below(int n) { return offset(0, -n, 0); }
}
