/*
 * Drives a pod entity from a timed descent to its removal. The server runs a phase machine:
 * FALLING, IMPACT, DEPLOYING, ACTIVE, RETRACTING, then DONE, or else DESTROYED or SPENT. It
 * mirrors phase, timing and the flight schedule into synced data. While FALLING, the height comes
 * from scheduledHeight, a pure function of game time and the synced launch, arrival, start height,
 * landing height and brake distance, so both sides compute the same curve without position
 * updates. restY must be known before a default schedule is built or a landed pod is snapped.
 * Subclasses plug in through onActivated, tickActive, shouldRetract, onRetracting, tickClient and
 * the brake curve.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.asset.SentryProfile
import com.example.sbwhelldiver.client.HellpodAnimations
import com.example.sbwhelldiver.client.WeaponLighting
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializer
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.Pose
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3

/**
 * Base for pods dropped from orbit: a scheduled descent (a linear fall followed by a
 * braking tail), an impact, then deploy, active, retract and linger phases.
 */
abstract class AbstractHellpodEntity(type: EntityType<*>, level: Level) : AutoAimableEntity(type, level) {

    /**
     * The ordinal is what gets synced and saved, and loading compares ordinals against DEPLOYING,
     * so reordering entries changes stored meaning.
     */
    enum class Phase { FALLING, IMPACT, DEPLOYING, ACTIVE, RETRACTING, DONE, DESTROYED, SPENT }

    open val packedAnimation = "animation.hellpod.packed"
    open val deployAnimation = "animation.hellpod.deploy"
    open val retractAnimation = "animation.hellpod.retract"

    /**
     * Server-side count of ticks in the current phase, reset by enterPhase and restored from the
     * saved tag.
     */
    private var phaseTicks = 0
    protected var activeTicks: Int = 0
    /**
     * Starts at -100 so the firing flag is never held on by an initial shot time.
     */
    private var lastShotTick: Long = -100L
    /**
     * NaN until ensureRestY, scheduleArrival, retargetSurface or loading supplies a value.
     */
    private var restY: Double = Double.NaN
    /**
     * -1 means not yet recorded; the server tick then rebuilds it as current game time minus
     * phaseTicks.
     */
    private var phaseStartedAt = -1L

    /**
     * -1 in scheduledLaunch and scheduledArrival means no schedule; tickFalling then builds a
     * default one.
     */
    private var scheduledLaunch = -1L
    private var scheduledArrival = -1L
    private var scheduledStartY = 0.0
    /**
     * Used only on the client: the height rendered last tick, reused as the previous height on the
     * next tick.
     */
    private var previousFlightY = Double.NaN
    /**
     * Only ever grows, via maxOf, so the rendered falling height never steps back upward.
     */
    var flightSampleTime = Double.NaN
        private set

    val profile: SentryProfile get() = AssetCatalog.profile(m_6095_())
    val turretConfig: TurretConfig? get() = TurretConfigs.forType(m_6095_())

    /**
     * A per-type configured health takes precedence over the inherited value.
     */
    override fun getMaxHealth(): Float = turretConfig?.maxHealth?.get()?.toFloat() ?: super.getMaxHealth()

    /**
     * A negative or absent per-type lifetime falls back to the global one, and a limit of 0 or
     * less never expires; e.g. configured 600 expires on the 600th active tick, because
     * activeTicks is incremented before shouldRetract runs.
     */
    protected fun lifetimeExpired(): Boolean {
        val configured = turretConfig?.lifetimeTicks?.get() ?: -1
        val limit = if (configured < 0) HelldiversConfig.effectiveSentryLifetimeTicks() else configured
        return limit > 0 && activeTicks >= limit
    }

    open val deployTicks: Int get() = profile.deployTicks
    open val retractTicks: Int get() = profile.retractTicks
    /**
     * Default 44 ticks, clamped in use to at most duration minus 1.
     */
    protected open val scheduledBrakingTicks: Int get() = SCHEDULED_BRAKE_TICKS
    protected open val scheduledBrakingHeight: Double get() = descentBrakeHeight()

    /** Height above the landing point for the given fraction of the braking time still left. */
    protected open fun remainingBrakeDistance(remaining: Double, distance: Double, ticks: Long, approachSpeed: Double): Double {
        // At remaining 1 this returns the full brake distance, matching the end of the linear
        // part; at 0.5 it is 0.14 + 0.18 = 0.32 of it (107.52 of 336); at 0 it is the landing
        // point.
        return distance * (0.28 * remaining + 0.72 * remaining * remaining)
    }

    /**
     * The arrival defaults to -1, so this stays false until syncFlight publishes a real arrival
     * time.
     */
    val scheduledFlight: Boolean get() = f_19804_.m_135370_(DATA_ARRIVAL) >= 0L
    val impactDeadline: Long get() = f_19804_.m_135370_(DATA_ARRIVAL)
    val landingY: Double get() = f_19804_.m_135370_(DATA_REST_Y).toDouble()

    var phase: Phase
        get() = Phase.entries[f_19804_.m_135370_(DATA_PHASE).coerceIn(0, Phase.entries.lastIndex)]
        private set(value) = f_19804_.m_135381_(DATA_PHASE, value.ordinal)

    /**
     * Resets the phase clocks on both sides and runs the entry effects. Only ACTIVE marks the
     * entity active and resets activeTicks; DEPLOYING releases the cap; RETRACTING, DESTROYED and
     * SPENT clear the firing flag and call onRetracting. DONE has no entry effect.
     */
    protected fun enterPhase(next: Phase) {
        phase = next
        phaseTicks = 0
        f_19804_.m_135381_(DATA_PHASE_AGE, 0)
        phaseStartedAt = m_9236_().m_46467_()
        f_19804_.m_135381_(DATA_PHASE_START, phaseStartedAt)
        setActive(next == Phase.ACTIVE)
        if (next == Phase.DEPLOYING) releaseCap()
        if (next == Phase.ACTIVE) { activeTicks = 0; onActivated() }
        if (next == Phase.RETRACTING || next == Phase.DESTROYED || next == Phase.SPENT) {
            f_19804_.m_135381_(DATA_FIRING, false)
            onRetracting()
        }
    }

    /**
     * The client reads the synced copy; the server uses its own counter.
     */
    val phaseAge: Int get() = if (m_9236_().f_46443_) f_19804_.m_135370_(DATA_PHASE_AGE) else phaseTicks
    val phaseStartTime: Long get() = f_19804_.m_135370_(DATA_PHASE_START)
    val braking: Boolean get() = f_19804_.m_135370_(DATA_BRAKING)
    /**
     * The server derives this from the brake start time, never below 0; the client reads the value
     * the server syncs each braking tick.
     */
    val brakeAge: Int get() = if (m_9236_().f_46443_) f_19804_.m_135370_(DATA_BRAKE_AGE) else (m_9236_().m_46467_() - f_19804_.m_135370_(DATA_BRAKE_START)).coerceAtLeast(0L).toInt()
    val firingRecently: Boolean get() = f_19804_.m_135370_(DATA_FIRING)
    val capReleased: Boolean get() = f_19804_.m_135370_(DATA_CAP_RELEASED)
    val shotSerial: Int get() = f_19804_.m_135370_(DATA_SHOT_SERIAL)
    var turretAimYaw: Float
        get() = f_19804_.m_135370_(DATA_TURRET_YAW)
        protected set(value) = f_19804_.m_135381_(DATA_TURRET_YAW, value)
    var turretAimPitch: Float
        get() = f_19804_.m_135370_(DATA_TURRET_PITCH)
        protected set(value) = f_19804_.m_135381_(DATA_TURRET_PITCH, value)

    /**
     * NaN rest height and -1 arrival are the unknown and unscheduled markers that the client
     * positioning and scheduledFlight test for.
     */
    override fun m_8097_() {
        super.m_8097_()
        f_19804_.m_135372_(DATA_PHASE, Phase.FALLING.ordinal)
        f_19804_.m_135372_(DATA_PHASE_START, 0L)
        f_19804_.m_135372_(DATA_BRAKING, false)
        f_19804_.m_135372_(DATA_BRAKE_START, 0L)
        f_19804_.m_135372_(DATA_FIRING, false)
        f_19804_.m_135372_(DATA_SHOT_SERIAL, 0)
        f_19804_.m_135372_(DATA_TURRET_YAW, 0f)
        f_19804_.m_135372_(DATA_TURRET_PITCH, 0f)
        f_19804_.m_135372_(DATA_PHASE_AGE, 0)
        f_19804_.m_135372_(DATA_BRAKE_AGE, 0)
        f_19804_.m_135372_(DATA_CAP_RELEASED, false)
        f_19804_.m_135372_(DATA_REST_Y, Float.NaN)
        f_19804_.m_135372_(DATA_LAUNCH, -1L)
        f_19804_.m_135372_(DATA_ARRIVAL, -1L)
        f_19804_.m_135372_(DATA_START_Y, 0f)
        f_19804_.m_135372_(DATA_BRAKE_DISTANCE, 12.0f)
    }

    /**
     * DONE and SPENT use a flat 2.65 by 0.13 box; the m_285897_ check on DATA_PHASE comes before
     * phase is read.
     */
    override fun m_6972_(pose: Pose): EntityDimensions = if (f_19804_.m_285897_(DATA_PHASE) && phase in setOf(Phase.DONE, Phase.SPENT)) EntityDimensions.m_20395_(2.65f, 0.13f) else super.m_6972_(pose)

    override fun m_7350_(key: EntityDataAccessor<*>) {
        super.m_7350_(key)
        // The size depends on phase, so m_6210_ runs on every phase update, and the client also
        // gets its phase hook.
        if (key == DATA_PHASE) {
            m_6210_()
            if (m_9236_().f_46443_) onClientPhaseChanged(phase)
        }
    }

    override fun handleClientSync() {
        // Scheduled flights are positioned on the client from the synced schedule.
        if (!scheduledFlight) super.handleClientSync()
    }

    open fun autoAim() {}

    /**
     * The serial increments on every shot, so consecutive shots stay distinguishable while
     * DATA_FIRING is already true.
     */
    protected fun markFired() {
        lastShotTick = m_9236_().m_46467_()
        f_19804_.m_135381_(DATA_FIRING, true)
        f_19804_.m_135381_(DATA_SHOT_SERIAL, shotSerial + 1)
    }

    override fun m_8119_() {
        // Captured before the super call; on the client, once a flight height has been rendered,
        // that height is used instead of the current y.
        val previousY = if (m_9236_().f_46443_ && !previousFlightY.isNaN()) previousFlightY else m_20186_()
        m_20242_(true)
        f_19794_ = phase == Phase.FALLING
        super.m_8119_()
        if (m_9236_().f_46443_) {
            val y = f_19804_.m_135370_(DATA_REST_Y).toDouble()
            // Waits until a rest height is synced; an unscheduled pod that is still falling is
            // left to the inherited handling.
            if (!y.isNaN() && (scheduledFlight || phase != Phase.FALLING)) {
                val time = m_9236_().m_46467_().toDouble()
                flightSampleTime = if (flightSampleTime.isNaN()) time else maxOf(time, flightSampleTime)
                val renderY = if (phase == Phase.FALLING) scheduledHeight(flightSampleTime) else y
                // While falling, f_19855_ gets the previous sampled height, so the frame blends
                // between schedule samples; once landed, both values are the rest height.
                m_6034_(m_20185_(), renderY, m_20189_()); f_19855_ = if (phase == Phase.FALLING) previousY else y; previousFlightY = renderY; m_20256_(Vec3.f_82478_)
            }
            // The client returns here, so none of the phase logic below runs on it.
            tickClient(); WeaponLighting.tick(this); HellpodAnimations.tick(this); return
        }
        // Covers a pod that has not entered a phase since construction.
        if (phaseStartedAt < 0L) {
            phaseStartedAt = m_9236_().m_46467_() - phaseTicks
            f_19804_.m_135381_(DATA_PHASE_START, phaseStartedAt)
        }
        setActive(phase == Phase.ACTIVE)
        // Must run before tickFalling, which recovers the ground height from restY.
        ensureRestY()
        phaseTicks++
        f_19804_.m_135381_(DATA_PHASE_AGE, phaseTicks)
        if (braking) f_19804_.m_135381_(DATA_BRAKE_AGE, brakeAge)
        // The firing flag drops once the pod leaves ACTIVE or no shot has landed for more than 4
        // game ticks.
        if (firingRecently && (phase != Phase.ACTIVE || m_9236_().m_46467_() - lastShotTick > 4)) f_19804_.m_135381_(DATA_FIRING, false)
        // A landed pod is pinned at restY every tick, whatever moved it.
        if (phase != Phase.FALLING) {
            m_20256_(Vec3.f_82478_)
            if (m_20186_() != restY) m_6034_(m_20185_(), restY, m_20189_())
        }
        when (phase) {
            Phase.FALLING -> tickFalling()
            // IMPACT lasts 10 ticks before deploying.
            Phase.IMPACT -> if (phaseTicks >= 10) enterPhase(Phase.DEPLOYING)
            // releaseCap is retried every DEPLOYING tick until the cap spawns.
            Phase.DEPLOYING -> { releaseCap(); if (phaseTicks >= deployTicks) enterPhase(Phase.ACTIVE) }
            Phase.ACTIVE -> { activeTicks++; tickActive(); if (shouldRetract()) enterPhase(Phase.RETRACTING) }
            Phase.RETRACTING -> if (phaseTicks >= retractTicks) enterPhase(Phase.DONE)
            // DONE lingers 200 ticks and SPENT 208 before m_146870_; DESTROYED has no timer here.
            Phase.DONE -> if (phaseTicks >= 200) m_146870_()
            Phase.DESTROYED -> Unit
            Phase.SPENT -> if (phaseTicks >= 208) m_146870_()
        }
    }

    private fun ensureRestY() {
        if (!restY.isNaN()) return
        // The top of the motion-blocking, non-leaf column at the pod's block position.
        val ground = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m_146903_(), m_146907_()).toDouble()
        // E.g. ground 64, burial depth 2 and pod height 1.5 give restY 63.5.
        restY = ground - HelldiversConfig.effectiveBurialDepth() + profile.podHeight
        f_19804_.m_135381_(DATA_REST_Y, restY.toFloat())
    }

    private fun tickFalling() {
        f_19794_ = true
        // Without an external schedule, the pod is lifted and given a FALL_TICKS (95) descent from
        // the current game time.
        if (scheduledArrival < 0L) {
            // Inverts the restY formula to get back the surface height.
            val ground = restY + HelldiversConfig.effectiveBurialDepth() - profile.podHeight
            // E.g. surface 64 and spawn height 720 place the pod at 789.5456; this must precede
            // scheduleArrival, which takes the current y as the start height.
            m_6034_(m_20185_(), ground + descentSpawnHeight() + ORIGIN_ABOVE_BOTTOM, m_20189_())
            scheduleArrival(ground, m_9236_().m_46467_() + FALL_TICKS)
        }
        tickScheduledFall()
    }

    private fun tickScheduledFall() {
        // Repeats the same duration and brake split as scheduledHeight, so the braking flag flips
        // at the point where the curve switches.
        val duration = (scheduledArrival - scheduledLaunch).coerceAtLeast(1L)
        val age = (m_9236_().m_46467_() - scheduledLaunch).coerceIn(0L, duration)
        val brakeTicks = minOf(scheduledBrakingTicks.toLong(), maxOf(1L, duration - 1L))
        val constantTicks = duration - brakeTicks
        if (age >= constantTicks && !braking) { f_19804_.m_135381_(DATA_BRAKING, true); f_19804_.m_135381_(DATA_BRAKE_START, m_9236_().m_46467_()) }
        m_20256_(Vec3.f_82478_)
        // At or after arrival the pod is set to restY exactly, instead of the curve's float-based
        // landing height.
        m_6034_(m_20185_(), if (age >= duration) restY else scheduledHeight(m_9236_().m_46467_().toDouble()), m_20189_())
        if (age >= duration) {
            f_19794_ = false
            // HellpodImpact receives the surface height, not the rest height.
            HellpodImpact.apply(this, restY + HelldiversConfig.effectiveBurialDepth() - profile.podHeight)
            onImpact(); enterPhase(Phase.IMPACT)
        }
    }

    /**
     * Runs only on a server level: 32 particles just above the pod.
     */
    protected open fun onImpact() {
        (m_9236_() as? ServerLevel)?.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.05, m_20189_(), 32, 0.8, 0.12, 0.8, 0.04)
    }

    /**
     * The argument is compared against 1024 squared, so a falling pod draws out to 1024 blocks.
     */
    override fun m_6783_(distance: Double): Boolean = if (phase == Phase.FALLING) distance < 1024.0 * 1024.0 else super.m_6783_(distance)
    /**
     * Movement requests are ignored; position is only ever set directly.
     */
    override fun m_6478_(type: MoverType, movement: Vec3) = Unit
    protected open fun onActivated() = Unit
    protected open fun onRetracting() = Unit
    protected open fun tickActive() = Unit
    protected open fun tickClient() = Unit
    protected open fun onClientPhaseChanged(next: Phase) = Unit
    protected open fun shouldRetract(): Boolean = lifetimeExpired()

    private fun releaseCap() {
        if (capReleased) return
        // If the factory yields nothing, the cap is skipped for this tick and retried on the next.
        val cap = ModEntities.HELLPOD_CAP.get().m_20615_(m_9236_()) as HellpodCapEntity? ?: return
        cap.ejectFrom(this)
        // The released flag is set only when adding the cap to the level succeeds.
        if (m_9236_().m_7967_(cap)) f_19804_.m_135381_(DATA_CAP_RELEASED, true)
    }

    public override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        tag.m_128405_("HellpodPhase", phase.ordinal)
        tag.m_128405_("HellpodPhaseTicks", phaseTicks)
        tag.m_128405_("HellpodActiveTicks", activeTicks)
        tag.m_128379_("HellpodBraking", braking)
        tag.m_128405_("HellpodBrakeAge", brakeAge)
        tag.m_128405_("HellpodShotSerial", shotSerial)
        tag.m_128379_("HellpodCapReleased", capReleased)
        tag.m_128356_("ScheduledLaunch", scheduledLaunch)
        tag.m_128356_("ScheduledArrival", scheduledArrival)
        tag.m_128347_("ScheduledStartY", scheduledStartY)
        // restY is written only when known, so loading keeps the current value otherwise.
        if (!restY.isNaN()) tag.m_128347_("HellpodRestY", restY)
    }

    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        // Missing schedule keys load as -1, meaning unscheduled, and syncFlight republishes them.
        scheduledLaunch = if (tag.m_128441_("ScheduledLaunch")) tag.m_128454_("ScheduledLaunch") else -1L
        scheduledArrival = if (tag.m_128441_("ScheduledArrival")) tag.m_128454_("ScheduledArrival") else -1L
        scheduledStartY = tag.m_128459_("ScheduledStartY")
        syncFlight()
        // Falls back to the sbw_helldiver:-prefixed keys when the Hellpod keys are absent.
        val phaseTag = if (tag.m_128441_("HellpodPhase")) "HellpodPhase" else "sbw_helldiver:phase"
        val ticksTag = if (tag.m_128441_("HellpodPhaseTicks")) "HellpodPhaseTicks" else "sbw_helldiver:phase_ticks"
        phase = Phase.entries[tag.m_128451_(phaseTag).coerceIn(0, Phase.entries.lastIndex)]
        phaseTicks = tag.m_128451_(ticksTag)
        f_19804_.m_135381_(DATA_PHASE_AGE, phaseTicks)
        activeTicks = tag.m_128451_("HellpodActiveTicks")
        // Start times are rebuilt from the current game time, so saved ages carry over even if the
        // clock differs.
        phaseStartedAt = m_9236_().m_46467_() - phaseTicks
        f_19804_.m_135381_(DATA_PHASE_START, phaseStartedAt)
        f_19804_.m_135381_(DATA_BRAKING, tag.m_128471_("HellpodBraking"))
        f_19804_.m_135381_(DATA_BRAKE_START, m_9236_().m_46467_() - tag.m_128451_("HellpodBrakeAge"))
        f_19804_.m_135381_(DATA_BRAKE_AGE, tag.m_128451_("HellpodBrakeAge"))
        f_19804_.m_135381_(DATA_SHOT_SERIAL, tag.m_128451_("HellpodShotSerial"))
        // Without a saved flag, any phase from DEPLOYING onward by ordinal counts as already
        // released, so no second cap spawns.
        f_19804_.m_135381_(DATA_CAP_RELEASED, if (tag.m_128441_("HellpodCapReleased")) tag.m_128471_("HellpodCapReleased") else phase.ordinal >= Phase.DEPLOYING.ordinal)
        // If neither key is present, restY keeps its current value, possibly NaN, for ensureRestY
        // to fill.
        restY = when {
            tag.m_128441_("HellpodRestY") -> tag.m_128459_("HellpodRestY")
            tag.m_128441_("sbw_helldiver:rest_y") -> tag.m_128459_("sbw_helldiver:rest_y")
            else -> restY
        }
        f_19804_.m_135381_(DATA_REST_Y, restY.toFloat())
        f_19794_ = phase == Phase.FALLING
    }

    /**
     * The pod's current y becomes the start height, so position it before calling; this also
     * replaces any rest height ensureRestY set.
     */
    fun scheduleArrival(surfaceY: Double, arrivalGameTime: Long) {
        restY = surfaceY - HelldiversConfig.effectiveBurialDepth() + profile.podHeight
        f_19804_.m_135381_(DATA_REST_Y, restY.toFloat())
        scheduledStartY = m_20186_()
        scheduledLaunch = m_9236_().m_46467_()
        // The arrival is at least one tick after launch, so duration is never 0.
        scheduledArrival = arrivalGameTime.coerceAtLeast(scheduledLaunch + 1)
        syncFlight()
    }

    /**
     * Moves the landing point without touching the schedule; scheduledHeight reads the synced rest
     * height, so the rest of the curve bends to the new target.
     */
    protected fun retargetSurface(surfaceY: Double) {
        restY = surfaceY - HelldiversConfig.effectiveBurialDepth() + profile.podHeight
        f_19804_.m_135381_(DATA_REST_Y, restY.toFloat())
    }

    /**
     * Publishes the whole schedule, including the brake height read at the time of the call, which
     * scheduledHeight reads on both sides.
     */
    private fun syncFlight() {
        f_19804_.m_135381_(DATA_LAUNCH, scheduledLaunch)
        f_19804_.m_135381_(DATA_ARRIVAL, scheduledArrival)
        f_19804_.m_135381_(DATA_START_Y, scheduledStartY.toFloat())
        f_19804_.m_135381_(DATA_BRAKE_DISTANCE, scheduledBrakingHeight.toFloat())
    }

    /** Height on the synced schedule: a linear fall, then the braking tail over the last braking ticks. */
    fun scheduledHeight(gameTime: Double): Double {
        val start = f_19804_.m_135370_(DATA_LAUNCH)
        val arrival = impactDeadline
        // A duration of 1 gives braking 1 and constantTicks 0, so the whole flight uses the brake
        // curve.
        val duration = (arrival - start).coerceAtLeast(1L)
        val age = (gameTime - start).coerceIn(0.0, duration.toDouble())
        val braking = minOf(scheduledBrakingTicks.toLong(), maxOf(1L, duration - 1L))
        val constantTicks = duration - braking
        val startY = f_19804_.m_135370_(DATA_START_Y).toDouble()
        val distance = (startY - landingY).coerceAtLeast(0.0)
        // The brake distance is capped at the total drop, so a short fall brakes over all of it.
        val brakeDistance = minOf(f_19804_.m_135370_(DATA_BRAKE_DISTANCE).toDouble(), distance)
        return if (age < constantTicks && constantTicks > 0L) {
            // E.g. a 1000 drop, 336 brake distance and 51 linear ticks (95 - 44) give 1000 - 664 ×
            // 0.5 = 668 at age 25.5.
            landingY + (distance - (distance - brakeDistance) * age / constantTicks)
        } else {
            // E.g. 22 of 44 braking ticks left gives remaining 0.5.
            val remaining = ((duration - age) / braking).coerceIn(0.0, 1.0)
            landingY + remainingBrakeDistance(
                remaining, brakeDistance, braking,
                if (constantTicks > 0L) (distance - brakeDistance) / constantTicks else 0.0,
            )
        }
    }

    companion object {
        private val DATA_PHASE = data(EntityDataSerializers.f_135028_)
        private val DATA_PHASE_START = data(EntityDataSerializers.f_244073_)
        private val DATA_BRAKING = data(EntityDataSerializers.f_135035_)
        private val DATA_BRAKE_START = data(EntityDataSerializers.f_244073_)
        private val DATA_FIRING = data(EntityDataSerializers.f_135035_)
        private val DATA_SHOT_SERIAL = data(EntityDataSerializers.f_135028_)
        private val DATA_TURRET_YAW = data(EntityDataSerializers.f_135029_)
        private val DATA_TURRET_PITCH = data(EntityDataSerializers.f_135029_)
        private val DATA_PHASE_AGE = data(EntityDataSerializers.f_135028_)
        private val DATA_BRAKE_AGE = data(EntityDataSerializers.f_135028_)
        private val DATA_CAP_RELEASED = data(EntityDataSerializers.f_135035_)
        private val DATA_REST_Y = data(EntityDataSerializers.f_135029_)
        private val DATA_LAUNCH = data(EntityDataSerializers.f_244073_)
        private val DATA_ARRIVAL = data(EntityDataSerializers.f_244073_)
        private val DATA_START_Y = data(EntityDataSerializers.f_135029_)
        private val DATA_BRAKE_DISTANCE = data(EntityDataSerializers.f_135029_)
        /**
         * Every key is registered against AbstractHellpodEntity.
         */
        private fun <T> data(serializer: EntityDataSerializer<T>): EntityDataAccessor<T> = SynchedEntityData.m_135353_(AbstractHellpodEntity::class.java, serializer)
        const val IGNITE_TICKS = 9
        const val DESTROY_CLOSE_TICKS = 8
        const val CLOSED_LINGER_TICKS = 200
        const val SCHEDULED_BRAKE_TICKS = 44
        /**
         * Added to the spawn height when a default descent is placed.
         */
        const val ORIGIN_ABOVE_BOTTOM = 5.5456
        /**
         * Length in ticks of the default descent built by tickFalling.
         */
        const val FALL_TICKS = 95

        /** Descent start height above the surface; never below 720. */
        fun descentSpawnHeight(): Int = maxOf(720, HelldiversConfig.spawnHeight.get())

        /** Height above the landing point at which braking begins; never below 336. */
        fun descentBrakeHeight(): Double {
            // The brake height is used for the synced brake distance, then capped by the actual
            // drop in scheduledHeight.
            return maxOf(336.0, HelldiversConfig.brakeHeight.get().toDouble())
        }
    }
}
