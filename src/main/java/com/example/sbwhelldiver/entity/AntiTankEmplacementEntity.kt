/*
 * An anti-tank emplacement that lowers a synced optic, supplies fixed aiming and recoil tuning,
 * and fires one shell per round. Each server tick moves a synced counter one step toward lowered
 * while the pod is ACTIVE with an operator, and one step back otherwise. Clients read that counter
 * and the previous tick's value to draw an eased optic pitch. While aiming on the client, the
 * camera sits out along the view yaw and is pulled in front of blocks. After shots, a per-shot
 * recoil kick is added to the operator's camera rotation.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.client.HmgClient
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

class AntiTankEmplacementEntity(type: EntityType<*>, level: Level) : HmgEmplacementEntity(type, level) {
    /**
     * Counter value from before this tick's update, kept so the optic pitch can be interpolated
     * between ticks.
     */
    private var previousOpticProgress = 0

    val opticLowerTicks
        get() = entityData.get(OPTIC_PROGRESS)

    override fun defineSynchedData() {
        super.defineSynchedData()
        entityData.define(OPTIC_PROGRESS, 0)
    }

    override fun tick() {
        // Captured before super.tick() and the server write; otherwise the previous and current
        // values would match and the optic would jump by whole ticks.
        previousOpticProgress = opticLowerTicks
        super.tick()
        if (!level().isClientSide) {
            val lowering = phase == AbstractHellpodEntity.Phase.ACTIVE && operator != null
            // Starting from 0, six active ticks with an operator reach OPTIC_LOWER_TICKS (6),
            // where it stays; losing the operator walks it back to 0 one step per tick.
            entityData.set(OPTIC_PROGRESS, (opticLowerTicks + if (lowering) 1 else -1).coerceIn(0, OPTIC_LOWER_TICKS))
        }
    }

    fun opticPitchDegrees(partial: Float = 1f): Float {
        // With previous 2, current 3 and partial 0.5, this gives 2.5 / 6 ≈ 0.417 of the way
        // lowered.
        val t = (Mth.lerp(partial, previousOpticProgress.toFloat(), opticLowerTicks.toFloat()) / OPTIC_LOWER_TICKS).coerceIn(0f, 1f)
        // Smoothstep easing between stowed and lowered.
        val eased = t * t * (3f - 2f * t)
        // At t = 0 the pitch is the full 80.26 degrees, at t = 1 it is 0, and at t = 0.5 the eased
        // value is 0.5, giving about 40.13.
        return OPTIC_STOWED_PITCH * (1f - eased)
    }

    override fun getNeedsFirstMountLevelling() = false
    override fun getErgonomics() = 32.5
    override fun getMechanicalErgonomics() = 32.5
    /**
     * Always barrel 0, matching the index fireRound uses for direction and muzzle.
     */
    override val nextBarrel get() = 0
    override fun getVerticalAimKick() = 4.5f
    override fun getMaximumAimKick() = 4.75f
    override fun getSingleShotAimRecoil() = true
    override fun getWaitForManualDismount() = true
    override fun getHorizontalAimKick() = 0.28
    override fun getAimSpeedMultiplier() = 0.65
    override fun getMinimumClosingSpeed() = 15.0
    override fun getAimZoom() = 4.0
    val mechanicalFeedAge get() = reloadAge
    val isMechanicallyFeeding get() = isFeeding
    override val weaponPivot get() = Vec3(0.0298997853, 1.4156453390, -0.1603379290)
    override fun getOperatorOffset() = Vec3(1.2115366000, 0.0593750000, -0.9247971000)

    override fun getCameraPosition(partial: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec3 {
        // The custom camera applies only on the client while aiming; the server, and clients that
        // are not aiming, use the parent's position.
        if (!level().isClientSide || !HmgClient.aiming()) return super.getCameraPosition(partial, player, zoom, isFirstPerson)
        val yaw = Math.toRadians(player.getViewYRot(partial).toDouble())
        // The offset is horizontal at radius 1.85 along the view yaw, raised to the weapon pivot
        // height plus 0.5.
        val desired = Vec3(sin(yaw) * 1.85, weaponPivot.y + 0.5, -cos(yaw) * 1.85)
        val weapon = position().add(0.0, weaponPivot.y + 0.5, 0.0)
        val target = position().add(desired)
        // Traces from a point above the entity at that same height to the desired camera point,
        // stopping at block colliders and ignoring fluids.
        val hit = level().clip(ClipContext(weapon, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        if (hit.type == HitResult.Type.MISS) return target
        // On a hit, the camera moves along the same ray to 0.12 short of the block, never nearer
        // than 0.05; a hit 1.0 away gives 0.88.
        return weapon.add(target.subtract(weapon).normalize().scale((weapon.distanceTo(hit.location) - 0.12).coerceAtLeast(0.05)))
    }

    override fun getCameraRotation(partial: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec2 {
        val base = super.getCameraRotation(partial, player, zoom, isFirstPerson)
        // The kick applies only to the viewing operator, only while ACTIVE, and only after at
        // least one shot.
        if (operator !== player || phase != AbstractHellpodEntity.Phase.ACTIVE || shotSerial <= 0) return base
        val age = shotAgeSeconds(partial)
        // Seeded from the entity UUID bits and the shot count, so each shot's sideways kick comes
        // out the same for the same shot.
        val horizontal = EmplacementAimMath.shotHorizontal(uuid.leastSignificantBits, shotSerial.toInt(), 0.16)
        val kick = EmplacementRecoil.cameraKick(age, horizontal.toDouble())
        // Pitch is clamped to ±89.9 so the kick can never tip the view to straight up or down.
        return Vec2(base.x + kick.x, (base.y + kick.y).coerceIn(-89.9f, 89.9f))
    }
    override fun shouldRiderSit() = true

    override fun fireRound(server: ServerLevel, player: Player): Boolean {
        // Returns false without firing when the shell entity cannot be created.
        val shell = ModEntities.ANTI_TANK_EMPLACEMENT_SHELL.get().create(server) ?: return false
        val direction = firingDirection(0)
        shell.owner = player
        shell.setPos(muzzlePosition(0))
        // Low gravity, launch speed 14 and zero inaccuracy give a nearly flat, exact shot along
        // barrel 0's direction.
        shell.setCustomGravity(0.01f)
        shell.shoot(direction.x, direction.y, direction.z, 14f, 0f)
        return server.addFreshEntity(shell)
    }

    companion object {
        const val OPTIC_LOWER_TICKS = 6
        private val OPTIC_PROGRESS: EntityDataAccessor<Int> = SynchedEntityData.defineId(AntiTankEmplacementEntity::class.java, EntityDataSerializers.INT)
        const val OPTIC_STOWED_PITCH = 80.26107f
    }
}
