// Stand-in for Minecraft's FluidState, written from sbw_helldiver's calls: empty or a source of one fluid.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty");
    public static final FluidState WATER = new FluidState("water");
    private final String fluid;

    private FluidState(String fluid) { this.fluid = fluid; }
    public boolean isEmpty() { return this == EMPTY; }
    public boolean m_76178_() { return isEmpty(); }
    @Override public String toString() { return fluid; }
}
