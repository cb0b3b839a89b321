// Stand-in for Minecraft's ClipContext, written from sbw_helldiver's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block getBlock() { return block; }
    public Fluid getFluid() { return fluid; }
    public Entity getEntity() { return entity; }

    /** Whether the ray stops at this block (blocks count as full cubes). */
    public boolean stopsAt(BlockState state) {
        // Any fluid stops the ray unless NONE; in Minecraft SOURCE_ONLY takes only source fluid,
        // WATER only water.
        if (!state.getFluidState().isEmpty() && fluid != Fluid.NONE) return true;
        return block == Block.COLLIDER ? state.hasCollision() : !state.isAir() && state.getFluidState().isEmpty();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
