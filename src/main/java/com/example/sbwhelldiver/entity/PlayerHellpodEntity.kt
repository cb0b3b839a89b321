/*
 * Carries one player down in a drop pod and puts them out at a landing spot. launch places the pod
 * high above the landing point, spawns it, moves the player just below it and mounts them; on each
 * server tick while falling, recent steering input shifts the pod sideways and re-aims it at the
 * ground under the new spot. The server publishes the pod's X/Z through two synced long fields,
 * and the client snaps to them. release takes riders off and puts them at the exit point; it runs
 * on activation, on most removals, or when the occupant has been gone for over 40 ticks.
 */
package com.example.sbwhelldiver.entity

import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

class PlayerHellpodEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    var occupant: UUID? = null
        private set
    private var exit = Vec3.f_82478_
    /**
     * Set once release has finished; after that no one can mount again, the occupant watch in
     * m_8119_ stops, and shouldRetract can fire.
     */
    private var released = false
    /**
     * Counts consecutive server ticks with no player riding; it resets to zero whenever the rider
     * is present.
     */
    private var missingTicks = 0
    private var launchPoint = Vec3.f_82478_
    private var steerForward = 0f
    private var steerLeft = 0f
    /**
     * Game time of the last accepted input; starting at -100 means steer does nothing until a
     * first input arrives, since it needs input no older than 5 ticks.
     */
    private var inputAt = -100L
    /**
     * True only while release runs, which is the one time m_20153_ passes through on the server.
     */
    var releasing = false
        private set
    private var visualPhase: Phase? = null
    private var visualPhaseTick = 0
    private var visualPhaseOffset = 0.0

    override val scheduledBrakingTicks get() = 68
    override val scheduledBrakingHeight get() = max(500.0, descentBrakeHeight())

    /**
     * Gives distance still to brake: for remaining 1 it returns distance, for 0 it returns 0. The
     * slope at remaining 1 is approachSpeed*ticks, and at 0 it is terminal*ticks, so speed eases
     * from the approach speed to terminal. Example: distance 500, ticks 68, approach 20 gives
     * terminal 5, tail 340, exponent (15*68)/160 = 6.375; at remaining 0.5 that is 170 + 160*0.012
     * ≈ 171.9.
     */
    override fun remainingBrakeDistance(remaining: Double, distance: Double, ticks: Long, approachSpeed: Double): Double {
        val terminal = min(5.0, distance / ticks * 0.7)
        val tail = terminal * ticks
        val exponent = max(1.0, ((max(approachSpeed, distance/ticks) - terminal) * ticks / (distance - tail).coerceAtLeast(1e-3)))
        return tail * remaining + (distance - tail) * remaining.pow(exponent)
    }

    override fun m_8097_() {
        super.m_8097_()
        f_19804_.m_135372_(TARGET_X, 0L)
        f_19804_.m_135372_(TARGET_Z, 0L)
    }

    /**
     * The client keeps its own Y but takes X/Z from the synced raw bits.
     */
    override fun tickClient() {
        val tx = Double.fromBits(f_19804_.m_135370_(TARGET_X))
        val tz = Double.fromBits(f_19804_.m_135370_(TARGET_Z))
        m_6034_(tx, m_20186_(), tz)
    }

    fun acceptSteering(player: ServerPlayer, forward: Float, left: Float) {
        // Input is dropped unless this pod is the player's m_20202_() while falling, and each axis
        // is finite and within ±1.01.
        if (player.m_20202_() !== this || phase != Phase.FALLING || !forward.isFinite() || !left.isFinite() || abs(forward) > 1.01f || abs(left) > 1.01f) return
        steerForward = forward
        steerLeft = left
        inputAt = m_9236_().m_46467_()
    }

    private fun steer() {
        val l = m_9236_() as? ServerLevel ?: return
        // Steering needs input from the last 5 ticks and stops once the pod is within 6 blocks of
        // landingY.
        if (phase != Phase.FALLING || l.m_46467_() - inputAt > 5 || m_20186_() - landingY < 6) return
        val forward = Vec3.m_82498_(0f, m_146908_())
        val desired = forward.m_82490_(steerForward.toDouble()).m_82549_(Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82490_(steerLeft.toDouble()))
        if (desired.m_82556_() < 1e-3) return
        // Caps the step at 0.45 blocks per tick: full diagonal input (1,1) has length ≈1.414 and
        // scales to 0.45, while (0.5,0) stays at 0.225.
        val delta = desired.m_82490_(0.45 / max(1.0, desired.m_82553_()))
        val predicted = Vec3(m_20185_() + delta.f_82479_, 0.0, m_20189_() + delta.f_82481_)
        // Steering stays within 48 blocks of the launch point
        if (predicted.m_82546_(launchPoint).m_82542_(1.0, 0.0, 1.0).m_82556_() > 48.0*48.0) return
        l.m_46865_(BlockPos.m_274561_(predicted.f_82479_, exit.f_82480_, predicted.f_82481_))
        var ground = l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor(predicted.f_82479_).toInt(), floor(predicted.f_82481_).toInt()).toDouble()
        val player = m_20197_().firstOrNull() as? Player ?: return
        val target = Vec3(predicted.f_82479_, ground, predicted.f_82481_)
        // A move is rejected if the new ground rises to within 4 blocks of the pod, the spot is
        // unsafe, or another drop already reserved it.
        if (ground > m_20186_() - 4.0 || !safeLanding(l, player, target) || PlayerDrops.reserved(l, target)) return
        // A 6-wide column 3000 blocks tall around the target; any other pod not yet removed inside
        // it blocks the move.
        val sky = AABB(target, target).m_82377_(3.0, 1500.0, 3.0)
        if (l.m_6443_(PlayerHellpodEntity::class.java, sky) { it !== this && !it.m_213877_() }.isNotEmpty()) return
        // Exit, surface target, position and synced X/Z all move together, so server and client
        // agree on the new column.
        exit = target
        retargetSurface(ground)
        m_6034_(predicted.f_82479_, m_20186_(), predicted.f_82481_)
        f_19804_.m_135381_(TARGET_X, m_20185_().toRawBits()); f_19804_.m_135381_(TARGET_Z, m_20189_().toRawBits())
    }

    fun launch(player: ServerPlayer, landing: Vec3): Boolean {
        val l = m_9236_() as? ServerLevel ?: return false
        occupant = player.m_20148_()
        // The landing spot serves both as the first exit and as the centre of the 48-block
        // steering limit.
        exit = landing
        launchPoint = landing
        f_19804_.m_135381_(TARGET_X, landing.f_82479_.toRawBits())
        f_19804_.m_135381_(TARGET_Z, landing.f_82481_.toRawBits())
        m_146922_(player.m_146908_()); f_19859_ = m_146908_()
        // The start is at least 1500 blocks plus 5.5456 above the landing Y.
        val high = landing.f_82480_ + max(1500, descentSpawnHeight()) + 5.5456
        m_6034_(landing.f_82479_, high, landing.f_82481_)
        scheduleArrival(landing.f_82480_, l.m_46467_() + PLAYER_FALL_TICKS)
        // If spawning fails, the player has not been touched yet.
        if (!l.m_7967_(this)) return false
        player.m_8127_()
        // The player goes 4.25 below the pod, the same offset riderPosition gives before any lift.
        player.m_8999_(l, m_20185_(), m_20186_() - 4.25, m_20189_(), player.m_146908_(), 0f)
        if (player.m_9236_() !== l) return false
        player.f_19789_ = 0f
        player.m_20256_(Vec3.f_82478_)
        if (player.m_7998_(this, true)) return true
        // If mounting fails, the player is put on the landing spot instead and launch reports
        // failure.
        player.m_8999_(l, landing.f_82479_, landing.f_82480_ + 0.35, landing.f_82481_, player.m_146908_(), 0f)
        return false
    }

    override fun m_7310_(passenger: Entity) = m_20197_().isEmpty() &&
        passenger is Player && passenger.m_20148_() == occupant && !released
    override fun shouldRiderSit() = false

    fun visualOrigin(partial: Float): Vec3 {
        // Only the client's falling phase takes Y from the flight schedule, one tick behind the
        // clock plus partial; X/Z are interpolated.
        if (!m_9236_().f_46443_ || phase != Phase.FALLING) return m_20318_(partial)
        val clock = if (flightSampleTime.isNaN()) m_9236_().m_46467_().toDouble() else flightSampleTime
        return Vec3(Mth.m_14139_(partial, f_19790_, m_20185_()), scheduledHeight(clock - 1 + partial), Mth.m_14139_(partial, f_19792_, m_20189_()))
    }
    override fun m_20153_() { if (!m_9236_().f_46443_ && !releasing) return; super.m_20153_() }
    override fun m_6096_(player: Player, hand: InteractionHand) = InteractionResult.PASS
    override fun m_6469_(source: DamageSource, amount: Float) = false
    override fun shouldRetract() = released && activeTicks >= 60

    fun visualPhaseAge(partial: Float): Double {
        // On the client, age counts from the tick the phase change was seen, plus the game-time
        // age it already had then. Example: seen 5 ticks after phaseStartTime, the next tick gives
        // 5 + 0 + partial.
        if (!m_9236_().f_46443_) return phaseAge.toDouble() + partial
        if (visualPhase !== phase) {
            visualPhase = phase; visualPhaseTick = f_19797_
            visualPhaseOffset = (m_9236_().m_46467_() - phaseStartTime).coerceAtLeast(0).toDouble()
        }
        return (visualPhaseOffset + (f_19797_ - visualPhaseTick - 1) + partial).coerceAtLeast(0.0)
    }

    fun riderPosition(partial: Float = 1f): Vec3 {
        // Lift is 0 until age 9 and rises to 1 by age 21. Example: age 15 gives 0.5, so the rider
        // sits at -4.25 + 2.245 = -2.005.
        val lift = when (phase) { Phase.DEPLOYING -> ((visualPhaseAge(partial) - 9)/12).coerceIn(0.0, 1.0); Phase.ACTIVE -> 1.0; else -> 0.0 }
        return m_20318_(partial).m_82520_(0.0, -4.25 + 4.49*lift, 0.0)
    }
    override fun m_19956_(passenger: Entity, move: Entity.MoveFunction) {
        // The rider is cleared of fall distance on every tick.
        if (!m_20363_(passenger)) return
        val p = riderPosition()
        move.m_20372_(passenger, p.f_82479_, p.f_82480_, p.f_82481_)
        passenger.f_19789_ = 0f
        if (passenger is LivingEntity) passenger.f_20883_ = m_146908_()
    }
    override fun m_7688_(passenger: LivingEntity) = exit
    override fun onActivated() = release()
    /**
     * Iterates over a copy of the passenger list, because m_8127_ changes the list during the
     * loop; players land 0.35 above the exit.
     */
    fun release() {
        if (m_9236_().f_46443_) return; releasing = true
        m_20197_().toList().forEach {
            it.f_19794_ = false; it.m_8127_(); it.f_19789_ = 0f
            it.m_20256_(Vec3.f_82478_)
            if (it is ServerPlayer) { it.m_8999_(m_9236_() as ServerLevel, exit.f_82479_, exit.f_82480_ + .35, exit.f_82481_, m_146908_(), 0f); it.f_8906_.m_9953_() }
        }
        released = true; releasing = false
    }
    /**
     * Steering runs before super; on the server the occupant watch then releases and removes the
     * pod on the 41st straight tick with no player rider.
     */
    override fun m_8119_() { if (!m_9236_().f_46443_) steer(); super.m_8119_(); if (m_9236_().f_46443_) return
        val p = m_20197_().firstOrNull() as? ServerPlayer
        if (released || occupant == null) return
        if (p == null) { missingTicks++; if (missingTicks > 40) { release(); m_146870_() } }
        else { missingTicks = 0; p.f_19789_ = 0f; p.m_20256_(Vec3.f_82478_); p.f_19794_ = true } }

    override fun m_142687_(reason: RemovalReason) {
        if (!m_9236_().f_46443_) {
            m_20197_().forEach { it.f_19794_ = false }
            // Unloads skip release, so the rider stays aboard and the occupant is saved with the
            // pod.
            if (reason != RemovalReason.UNLOADED_TO_CHUNK && reason != RemovalReason.UNLOADED_WITH_PLAYER) release()
        }
        super.m_142687_(reason)
    }

    override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        occupant?.let { tag.m_128362_("DropPlayer", it) }
        tag.m_128347_("ExitX", exit.f_82479_); tag.m_128347_("ExitY", exit.f_82480_); tag.m_128347_("ExitZ", exit.f_82481_)
        tag.m_128379_("DropReleased", released)
        tag.m_128347_("DropLaunchX", launchPoint.f_82479_); tag.m_128347_("DropLaunchZ", launchPoint.f_82481_)
    }

    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        occupant = if (tag.m_128403_("DropPlayer")) tag.m_128342_("DropPlayer") else null
        exit = Vec3(tag.m_128459_("ExitX"), tag.m_128459_("ExitY"), tag.m_128459_("ExitZ"))
        released = tag.m_128471_("DropReleased")
        // Only launch X/Z are stored, so its Y is taken from exit.
        launchPoint = Vec3(tag.m_128459_("DropLaunchX"), exit.f_82480_, tag.m_128459_("DropLaunchZ"))
        // After loading, the synced target is the loaded position.
        f_19804_.m_135381_(TARGET_X, m_20185_().toRawBits()); f_19804_.m_135381_(TARGET_Z, m_20189_().toRawBits())
    }

    companion object {
        const val PLAYER_FALL_TICKS = 131
        const val JET_START_TICKS = 6
        // Target X/Z are synced as raw double bits
        private val TARGET_X: EntityDataAccessor<Long> = SynchedEntityData.m_135353_(PlayerHellpodEntity::class.java, EntityDataSerializers.f_244073_)
        private val TARGET_Z: EntityDataAccessor<Long> = SynchedEntityData.m_135353_(PlayerHellpodEntity::class.java, EntityDataSerializers.f_244073_)

        /**
         * All checks must pass: a Y band inside two level limits, a border test on the feet block,
         * a face test on the block below, an empty fluid test at the feet, and a space test for
         * the standing-pose box placed at the target.
         */
        fun safeLanding(l: ServerLevel, p: Player, at: Vec3): Boolean {
            val feet = BlockPos.m_274446_(at)
            return at.f_82480_ >= l.m_141937_() + 1 && at.f_82480_ < l.m_151558_() - 2 &&
                l.m_6857_().m_61937_(feet) &&
                l.m_8055_(feet.m_7495_()).m_60783_(l, feet.m_7495_(), Direction.UP) &&
                l.m_6425_(feet).m_76178_() && l.m_45756_(p, p.m_6972_(Pose.STANDING).m_20393_(at))
        }
    }
}
