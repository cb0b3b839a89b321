// Stand-in for Minecraft's BlockBehaviour, written from sbw_helldiver's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) { this.properties = properties; this.hasCollision = properties.hasCollision; }

    /** Scheduled tick. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    /** Called when this state has just been placed. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {}
    /** The state after the neighbour on {@code direction} changed. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public static class Properties {
        boolean hasCollision = true, isAir, replaceable, canOcclude = true;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        FluidState fluid = FluidState.EMPTY;

        public static Properties of() { return new Properties(); }
        public static Properties copy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.hasCollision = o.hasCollision; p.isAir = o.isAir; p.replaceable = o.replaceable; p.canOcclude = o.canOcclude;
            p.lightEmission = o.lightEmission; p.fluid = o.fluid;
            return p;
        }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid(FluidState fluid) { this.fluid = fluid; return noCollission().replaceable(); }
        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        private Properties props() { return ((BlockBehaviour) owner).properties; }
        public Block getBlock() { return owner; }
        public boolean isAir() { return props().isAir; }
        public boolean m_60795_() { return isAir(); }
        public boolean is(Block block) { return owner == block; }
        public boolean m_60713_(Block block) { return is(block); }
        public boolean hasCollision() { return props().hasCollision; }
        public boolean canBeReplaced() { return props().replaceable || isAir(); }
        public int getLightEmission() { return props().lightEmission.applyAsInt(asState()); }
        /**
         * Minecraft bases this on the block's occlusion shape being a full cube. Here, any block
         * that both collides and occludes counts as solid.
         */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return props().canOcclude && hasCollision(); }
        public FluidState getFluidState() { return props().fluid; }
        public FluidState m_60819_() { return getFluidState(); }
        /**
         * Every colliding block gets a full cube here, whereas Minecraft asks the block for its
         * own collision shape.
         */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return hasCollision() ? Shapes.block() : Shapes.empty(); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
        /** Blocks here are full cubes or nothing: a colliding block is sturdy on every face. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return hasCollision(); }
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return isFaceSturdy(level, pos, face); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.m_7898_(asState(), level, pos); }
        public boolean m_60710_(LevelReader level, BlockPos pos) { return canSurvive(level, pos); }
        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.m_6807_(asState(), level, pos, old, moving); }
        public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.m_7417_(asState(), direction, neighbor, level, pos, neighborPos);
        }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.m_7892_(asState(), level, pos, entity); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213897_(asState(), level, pos, random); }
        protected abstract BlockState asState();
    }
}
