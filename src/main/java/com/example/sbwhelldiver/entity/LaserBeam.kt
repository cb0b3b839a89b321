/*
 * Casts the laser sentry's beam from the origin toward the first block collider within beam range.
 * It then picks the living entity or anti-personnel mine whose slightly enlarged box the beam
 * reaches first, and returns it in a Trace. trace only reads the world. fire applies a Trace: it
 * detonates a mine, sets a living target alight on every call, and hurts it only on ticks the
 * caller marks as damage pulses.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

internal object LaserBeam {
    data class Trace(
        val end: Vec3,
        val target: LivingEntity?,
        val mine: AntiPersonnelMineEntity? = null
    )

    fun trace(sentry: SentryHellpodEntity, origin: Vec3, direction: Vec3): Trace {
        val end = origin.add(direction.normalize().scale(LaserClock.BEAM_RANGE))
        val wall = sentry.level()
            .clip(ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry))
            .location
        var nearest = wall
        var target: LivingEntity? = null
        /**
         * The search box spans only the unobstructed part of the beam, padded by 0.08 so entities
         * grazing the segment are still listed.
         */
        val cast = AABB(origin, wall).inflate(0.08)
        for (candidate in sentry.level().getEntitiesOfClass(
            LivingEntity::class.java,
            cast
        ) { it.isAlive && !it.isSpectator }) {
            val hit = candidate.boundingBox.inflate(0.05).let {
                // A box that already contains the origin counts as hit at distance zero; otherwise
                // clip gives the entry point or nothing, and misses are skipped.
                if (it.contains(origin)) origin else it.clip(origin, wall).orElse(null)
            } ?: continue
            // Because the test is <=, a later candidate wins a tie, and an entity reached exactly
            // at the wall still counts as hit.
            if (origin.distanceToSqr(hit) <= origin.distanceToSqr(nearest)) {
                nearest = hit
                target = candidate
            }
        }
        // A mine in front of every living target blocks the beam and becomes the hit instead.
        var mine: AntiPersonnelMineEntity? = null
        for (candidate in sentry.level().getEntitiesOfClass(
            AntiPersonnelMineEntity::class.java,
            cast
        ) { !it.isRemoved }) {
            val hit = candidate.boundingBox.inflate(0.05).let {
                if (it.contains(origin)) origin else it.clip(origin, wall).orElse(null)
            } ?: continue
            // Mines are measured against whatever nearest point the living pass left, so a mine
            // tied with a living target wins because of <=.
            if (origin.distanceToSqr(hit) <= origin.distanceToSqr(nearest)) {
                nearest = hit
                mine = candidate
                target = null
            }
        }
        return Trace(nearest, target, mine)
    }

    fun fire(sentry: SentryHellpodEntity, hit: Trace, damagePulse: Boolean) {
        hit.mine?.detonate()
        hit.target?.let {
            if (damagePulse) {
                it.hurt(
                    FlameDamage.source(it, "laser_beam", sentry),
                    LaserClock.DIRECT_DAMAGE
                )
            }
            FlameDamage.ignite(it, sentry)
        }
    }
}
