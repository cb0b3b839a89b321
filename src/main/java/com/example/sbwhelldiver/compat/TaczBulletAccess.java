package com.example.sbwhelldiver.compat;

import net.minecraft.world.phys.Vec3;

/**
 * Accessor implemented by TACZ bullets for shield interception.
 */
public interface TaczBulletAccess {
    /** Damage this bullet deals to a shield it hits at the given point. */
    float helldivers$shieldDamage(Vec3 hitPos);
}
