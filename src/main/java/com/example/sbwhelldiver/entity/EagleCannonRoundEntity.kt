/*
 * A heavy cannon round built on the sentry shell, with its damage, blast size and zero gravity
 * fixed at construction. On a hit it uses the parent's handling only while explosion damage is
 * positive. Otherwise an entity hit simply discards the round, and a block hit sends a small smoke
 * puff on the server before discarding.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import com.atsuishio.superbwarfare.tools.ParticleTool
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult

/**
 * The Eagle's Heavy Cannon round.
 */
class EagleCannonRoundEntity(
    type: EntityType<out SmallCannonShellEntity>,
    level: Level
) : SentryCannonShellEntity(type, level) {
    init {
        setDamage(55.0f)
        setExplosionDamage(55.0f)
        setExplosionRadius(5.0f)
        // Zero gravity keeps the round on a straight line.
        setCustomGravity(0.0f)
    }

    /**
     * Inner blast radius 2.5 is half the 5.0 explosion radius set above.
     */
    protected override val innerBlastRadius: Double get() = 2.5

    protected override val explosionParticleType: ParticleTool.ParticleType
        get() = ParticleTool.ParticleType.SMALL

    override fun afterHitEntity(r: EntityHitResult) {
        // Explosion damage is checked at the moment of impact, not at spawn.
        if (explosionDamage > 0f) super.afterHitEntity(r) else discard()
    }

    override fun afterHitBlock(r: BlockHitResult) {
        if (explosionDamage > 0f) {
            super.afterHitBlock(r)
        } else {
            val level = level()
            // Particles are sent only from the server level; on the client the round is just
            // discarded.
            if (level is ServerLevel) {
                level.sendParticles(ParticleTypes.SMOKE, r.location.x, r.location.y, r.location.z, 2, 0.1, 0.1, 0.1, 0.01)
            }
            discard()
        }
    }
}
