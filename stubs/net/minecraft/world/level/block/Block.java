// Stand-in for Minecraft's Block, written from sbw_helldiver's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        // Minecraft gathers properties through createBlockStateDefinition, but this stub passes
        // none, so every block here has exactly one state.
        stateDefinition = new StateDefinition<>(this, List.of(), BlockState::new);
        defaultState = stateDefinition.any();
    }

    public final BlockState defaultBlockState() { return defaultState; }
    public final BlockState m_49966_() { return defaultBlockState(); }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public StateDefinition<Block, BlockState> m_49965_() { return getStateDefinition(); }
    /** Client-side display tick. */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}
}
