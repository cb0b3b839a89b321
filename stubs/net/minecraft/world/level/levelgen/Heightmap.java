// Stand-in for Minecraft's Heightmap, written from sbw_helldiver's calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(BlockState::hasCollision),
        MOTION_BLOCKING(s -> s.hasCollision() || !s.getFluidState().isEmpty()),
        /**
         * Leaves are not excluded here, unlike Minecraft.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> s.hasCollision() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;
        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }
        /** Whether a block in this state counts for the heightmap. */
        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
