// Stand-in for Minecraft's BlockState, written from sbw_helldiver's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
    @Override protected BlockState asState() { return this; }
    @Override public String toString() { return "BlockState{" + owner + getProperties() + "}"; }
}
