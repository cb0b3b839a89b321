package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile
import com.atsuishio.superbwarfare.init.ModDamageTypes
import com.atsuishio.superbwarfare.tools.CustomExplosion
import com.atsuishio.superbwarfare.tools.ParticleTool
import com.atsuishio.superbwarfare.tools.forceHurt
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.enchantment.ProtectionEnchantment
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

/**
 * Manual area damage for sentry projectiles: full damage inside the inner radius, then a
 * linear falloff down to zero at the projectile's explosion radius. The explosion effect
 * itself is dealt with zero damage, so it adds nothing on top.
 *
 * The inner radius is clamped to just below the explosion radius, so the falloff band
 * never disappears.
 */
object SentryExplosion {
    /**
     * @param distance this entity body's distance from the blast centre.
     * @param damage the projectile's configured [FastThrowableProjectile.explosionDamage].
     * @param inner radius of the fixed-damage centre.
     * @param outer the blast's `explosionRadius` -- zero damage beyond it.
     */
    fun damageAt(distance: Double, damage: Float, inner: Double, outer: Double): Float {
        // outer must be strictly greater than inner, or the falloff below would divide by zero;
        // explode clamps inner to keep this.
        require(inner >= 0.0 && outer > inner)
        if (distance > outer || damage <= 0.0f) return 0.0f
        // The small tolerance lets a body lying right on the inner edge still take full damage
        // despite rounding.
        if (distance <= inner + 1.0E-7) return damage
        // Beyond the inner radius the falloff starts from one point below full damage, e.g. damage
        // 20, inner 1, outer 4 at distance 2.5 gives 19 * 1.5 / 3 = 9.5; damage of 1 or less drops
        // to 0 outside the inner radius.
        return ((damage - 1.0f).coerceAtLeast(0.0f) *
            (outer - distance) / (outer - inner)).toFloat()
    }

    /** Distance from [origin] to the nearest point of [box] (0 if inside). */
    fun distanceToBody(origin: Vec3, box: AABB): Double {
        // Clamping each axis to the box gives the nearest point on the box, so a large target is
        // measured from its near side rather than its centre.
        val dx = origin.f_82479_ - origin.f_82479_.coerceIn(box.f_82288_, box.f_82291_)
        val dy = origin.f_82480_ - origin.f_82480_.coerceIn(box.f_82289_, box.f_82292_)
        val dz = origin.f_82481_ - origin.f_82481_.coerceIn(box.f_82290_, box.f_82293_)
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    fun explode(
        projectile: FastThrowableProjectile,
        origin: Vec3,
        inner: Double,
        destroyBlocks: Boolean,
        /** When false, skip CustomExplosion's effects and send a single explosion particle instead. */
        genericEffects: Boolean = true,
        /** Particle type for CustomExplosion's effects; unused when [genericEffects] is false. */
        particleType: ParticleTool.ParticleType? = null,
    ) {
        val level = projectile.m_9236_() as? ServerLevel ?: return
        // Set before any damage is dealt, so a second call for the same projectile does nothing.
        if (projectile.exploded) return
        projectile.exploded = true

        val blastRadius = projectile.explosionRadius.toDouble()
        // Invariant for a positive blastRadius: 0 <= inner < blastRadius.
        val safeInner = inner.coerceIn(0.0, (blastRadius - 1.0E-6).coerceAtLeast(0.0))
        val blastDamage = projectile.explosionDamage
        val damageSource = ModDamageTypes.causeProjectileExplosionDamage(
            level.m_9598_(), projectile, projectile.m_19749_()
        )

        // Both guards keep damageAt's outer > inner requirement satisfied and skip a scan that
        // could do no damage.
        if (blastRadius > 0.0 && blastDamage > 0.0f) {
            val scanBox = AABB(origin, origin).m_82400_(blastRadius)
            // The scan box is a cube, so corner entities beyond blastRadius come back too;
            // damageAt gives them 0 and they are skipped.
            val targets = level.m_6249_(projectile, scanBox) { !it.m_213877_() && !it.m_6128_() }

            for (entity in targets) {
                val damage = damageAt(distanceToBody(origin, entity.m_20191_()), blastDamage, safeInner, blastRadius)
                if (damage <= 0.0f) continue
                // land the hit regardless of the target's hurt cooldown, then restore the cooldown
                val cooldown = entity.f_19802_
                // The finally block restores the cooldown even if forceHurt throws, so no target
                // is left with its hurt cooldown cleared.
                val damaged = try {
                    entity.f_19802_ = 0
                    forceHurt(entity, damageSource, damage)
                } finally {
                    entity.f_19802_ = cooldown
                }
                if (damaged && entity is LivingEntity) {
                    // blast knockback, pushing away from the origin
                    val strength = ProtectionEnchantment.m_45135_(entity, damage * 0.015)
                    val push = origin.m_82505_(entity.m_20191_().m_82399_()).m_82541_().m_82490_(strength)
                    entity.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_)
                }
            }
        }

        if (!genericEffects) {
            // a single plain explosion particle instead of CustomExplosion's effects
            level.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 1, 0.0, 0.0, 0.0, 0.0)
        } else {
            CustomExplosion.Builder(projectile)
                .attacker(projectile.m_19749_())
                .damage(0f)
                .radius(projectile.explosionRadius)
                .position(origin)
                .destroyBlock(destroyBlocks)
                .apply { if (particleType != null) withParticleType(particleType) }
                .explode()
        }
    }
}
