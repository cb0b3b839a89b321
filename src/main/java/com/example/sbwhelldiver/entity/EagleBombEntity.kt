package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

/**
 * A bomb dropped by the Eagle airstrike. It deals full blast damage within 5 blocks, falling off
 * to nothing at 10.
 */
class EagleBombEntity(
    type: EntityType<out SmallCannonShellEntity>,
    level: Level
) : SentryCannonShellEntity(type, level) {
    init {
        // The bomb's values are fixed here rather than taken from a turret config.
        setDamage(240.0f)
        setExplosionDamage(128.0f)
        setExplosionRadius(10.0f)
        // EagleFlight.bombVelocity aims the drop for this constant per-tick gravity.
        setCustomGravity(EagleFlight.BOMB_GRAVITY.toFloat())
    }

    /**
     * Full damage out to 5 blocks, against the 10 block blast radius set above.
     */
    override val innerBlastRadius: Double
        get() = 5.0
}
