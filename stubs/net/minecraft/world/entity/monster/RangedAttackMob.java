// Stand-in for Minecraft's RangedAttackMob, written from sbw_helldiver's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float velocity);
    default void m_6504_(LivingEntity target, float velocity) { performRangedAttack(target, velocity); }
}
