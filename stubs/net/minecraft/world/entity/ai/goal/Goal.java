// Stand-in for Minecraft's Goal, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /**
     * False here; Minecraft's Goal leaves canUse abstract, so each goal must define it.
     */
    public boolean canUse() { return false; }
    public boolean m_8036_() { return canUse(); }
    public boolean canContinueToUse() { return m_8036_(); }
    public boolean m_8045_() { return canContinueToUse(); }
    public boolean isInterruptable() { return true; }
    public boolean m_6767_() { return isInterruptable(); }
    public void start() {}
    public void m_8056_() { start(); }
    public void stop() {}
    public void m_8041_() { stop(); }
    public boolean requiresUpdateEveryTick() { return false; }
    public boolean m_183429_() { return requiresUpdateEveryTick(); }
    public void tick() {}
    public void m_8037_() { tick(); }
    public void setFlags(EnumSet<Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
    public void m_7021_(EnumSet<Flag> flags) { setFlags(flags); }
    public EnumSet<Flag> getFlags() { return flags; }
}
