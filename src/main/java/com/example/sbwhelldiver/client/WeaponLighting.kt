/*
 * Spawns client-side muzzle-flash light cones for sentries and the machine-gun emplacement
 * whenever tick is called for an entity. A weak map holds the last shotSerial seen for each
 * entity, so a flash fires only when that serial has grown since the previous call. Flame sentries
 * skip the serial check and flash on every even f_19797_ while spraying.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import java.util.WeakHashMap

object WeaponLighting {

    private const val MUZZLE_ANIMATION = "Main"

    private const val MACHINE_GUN_SENTRY_ID = "machine_gun_sentry"

    private const val MACHINE_GUN_EMPLACEMENT_ID = "hmg_emplacement"

    private val serials = WeakHashMap<AbstractHellpodEntity, Int>()

    private val shot = MuzzleFlashHelper.FlashParams(15, 10, 3)

    private val flame = MuzzleFlashHelper.FlashParams(15, 11, 3)

    /** Spawns muzzle-flash lighting for shots fired since the previous call. */
    fun tick(entity: AbstractHellpodEntity) {
        // The serial is stored before the phase checks. Shots counted while the entity is inactive
        // or wrecked are therefore absorbed and do not flash all at once on the next active call.
        val lastSeen = serials.put(entity, entity.shotSerial)

        if (entity.phase != AbstractHellpodEntity.Phase.ACTIVE ||
            entity.isWreck ||
            entity.m_213877_()
        ) return

        if (entity is SentryHellpodEntity && entity.profile.isFlame) {
            if (entity.flameState == FlameClock.State.SPRAYING &&
                (entity.f_19797_ % 2) == 0
            ) {
                val pos = entity.getShootPos(MUZZLE_ANIMATION, 1f)
                val dir = entity.getShootVec(MUZZLE_ANIMATION, 1f).m_82541_()
                MuzzleFlashHelper.spawnFlashCone(pos, dir, flame)
                // The second cone sits 2.5 units further along the normalized direction, which
                // stretches the lit area down the flame.
                MuzzleFlashHelper.spawnFlashCone(
                    pos.m_82549_(dir.m_82490_(2.5)), dir, flame,
                )
            }
            return
        }

        // The first call for an entity finds no stored serial and returns here, so an entity gives
        // no flash until its serial has been recorded once.
        val prev = lastSeen ?: return
        if (entity.shotSerial <= prev) return

        when {
            entity is SentryHellpodEntity &&
                (entity.profile.id == MACHINE_GUN_SENTRY_ID || entity.profile.isGatling) -> {
                MuzzleFlashHelper.spawnFlashCone(
                    entity.getShootPos(MUZZLE_ANIMATION, 1f),
                    entity.getShootVec(MUZZLE_ANIMATION, 1f),
                    shot,
                )
            }
            entity is HmgEmplacementEntity && entity.profile.id == MACHINE_GUN_EMPLACEMENT_ID -> {
                // One flash per shot fired since the last call, capped at four,
                // alternating between the two barrels.
                val firedCount = (entity.shotSerial - prev).coerceAtMost(4)
                // For example, prev 5 and a serial of 8 give three flashes on barrels 1, 0 and 1,
                // while a jump of 10 still gives only four.
                repeat(firedCount) { i ->
                    val barrel = (prev + i) and 1
                    MuzzleFlashHelper.spawnFlashCone(
                        entity.muzzlePosition(barrel),
                        entity.firingDirection(barrel),
                        shot,
                    )
                }
            }
        }
    }
}
