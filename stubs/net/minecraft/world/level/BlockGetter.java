// Stand-in for Minecraft's BlockGetter, written from sbw_helldiver's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    default BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    default FluidState m_6425_(BlockPos pos) { return getFluidState(pos); }
}
