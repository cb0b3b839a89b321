// Stand-in for Minecraft's FireBlock, written from sbw_helldiver's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) { super(properties); }

    @Override protected boolean m_7599_(BlockState state) { return !state.isAir() && state.getFluidState().isEmpty(); }

    /** Fire stays only on a sturdy top face. */
    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Minecraft also keeps fire that borders a flammable block, but this stub checks only the
        // floor.
        return level.m_8055_(pos.below()).m_60783_(level, pos.below(), Direction.UP);
    }

    @Override public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return m_7898_(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
