// Stand-in for Minecraft's ProtectionEnchantment, written from sbw_helldiver's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.LivingEntity;

public class ProtectionEnchantment {
    /**
     * Explosion knockback after blast protection: each level takes 15% off. Nothing carries
     * enchantments here, so the level is 0 and the knockback is unchanged.
     */
    public static double getExplosionKnockbackAfterDampener(LivingEntity entity, double knockback) {
        int level = 0;
        return level > 0 ? knockback - Math.floor(knockback * level * 0.15) : knockback;
    }
    public static double m_45135_(LivingEntity entity, double knockback) { return getExplosionKnockbackAfterDampener(entity, knockback); }
}
