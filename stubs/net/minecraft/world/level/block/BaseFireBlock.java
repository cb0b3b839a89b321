// Stand-in for Minecraft's BaseFireBlock, written from sbw_helldiver's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) { super(properties); }
    /** Whether fire may spread into a block of this state. */
    protected abstract boolean m_7599_(BlockState state);
}
