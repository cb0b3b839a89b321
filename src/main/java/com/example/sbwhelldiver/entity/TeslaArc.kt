/*
 * Chain-lightning logic for the tesla sentry. chain starts at one target and keeps jumping to the
 * nearest eligible, not-yet-hit living entity within jump range that has a clear line from the
 * previous victim. It stops at the configured victim cap or when no candidate is left. discharge
 * then applies the configured damage and a short stun on the server. All limits come from
 * TeslaClock's companion, which reads the tesla tower config.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.init.ModEffects
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object TeslaArc {
    fun eligible(target: LivingEntity): Boolean =
        target.isAlive && !target.isRemoved && !target.isSpectator
            && (target !is Player || !target.isCreative)

    /**
     * True only when a block-collision ray between the two points, ignoring fluids, hits no block.
     */
    fun clear(sentry: SentryHellpodEntity, from: Vec3, to: Vec3): Boolean =
        sentry.level().clip(ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry)).type == HitResult.Type.MISS

    fun chain(sentry: SentryHellpodEntity, first: LivingEntity): List<LivingEntity> {
        // An ineligible first target yields an empty chain, not a one-element chain.
        if (!eligible(first)) return emptyList()
        val victims = mutableListOf(first)
        while (victims.size < TeslaClock.MAX_VICTIMS) {
            val last = victims.last()
            val lastCenter = last.boundingBox.center
            // The query box is a cube with half-width JUMP_RANGE, so the squared-distance check in
            // the predicate trims its corners to a sphere measured between box centres.
            val next = sentry.level().getEntitiesOfClass(
                LivingEntity::class.java,
                AABB(lastCenter, lastCenter).inflate(TeslaClock.JUMP_RANGE),
            ) {
                eligible(it)
                    && victims.none { victim -> victim.uuid == it.uuid }
                    && lastCenter.distanceToSqr(it.boundingBox.center) <= TeslaClock.JUMP_RANGE * TeslaClock.JUMP_RANGE
                    && clear(sentry, lastCenter, it.boundingBox.center)
            }.minWithOrNull(compareBy<LivingEntity> { lastCenter.distanceToSqr(it.boundingBox.center) }.thenBy { it.id }) ?: break
            victims.add(next)
        }
        return victims
    }

    fun discharge(sentry: SentryHellpodEntity, victims: List<LivingEntity>) {
        if (sentry.level().isClientSide) return
        // UUID duplicates are dropped and the cap is applied again, because the list need not come
        // from chain. Each victim is checked again, since it may have died or left since the chain
        // was built.
        victims.distinctBy { it.uuid }.take(TeslaClock.MAX_VICTIMS).forEach { victim ->
            if (!eligible(victim)) return@forEach
            victim.hurt(FlameDamage.source(victim, "tesla_arc", sentry), TeslaClock.DAMAGE)
            // Only survivors get the level-0 visible stun and have their velocity zeroed.
            if (victim.isAlive) {
                victim.addEffect(MobEffectInstance(ModEffects.STUN.get(), TeslaClock.STUN_TICKS, 0, false, true, true))
                victim.setDeltaMovement(Vec3.ZERO)
            }
        }
    }
}
