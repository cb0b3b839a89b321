/*
 * Simulates a cap thrown off a hellpod. The server applies gravity, drag and tumbling, and writes
 * the settled flag, pitch and roll into synched entity data. The client never simulates: it eases
 * toward server positions received through lerpTo and smooths the synched angles into visual
 * angles for rendering. ejectFrom is meant to be called on the server right after construction to
 * set position, launch velocity, spin rates and ground lifetime. Server-side ground time, total
 * age and a below-world check decide when the cap is discarded, and save data keeps the private
 * spin speeds so a reloaded cap resumes mid-flight.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.config.HelldiversConfig
import java.util.UUID
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkHooks

class HellpodCapEntity(
    type: EntityType<HellpodCapEntity>,
    level: Level,
) : Entity(type, level) {
    var sourcePodUUID: UUID? = null
        private set
    private var totalAge = 0
    var groundedAge = 0
        private set
    /**
     * Ticks the cap may stay grounded before removal; 600 applies only if neither ejectFrom nor a
     * save load sets it.
     */
    var groundLifetimeTicks: Int = 600
        private set
    /**
     * Degrees added to the synched pitch each airborne server tick; set to zero once the cap
     * settles.
     */
    private var pitchSpeed = 17.0f
    private var rollSpeed = 3.0f
    /**
     * Client-side rendering angles; the previous values let a renderer interpolate between ticks.
     */
    var previousVisualPitch = 0.0f
        private set
    var previousVisualRoll = 0.0f
        private set
    var visualPitch = 0.0f
        private set
    var visualRoll = 0.0f
        private set
    /**
     * Client ticks left to reach lerpPosition; 0 means no interpolation is pending.
     */
    private var lerpSteps = 0
    private var lerpPosition = Vec3.ZERO
    private var lerpYaw = 0.0f

    val settled get() = entityData[DATA_SETTLED]
    val capPitch get() = entityData[DATA_PITCH]
    val capRoll get() = entityData[DATA_ROLL]

    override fun defineSynchedData() {
        entityData.define(DATA_SETTLED, false)
        entityData.define(DATA_PITCH, 0.0f)
        entityData.define(DATA_ROLL, 0.0f)
    }

    fun ejectFrom(pod: AbstractHellpodEntity) {
        sourcePodUUID = pod.uuid
        groundLifetimeTicks = HelldiversConfig.capLifetimeTicks.get()
        // Randomized tumble: 10 to 24 degrees of pitch and 1 to 5 degrees of roll per airborne
        // tick.
        pitchSpeed = 10.0f + random.nextFloat() * 14.0f
        rollSpeed = 1.0f + random.nextFloat() * 4.0f
        moveTo(pod.x, pod.y + MODEL_BOTTOM, pod.z, pod.yRot, 0.0f)
        // The launch heading is the pod's yaw plus 110 to 150 degrees, so the cap flies off to one
        // side. Horizontal speed is always 0.24 and upward speed 0.48; for yaw 0 and an offset of
        // 130 degrees the velocity is about (-0.184, 0.48, -0.154).
        val sideways = Math.toRadians((pod.yRot + 110.0f + random.nextFloat() * 40.0f).toDouble())
        val horizontal = 0.24
        deltaMovement = Vec3(-sin(sideways) * horizontal, 0.48, cos(sideways) * horizontal)
    }

    override fun tick() {
        super.tick()
        if (level().isClientSide) {
            if (lerpSteps > 0) {
                // Covers 1/lerpSteps of the remaining gap each tick, so with 3 steps it moves a
                // third, then half, then the rest, ending exactly on the target.
                setPos(position().add(lerpPosition.subtract(position()).scale(1.0 / lerpSteps)))
                yRot += Mth.wrapDegrees(lerpYaw - yRot) / lerpSteps
                --lerpSteps
            }
            previousVisualPitch = visualPitch
            previousVisualRoll = visualRoll
            // Visual angles close 70% of the gap per tick; heading for 20 from 0 they go 14, 18.2,
            // 19.46.
            visualPitch += (capPitch - visualPitch) * 0.7f
            visualRoll += (capRoll - visualRoll) * 0.7f
            return
        }
        // Only the server reaches this point, so ages and synched angles are driven from here.
        ++totalAge
        deltaMovement = deltaMovement.add(0.0, -0.04, 0.0)
        move(MoverType.SELF, deltaMovement)
        if (onGround()) {
            if (!settled) {
                entityData[DATA_SETTLED] = true
                // Snaps pitch to the nearest multiple of 180 so the cap lies face up or face down;
                // a pitch of 250 becomes round(1.39) * 180 = 180.
                entityData[DATA_PITCH] = round(capPitch / 180.0f) * 180.0f
                entityData[DATA_ROLL] = 0.0f
                pitchSpeed = 0.0f
                rollSpeed = 0.0f
            }
            // Ground friction keeps 55% of horizontal speed and drops vertical speed; once the
            // squared horizontal speed falls below 1e-5 it is zeroed so the cap stops sliding.
            deltaMovement = deltaMovement.multiply(0.55, 0.0, 0.55)
            if (deltaMovement.horizontalDistanceSqr() < 1.0E-5) {
                deltaMovement = Vec3.ZERO
            }
            ++groundedAge
        } else {
            // Leaving the ground clears settled and resumes spinning at the stored speeds, which
            // are zero after a first landing.
            entityData[DATA_SETTLED] = false
            entityData[DATA_PITCH] = capPitch + pitchSpeed
            entityData[DATA_ROLL] = capRoll + rollSpeed
            deltaMovement = deltaMovement.scale(0.98)
        }
        // Removal comes after groundLifetimeTicks grounded ticks, 6000 ticks of total age, or
        // falling more than 32 blocks below the world's minimum build height.
        if (groundedAge >= groundLifetimeTicks || totalAge >= 6000 || y < level().minBuildHeight - 32) {
            discard()
        }
    }

    override fun lerpTo(x: Double, y: Double, z: Double, yRot: Float, xRot: Float, steps: Int, teleport: Boolean) {
        lerpPosition = Vec3(x, y, z)
        lerpYaw = yRot
        // A teleport completes in one tick; steps is clamped to at least 1 so the division in tick
        // never divides by zero.
        lerpSteps = if (teleport) 1 else steps.coerceAtLeast(1)
    }

    override fun isPickable(): Boolean = false

    override fun getAddEntityPacket(): Packet<ClientGamePacketListener> =
        NetworkHooks.getEntitySpawningPacket(this)

    override fun addAdditionalSaveData(tag: CompoundTag) {
        sourcePodUUID?.let { tag.putUUID("SourcePod", it) }
        tag.putInt("CapAge", totalAge)
        tag.putInt("GroundedAge", groundedAge)
        tag.putInt("GroundLifetimeTicks", groundLifetimeTicks)
        tag.putBoolean("CapSettled", settled)
        tag.putFloat("CapPitch", capPitch)
        tag.putFloat("CapRoll", capRoll)
        tag.putFloat("PitchSpeed", pitchSpeed)
        tag.putFloat("RollSpeed", rollSpeed)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        sourcePodUUID = if (tag.hasUUID("SourcePod")) tag.getUUID("SourcePod") else null
        totalAge = tag.getInt("CapAge")
        groundedAge = tag.getInt("GroundedAge")
        // A stored lifetime is clamped to at least 1; a tag without the key falls back to the
        // config value.
        groundLifetimeTicks = if (tag.contains("GroundLifetimeTicks")) {
            tag.getInt("GroundLifetimeTicks").coerceAtLeast(1)
        } else {
            HelldiversConfig.capLifetimeTicks.get()
        }
        entityData[DATA_SETTLED] = tag.getBoolean("CapSettled")
        entityData[DATA_PITCH] = tag.getFloat("CapPitch")
        entityData[DATA_ROLL] = tag.getFloat("CapRoll")
        pitchSpeed = tag.getFloat("PitchSpeed")
        rollSpeed = tag.getFloat("RollSpeed")
        // Seeds the visual angles from the loaded values so smoothing does not sweep up from zero.
        previousVisualPitch = capPitch
        visualPitch = capPitch
        previousVisualRoll = capRoll
        visualRoll = capRoll
    }

    companion object {
        /**
         * Height above the pod's position at which ejectFrom places the cap.
         */
        const val MODEL_BOTTOM = 0.20765625
        const val MODEL_THICKNESS = 0.065
        private val DATA_SETTLED: EntityDataAccessor<Boolean> =
            SynchedEntityData.defineId(HellpodCapEntity::class.java, EntityDataSerializers.BOOLEAN)
        private val DATA_PITCH: EntityDataAccessor<Float> =
            SynchedEntityData.defineId(HellpodCapEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_ROLL: EntityDataAccessor<Float> =
            SynchedEntityData.defineId(HellpodCapEntity::class.java, EntityDataSerializers.FLOAT)
    }
}
