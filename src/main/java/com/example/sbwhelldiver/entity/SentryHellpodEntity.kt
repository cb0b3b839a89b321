/*
 * Runs a deployed sentry turret on the server. On each active tick it picks or keeps a hostile
 * target, aims the turret at it, checks alignment and line of sight, and fires through the gun
 * data. Tesla, laser, mortar and flame profiles each have their own tick path, and all other
 * profiles share the gun path. Ammunition lives in the gun data's clip, and rocket profiles add a
 * reserve that refills the clip after a timed reload. Clocks for shots, bursts, laser heat, tesla
 * charge, napalm and the gatling rotor keep the timing state, and their results are pushed into
 * synced entity data so the client can chase the server's aim and show the weapon's state. Damage,
 * death, retraction and save/load adjust this state, and ammunition is clamped to the turret
 * configuration whenever that configuration is reapplied.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.data.gun.GunData
import com.atsuishio.superbwarfare.data.gun.GunProp
import com.atsuishio.superbwarfare.data.gun.ShootParameters
import com.atsuishio.superbwarfare.data.gun.value.ReloadState
import com.atsuishio.superbwarfare.tools.CustomExplosion
import com.atsuishio.superbwarfare.tools.forceHurt
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.marking.TargetMarks
import net.minecraft.core.Direction
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import org.joml.Vector3d
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Deployed weapon platform shared by every sentry profile.
 *
 * Ammunition is owned, debited, and reloaded by SBW's own [GunData]. The only
 * ammunition value this class keeps itself is a reserve pool for rocket turrets.
 *
 * Targeting and firing run on the server; the client interpolates the turret
 * toward the replicated server aim.
 */
class SentryHellpodEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {

    /**
     * Current target, kept between ticks. updateTarget replaces it when it fails validTarget, when
     * a rescan is due, or when a mark resolves to an entity. Death, laser overheat and a mortar
     * mark change clear it.
     */
    private var target: LivingEntity? = null
    /**
     * Read-only view of the current target for code outside this class.
     */
    internal val selectedTarget: LivingEntity? get() = target
    /**
     * Centre the current mortar burst aims at. It is kept while shots of the burst remain so later
     * shells reuse it, and it is saved and loaded with the entity.
     */
    private var mortarBurstPoint: Vec3? = null
    /**
     * Scattered impact point chosen for the next shell. It is cleared after a shot and whenever
     * the ballistic solution or path check fails, so the next attempt scatters a fresh point.
     */
    private var mortarShotPoint: Vec3? = null
    /**
     * Serial of the mark the mortar last followed. Any change, including to or from no mark,
     * clears both mortar points and the target.
     */
    private var mortarMarkSerial: Long? = null
    /**
     * Set once the gatling has fired in the current engagement; while set it
     * keeps firing without re-checking alignment and line of sight.
     */
    private var gatlingEngaged: Boolean = false
    /**
     * Turns the weapon's RPM into a number of shots per tick for the shared gun path.
     * resetFireClock resets it whenever a tick does not fire.
     */
    private val shotClock = ShotClock()
    /**
     * Schedules bursts for the cannon and the mortar. Its remaining-shot count and cooldown are
     * saved and restored with clamping.
     */
    private val burstClock = BurstClock()
    /**
     * Heat and state machine for the laser. Its heat and state are mirrored into synced data by
     * syncLaser.
     */
    private val laserClock = LaserClock()
    /**
     * Charge and discharge state for the tesla. Its state and age are mirrored into synced data by
     * syncTesla.
     */
    private val teslaClock = TeslaClock()
    /**
     * Ticks until the next idle ground arc. It starts at 20, is reset to a value from 20 to 60
     * after each idle arc, and is clamped to 1..60 when loaded.
     */
    private var idleArcTicks = 20
    /**
     * Fuel-feed state for the flame profile. Its ordinal is written to DATA_FLAME_STATE after
     * every advance and on reset.
     */
    private val flameClock = FlameClock()
    /**
     * The synced ordinal is clamped into 0..2 before it indexes the enum entries.
     */
    val teslaState: TeslaClock.State
        get() = TeslaClock.State.entries[f_19804_.m_135370_(DATA_TESLA_STATE).coerceIn(0, 2)]
    /**
     * Age of the tesla clock, as last pushed by syncTesla.
     */
    val teslaChargeAge: Int
        get() = f_19804_.m_135370_(DATA_TESLA_AGE)
    /**
     * The most recently published arc tag. publishTeslaArc reads its Serial to number the next
     * tag.
     */
    val teslaArcData: CompoundTag
        get() = f_19804_.m_135370_(DATA_TESLA_ARC)

    /**
     * Entity position at the partial tick, raised by the profile's aim height. It is the first
     * point of every arc that gets published.
     */
    fun teslaOrigin(partial: Float = 1f): Vec3 =
        m_20318_(partial).m_82520_(0.0, profile.aimHeight, 0.0)

    /**
     * Called after every change to the tesla clock, so the state and age the client reads match
     * the server.
     */
    private fun syncTesla() {
        f_19804_.m_135381_(DATA_TESLA_STATE, teslaClock.state.ordinal)
        f_19804_.m_135381_(DATA_TESLA_AGE, teslaClock.age)
    }

    /** Publishes the arc geometry as plain tag data. */
    private fun publishTeslaArc(points: List<Vec3>, damaging: Boolean) {
        // Each publish builds a fresh tag whose Serial is one more than the last one. This way two
        // arcs with identical points can still be told apart. Points are flattened into numbered
        // keys, and Count tells how many there are. For example, two points give Count 2 and the
        // keys X0, Y0, Z0, X1, Y1 and Z1.
        val tag = CompoundTag().apply {
            m_128405_("Serial", teslaArcData.m_128451_("Serial") + 1)
            m_128379_("Attack", damaging)
            m_128405_("Count", points.size)
            m_128356_("Time", m_9236_().m_46467_())
            points.forEachIndexed { index, point ->
                m_128347_("X$index", point.f_82479_)
                m_128347_("Y$index", point.f_82480_)
                m_128347_("Z$index", point.f_82481_)
            }
        }
        // Replacing the whole tag is what changes the synced value; the tag is never mutated in
        // place.
        f_19804_.m_135381_(DATA_TESLA_ARC, tag)
    }
    // Beam state is also exposed so the client renders the capacitor gauge.
    val laserHeat: Float get() = f_19804_.m_135370_(DATA_LASER_HEAT)
    /**
     * The synced ordinal is clamped into 0..3 before it indexes the enum entries.
     */
    val laserState: LaserClock.State get() = LaserClock.State.entries[f_19804_.m_135370_(DATA_LASER_STATE).coerceIn(0, 3)]
    /** Measured beam length and muzzle backoff, replicated for the beam model. */
    val beamLength: Float get() = f_19804_.m_135370_(DATA_LASER_LENGTH)
    val laserBackoff: Float get() = f_19804_.m_135370_(DATA_LASER_BACKOFF)
    /** Capacitor past the warning band; keyed to the replicated heat so the
     *  alarm rides the same state the gauge already syncs. */
    val laserAlarm: Boolean get() = laserHeat.toDouble() >= LaserClock.WARNING_HEAT - 1.0e-4

    /**
     * Heat is narrowed to a float for syncing. This is called after each change to the laser clock
     * so the gauge, the state and laserAlarm follow the server.
     */
    private fun syncLaser() {
        f_19804_.m_135381_(DATA_LASER_HEAT, laserClock.heat.toFloat())
        f_19804_.m_135381_(DATA_LASER_STATE, laserClock.state.ordinal)
    }

    /** Napalm state, replicated as the enum ordinal. */
    val flameState: FlameClock.State
        get() = FlameClock.State.entries[f_19804_.m_135370_(DATA_FLAME_STATE).coerceIn(0, 3)]

    /**
     * The clock reset and the synced 0 are written together, so the replicated state never
     * disagrees with the reset clock.
     */
    private fun extinguishFlame() {
        flameClock.reset()
        f_19804_.m_135381_(DATA_FLAME_STATE, 0)
    }
    /**
     * Rocket-only ammunition pool that refills the clip through finishReload. Configuration
     * application, activation and loading set it to 0 for every other profile.
     */
    private var reserve: Int = 0
    /**
     * Counts down once per reloading tick. reloadAge is derived from it on the server.
     */
    private var reloadTicksLeft: Int = 0
    /**
     * Set to zero when the clip is empty or there is no target, and kept across save and load.
     */
    private var spinTicks: Int = 0
    /**
     * Only ejectCasing increases this count, and loading restores it from NBT.
     */
    var ejectedCasingCount = 0
        private set

    /**
     * Server-side flywheel. tickRotor advances it and publishes its angle through
     * DATA_ROTOR_ANGLE.
     */
    val rotorClock = RotorClock()
    /**
     * Set by tickRotor and cleared at the start of each entity tick. This lets the end of the tick
     * tell whether the rotor was already stepped.
     */
    private var rotorStepped = false
    val rotorAngle: Float
        get() = f_19804_.m_135370_(DATA_ROTOR_ANGLE)

    /**
     * Client copies of the synced rotor angle. The previous value holds the sample from the last
     * tick for interpolation.
     */
    private var visualRotorAngle = 0f
    private var previousRotorAngle = 0f

    /**
     * Linear interpolation between the previous and current samples. For example, previous 10,
     * current 30 and partial 0.5 give 20.
     */
    fun interpolatedRotorAngle(partial: Float): Float =
        Mth.m_14179_(partial, previousRotorAngle, visualRotorAngle)

    /** Client's last seen phase; null until the first interpolation step. */
    private var clientAimPhase: Phase? = null

    /**
     * Only the DEPLOYING-to-ACTIVE transition snaps the pose. Mortars rest with the barrel at -70
     * and other profiles rest level. The previous rotations are set equal as well, so nothing is
     * interpolated from the old pose.
     */
    override fun onClientPhaseChanged(next: Phase) {
        // The client snaps to the rest pose once when deployment finishes.
        if (next == Phase.ACTIVE && clientAimPhase == Phase.DEPLOYING) {
            setTurretYRot(0f)
            setTurretXRot(if (profile.isMortar) -70f else 0f)
            setTurretYRotO(getTurretYRot())
            setTurretXRotO(getTurretXRot())
        }
        // Stored so the next phase change, and tickClient, can compare against it.
        clientAimPhase = next
    }

    /**
     * Shifts the synced rotor angle into the interpolation pair first, then moves the turret
     * toward the server aim while the platform is active or destroyed.
     */
    override fun tickClient() {
        previousRotorAngle = visualRotorAngle
        visualRotorAngle = rotorAngle
        // Drive the turret from the server's replicated aim: snap on the
        // first sample, then chase it at the turret's own turn speed.
        if (phase == Phase.ACTIVE || phase == Phase.DESTROYED) {
            val wantedYaw = f_19804_.m_135370_(DATA_SERVER_TURRET_YAW)
            val wantedPitch = f_19804_.m_135370_(DATA_SERVER_TURRET_PITCH)
            if (clientAimPhase == null) {
                setTurretYRot(wantedYaw)
                setTurretXRot(wantedPitch)
                setTurretYRotO(getTurretYRot())
                setTurretXRotO(getTurretXRot())
            } else {
                // Each tick the yaw moves from the previous yaw by the wrapped difference, clamped
                // to the yaw turn speed. Pitch is clamped the same way but not wrapped. For
                // example, with a turn speed of 5, a 20° difference moves 5 this tick.
                val wrappedYaw = Mth.m_14177_(wantedYaw - getTurretYRotO())
                setTurretYRot(getTurretYRotO() + wrappedYaw.coerceIn(-getTurretTurnYSpeed(), getTurretTurnYSpeed()))
                val deltaPitch = wantedPitch - getTurretXRotO()
                setTurretXRot(getTurretXRotO() + deltaPitch.coerceIn(-getTurretTurnXSpeed(), getTurretTurnXSpeed()))
            }
        }
        // This is set on every client tick, so the snap branch above runs only when the very first
        // client tick already sees ACTIVE or DESTROYED.
        clientAimPhase = phase
    }
    /**
     * On the client this reads the synced age. On the server it is derived from the countdown. For
     * example, reloadTicks 40 with 30 ticks left gives age 10.
     */
    val reloadAge: Int
        get() = if (m_9236_().f_46443_) f_19804_.m_135370_(DATA_RELOAD_AGE) else profile.reloadTicks - reloadTicksLeft
    val reserveRemaining: Int
        get() = reserve

    /**
     * Registers a default for each synced key this class adds, after the parent's keys. Each key
     * must be defined here before anything reads or writes it.
     */
    override fun m_8097_() {
        super.m_8097_()
        f_19804_.m_135372_(DATA_RELOADING, false)
        f_19804_.m_135372_(DATA_RELOAD_START, 0L)
        f_19804_.m_135372_(DATA_RELOAD_AGE, 0)
        f_19804_.m_135372_(DATA_SPINNING, false)
        f_19804_.m_135372_(DATA_CLIP, 0)
        f_19804_.m_135372_(DATA_ROTOR_ANGLE, 0.0f)
        f_19804_.m_135372_(DATA_SERVER_TURRET_YAW, 0.0f)
        f_19804_.m_135372_(DATA_SERVER_TURRET_PITCH, 0.0f)
        f_19804_.m_135372_(DATA_FLAME_STATE, 0)
        f_19804_.m_135372_(DATA_LASER_STATE, 0)
        f_19804_.m_135372_(DATA_LASER_HEAT, 0f)
        f_19804_.m_135372_(DATA_LASER_LENGTH, 0f)
        f_19804_.m_135372_(DATA_LASER_BACKOFF, 0f)
        f_19804_.m_135372_(DATA_TESLA_STATE, 0)
        f_19804_.m_135372_(DATA_TESLA_AGE, 0)
        f_19804_.m_135372_(DATA_TESLA_ARC, CompoundTag())
    }

    // ── Synced display state ──

    val reloading: Boolean get() = f_19804_.m_135370_(DATA_RELOADING)
    /**
     * True while the gatling rotor is being driven, as last written by tickRotor or the idle
     * paths.
     */
    val spinning: Boolean get() = f_19804_.m_135370_(DATA_SPINNING)
    /**
     * Client-visible copy of the clip. It is updated after every shot, reload, clamp and
     * activation.
     */
    val clipRemaining: Int get() = f_19804_.m_135370_(DATA_CLIP)

    // ── Assignment receipt ──

    private var initializedAmmo = false
    /**
     * Compared with the global revision on each server tick; any mismatch reapplies the
     * configuration.
     */
    private var appliedConfigRevision = -1

    // ── Configured limits ──

    private fun getConfiguredAmmo(): Int {
        // The configured ammunition is used when present; otherwise the profile's total applies.
        val ammunition = turretConfig?.ammunition?.get()
        return if (ammunition != null) ammunition else profile.totalAmmo
    }

    /**
     * The configuration may transform the profile's burst interval. Without a configuration the
     * profile value is used unchanged.
     */
    private fun burstInterval(): Double {
        val settings = turretConfig
        return settings?.burstInterval(profile.burstInterval) ?: profile.burstInterval
    }

    /**
     * Passes the profile's pause through the same configuration method as the interval, falling
     * back to the raw pause when there is no configuration.
     */
    private fun burstPause(): Double {
        val settings = turretConfig
        return settings?.burstInterval(profile.burstPause) ?: profile.burstPause
    }

    /**
     * Applies the turret configuration to the live [GunData]. Once ammunition
     * is initialized, the clip and the rocket reserve are clamped to the
     * configured capacity. Health is capped after the configuration lowers
     * the maximum.
     */
    private fun applyTurretConfig() {
        // Without a turret configuration nothing is applied, and the revision is not recorded
        // either.
        val settings = turretConfig ?: return
        modifyGunData(WEAPON_NAME) { gun ->
            settings.applyWeapon(gun)
            // Clamping happens only after ammunition has been initialized, and only for profiles
            // that keep a clip. Capacity is the smaller of the magazine and the configured
            // ammunition. For example, magazine 30, configured 20 and clip 25 give clip 20. A
            // rocket reserve then falls to at most 20 - 20 = 0.
            if (initializedAmmo && !profile.isLaser && !profile.isTesla) {
                val magazine = (gun.get(GunProp.MAGAZINE) as Number).toInt()
                val clip = gun.ammo.get()
                val capped = clip.coerceIn(0, minOf(magazine, getConfiguredAmmo()))
                gun.ammo.set(capped)
                reserve = if (profile.isRocket) {
                    reserve.coerceIn(0, (getConfiguredAmmo() - capped).coerceAtLeast(0))
                } else 0
                f_19804_.m_135381_(DATA_CLIP, capped)
            }
        }
        // A configuration that lowers the maximum can leave current health above it, so health is
        // capped here.
        if (health > maxHealth) health = maxHealth
        // Recording the revision stops the tick loop from reapplying until the revision changes
        // again.
        appliedConfigRevision = TurretConfigs.revision
    }

    override fun m_8119_() {
        // A configuration change bumps the revision; live sentries pick it
        // up on their next server tick.
        if (!m_9236_().f_46443_ && appliedConfigRevision != TurretConfigs.revision) {
            applyTurretConfig()
        }
        // The gatling rotor is stepped at most once per server tick.
        rotorStepped = false
        // Timing probe for a fully destroyed wreck, enabled only by the
        // smoke-test system property.
        val probeWreckTick = !m_9236_().f_46443_ &&
            phase == Phase.DESTROYED && health <= -maxHealth &&
            java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest")
        // The start time is only taken when the probe is enabled.
        val probeStartNs = if (probeWreckTick) System.nanoTime() else 0L
        // The parent tick runs between the probe start and the log, so the logged time covers it.
        super.m_8119_()
        // Mirror the server's turret angles for client interpolation.
        if (!m_9236_().f_46443_) {
            // Copied after the parent tick, so any turret rotation set during that tick is what
            // the client chases.
            f_19804_.m_135381_(DATA_SERVER_TURRET_YAW, getTurretYRot())
            f_19804_.m_135381_(DATA_SERVER_TURRET_PITCH, getTurretXRot())
        }
        if (probeWreckTick) {
            LOGGER.info(
                "WRECK_SERVER_PROFILE: ms={}, phase={}",
                (System.nanoTime() - probeStartNs) / 1_000_000.0, phase
            )
        }
        // A gatling whose rotor was not stepped this tick spins down.
        if (!m_9236_().f_46443_ && profile.isGatling && !rotorStepped) tickRotor(false)
    }

    /** Steps the flywheel once per server tick and publishes its angle. */
    private fun tickRotor(spin: Boolean): Int {
        // Non-gatling profiles never step the rotor and get zero shots. Otherwise the shot count
        // comes from the rotor clock, given the spin flag and the weapon's RPM.
        if (!profile.isGatling) return 0
        // Marks the rotor as stepped for this tick, so the spin-down at the end of the entity tick
        // is skipped.
        rotorStepped = true
        f_19804_.m_135381_(DATA_SPINNING, spin)
        val shots = rotorClock.advance(spin, vehicleWeaponRpm(WEAPON_NAME))
        f_19804_.m_135381_(DATA_ROTOR_ANGLE, rotorClock.angle.toFloat())
        return shots
    }

    // ── Damage control ──

    override fun m_6469_(source: DamageSource, amount: Float): Boolean {
        // Client calls, removed entities and wrecks take no damage.
        if (m_9236_().f_46443_ || m_213877_() || isWreck) return false
        if (phase == Phase.DONE || phase == Phase.SPENT) return false
        // Infinite, NaN and non-positive amounts are rejected, as is any source the entity is
        // invulnerable to.
        if (amount.isInfinite() || amount.isNaN() || amount <= 0f || m_6673_(source)) return false
        val explosion = source.m_269533_(DamageTypeTags.f_268415_)
        // Non-explosive damage from a non-player goes through the parent. It counts as accepted if
        // the parent reports success or health actually dropped.
        val accepted = if (!explosion && source.m_7639_() !is Player) {
            val before = health
            super.m_6469_(source, amount) || health < before
        } else {
            // Explosions and player attacks are applied directly: blasts are
            // scaled by the configured explosion resistance, everything else
            // by the damage modifier.
            setLastDamageSource(source)
            setLastDamageStamp(m_9236_().m_46467_())
            source.m_7639_()?.let { setLastAttackerUUID(it.m_20149_()) }
            val scale = if (explosion) {
                val turretConfig = this.turretConfig
                // Without a configuration the resistance defaults to 0.5, halving blasts. For
                // example, 20 blast damage with resistance 0.25 deals 15.
                val resistance = turretConfig?.explosionResistance?.get() ?: 0.5
                amount * (1.0 - resistance).toFloat()
            } else {
                getDamageModifier().compute(this@SentryHellpodEntity, source, amount)
            }
            // Both direct branches report the scaled damage through onHurt with sending enabled.
            onHurt(scale, source.m_7639_(), true)
            true
        }
        // Any accepted hit that brings health to zero or below triggers destroy.
        if (accepted && health <= 0f) destroy()
        return accepted
    }

    /**
     * Sent damage is passed on only while the pod is neither spent nor finished.
     */
    override fun onHurt(amount: Float, attacker: Entity?, send: Boolean) {
        // Unsent positive damage only registers on a wreck; spent and
        // finished pods take none.
        if (!send && amount > 0f && !isWreck) return
        if (phase == Phase.SPENT || phase == Phase.DONE) return
        super.onHurt(amount, attacker, send)
    }

    override fun m_142687_(reason: Entity.RemovalReason) {
        // Discarding a fully destroyed wreck turns it into a spent pod
        // instead of removing it.
        if (reason == Entity.RemovalReason.DISCARDED &&
            phase == Phase.DESTROYED && isWreck && health <= -maxHealth
        ) {
            if (!m_9236_().f_46443_) {
                // The spent pod is left intact, with full health and no wreck flag.
                isWreck = false
                health = maxHealth
                enterPhase(Phase.SPENT)
            }
            // Returning here skips the parent's removal, so the entity stays in the world.
            return
        }
        super.m_142687_(reason)
    }

    /**
     * First death leaves a wreck. A flame sentry leaves no wreck: it is spent
     * at once and its fuel bursts.
     */
    override fun destroy() {
        // Runs only on the server and only for a live entity.
        if (m_9236_().f_46443_ || m_213877_()) return
        // An already dead platform must not restart its shutdown.
        if (phase in listOf(Phase.DESTROYED, Phase.SPENT, Phase.DONE)) return
        // A flame sentry drops its target, restores full health as a spent pod, then bursts its
        // fuel and drops wreckage loot.
        if (profile.isFlame) {
            target = null
            isWreck = false
            health = maxHealth
            enterPhase(Phase.SPENT)
            burstFuel()
            generateWreckageLoot()
            return
        }
        // Health is set to 1 both before and after the parent call, so the wreck keeps 1 health
        // whatever the parent does.
        isWreck = true
        health = 1f
        super.destroy()
        health = 1f
        target = null
        // Every weapon clock is stopped and re-synced before the phase changes, so the client
        // shows no leftover beam, charge or flame.
        laserClock.stop()
        syncLaser()
        teslaClock.reset()
        syncTesla()
        extinguishFlame()
        enterPhase(Phase.DESTROYED)
    }

    /**
     * Flame sentry death: the fuel damages everything nearby, explodes
     * without breaking blocks, and sets a ground fire on open floor below.
     */
    private fun burstFuel() {
        // Only a server level can deal damage and spawn the explosion.
        val server = m_9236_() as? ServerLevel ?: return
        val center = m_20182_().m_82520_(0.0, 0.1, 0.0)
        // The damage source names this entity, with the last attacker as the living cause when
        // there is one.
        val source = server.m_269111_().m_269036_(this, lastAttacker as? LivingEntity)
        // A cube with a half-size of 4 around a point just above the pod.
        val reach = AABB(center, center).m_82400_(4.0)
        server.m_6249_(this, reach) { !it.m_213877_() && !it.m_6128_() }
            .forEach { body ->
                val amount = SentryExplosion.damageAt(
                    SentryExplosion.distanceToBody(center, body.m_20191_()),
                    60f, 0.4, 4.0
                )
                // Bodies for which damageAt gives zero or less are skipped.
                if (!(amount <= 0f)) {
                    // The burst ignores the victim's hurt cooldown.
                    val saved = body.f_19802_
                    try {
                        body.f_19802_ = 0
                        body.forceHurt(source, amount)
                    } finally {
                        body.f_19802_ = saved
                    }
                }
            }
        // The blast itself deals no damage and keeps blocks.
        CustomExplosion.Builder(this)
            .attacker(lastAttacker)
            .position(center)
            .radius(4f)
            .damage(0f)
            .keepBlock()
            .explode()
        // 48 particles are spread around a point 0.3 above the blast centre.
        server.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 48, 0.8, 0.4, 0.8, 0.08)

        // Only a floor facing up catches fire.
        val floor = server.m_45547_(ClipContext(
            m_20182_().m_82520_(0.0, 0.5, 0.0), m_20182_().m_82520_(0.0, -4.0, 0.0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this
        ))
        if (floor.m_6662_() == HitResult.Type.BLOCK && floor.m_82434_() == Direction.UP) {
            // The fire's size is 3 plus a random fraction, so it falls between 3 and 4.
            GroundFireEntity.create(server, floor.m_82450_(), this, 3.0 + f_19796_.m_188500_())
        }
    }

    override fun onActivated() {
        // Runs once. The flag is also restored on load, so a reloaded active sentry keeps its
        // saved clip.
        if (initializedAmmo) return
        applyTurretConfig()
        initializedAmmo = true
        burstClock.reset()
        setTurretYRot(0f)
        setTurretYRotO(getTurretYRot())
        // The barrel pitch and the stored aim pitch have opposite signs. For example, a resting
        // mortar barrel at -70 stores an aim pitch of 70.
        setTurretXRot(if (profile.isMortar) -70f else 0f)
        setTurretXRotO(getTurretXRot())
        turretAimPitch = -getTurretXRot()

        // A tesla has no clip and faces yaw 0, so it skips shoot-vector aiming and any gun-data
        // change.
        if (profile.isTesla) {
            turretAimYaw = 0f
            f_19804_.m_135381_(DATA_CLIP, 0)
            return
        }

        val shoot = getShootVec(WEAPON_NAME, 1f)
        // The initial aim yaw comes from atan2(x, z) of the shoot vector. For example, a vector
        // along +Z gives 0 and one along +X gives 90.
        turretAimYaw = Math.toDegrees(atan2(shoot.f_82479_, shoot.f_82481_)).toFloat()

        if (profile.isLaser || profile.isTesla) {
            f_19804_.m_135381_(DATA_CLIP, 0)
            return
        }

        // Fill SBW's clip; for rockets the rest of the configured ammunition
        // becomes the reserve.
        modifyGunData(WEAPON_NAME) { gun ->
            val magazine = (gun.get(GunProp.MAGAZINE) as Number).toInt()
            // The clip is the magazine, limited by the configured ammunition. For example,
            // magazine 6 with 20 configured gives clip 6, and a rocket reserve of 14.
            val clip = magazine.coerceIn(0, getConfiguredAmmo())
            gun.ammo.set(clip)
            reserve = if (profile.isRocket) (getConfiguredAmmo() - clip).coerceAtLeast(0) else 0
            // Clear any other ammunition and reload state the gun may hold.
            gun.virtualAmmo.set(0)
            gun.backupAmmoCount.set(0)
            gun.reload.setState(ReloadState.NOT_RELOADING)
            gun.reload.setTime(0)
            gun.shootTimer.set(0)
            f_19804_.m_135381_(DATA_CLIP, clip)
        }
    }

    // ── Ticking ──

    override fun tickActive() {
        // A wreck does nothing. Each special profile runs its own tick and returns, so the code
        // below serves only the remaining gun profiles.
        if (isWreck) return
        if (profile.isTesla) { tickTesla(); return }
        if (profile.isLaser) { tickLaser(); return }
        if (profile.isMortar) { tickMortar(); return }
        if (profile.isFlame) { tickFlame(); return }

        // While reloading, the rotor spins down and the fire clock resets. The countdown advances
        // and its age is synced, and finishReload runs on the tick it reaches zero.
        if (reloading) {
            tickRotor(false)
            resetFireClock()
            reloadTicksLeft--
            f_19804_.m_135381_(DATA_RELOAD_AGE, reloadAge)
            if (reloadTicksLeft <= 0) finishReload()
            return
        }

        val gun = getGunData(WEAPON_NAME) ?: return

        // With an empty clip the turret idles. Only a rocket turret with reserve left starts a
        // reload.
        if (gun.ammo.get() <= 0) {
            tickRotor(false)
            resetFireClock()
            f_19804_.m_135381_(DATA_SPINNING, false)
            spinTicks = 0
            if (profile.isRocket && reserve > 0) startReload()
            return
        }

        // The target is fully rescanned every tenth active tick; in between, a still-valid target
        // is kept.
        updateTarget(activeTicks % 10 == 0)
        val enemy = target
        if (enemy == null) {
            tickRotor(false)
            resetFireClock()
            spinTicks = 0
            f_19804_.m_135381_(DATA_SPINNING, false)
            return
        }
        aimAt(enemy)

        val muzzle = getShootPos(WEAPON_NAME, 1f)
        val direction = getShootVec(WEAPON_NAME, 1f).m_82541_()
        // Alignment and line of sight are tested from the firing origin, not the raw muzzle.
        val origin = firingOrigin(enemy, muzzle, direction)
        // The length check avoids normalising a near-zero vector. Rockets need a dot product of at
        // least cos 4°, about 0.9976.
        val aligned = if (profile.isRocket) {
            // Rockets only need the barrel within 4° of the target.
            val toward = muzzle.m_82505_(enemy.m_20191_().m_82399_())
            toward.m_82556_() > 1.0e-3 &&
                direction.m_82526_(toward.m_82541_()) >= cos(Math.toRadians(4.0))
        } else {
            SentryAim.aligned(origin, direction, enemy.m_20191_())
        }
        // An engaged gatling keeps firing without re-checking alignment or
        // line of sight.
        val engagedSweep = profile.isGatling && gatlingEngaged
        // Any tick that misses alignment or sight stops the rotor and resets the fire clock, which
        // ends the engagement.
        if (!engagedSweep) {
            if (!aligned) {
                tickRotor(false)
                resetFireClock()
                return
            }
            if (!clearSight(origin, enemy.m_20191_().m_82399_())) {
                tickRotor(false)
                resetFireClock()
                return
            }
        }

        // Firing needs a server level.
        val server = m_9236_() as? ServerLevel ?: return
        // The gatling takes its shot count from the rotor, the cannon from the burst clock, and
        // every other gun from the RPM shot clock.
        val shots = when {
            profile.isGatling -> tickRotor(true)
            profile.isCannon -> burstClock.advance(
                profile.burstSize,
                burstInterval(),
                burstPause(),
                m_9236_().m_46467_()
            )
            else -> shotClock.advance(vehicleWeaponRpm(WEAPON_NAME))
        }
        // The shoot timer is cleared before each scheduled shot, so the gun data's own rate limit
        // does not swallow shots the clock already scheduled.
        repeat(shots) { _ ->
            var fired = false
            modifyGunData(WEAPON_NAME) { data ->
                data.shootTimer.set(0)
                if (data.ammo.get() > 0 && data.canShoot(getAmmoSupplier())) {
                    val before = data.ammo.get()
                    // Diagnostic logging, only when the smoke-test property is set and shotSerial
                    // is 0, 10 or 100.
                    if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") &&
                        listOf(0, 10, 100).contains(shotSerial)
                    ) {
                        LOGGER.info(
                            "SERVER_MUZZLE_STATE {}: entity={} muzzle={} barrelPitch={} aimPitch={} bodyPitch={} roll={}",
                            profile.id, m_20182_(), getShootPos(WEAPON_NAME, 1f),
                            getTurretXRot(), turretAimPitch, m_146909_(), getRoll()
                        )
                    }
                    // The origin and direction are recomputed at shot time rather than reusing the
                    // values from before the aim.
                    data.shoot(
                        ShootParameters(
                            getAmmoSupplier(), this@SentryHellpodEntity, server,
                            firingOrigin(enemy, getShootPos(WEAPON_NAME, 1f), getShootVec(WEAPON_NAME, 1f)),
                            getShootVec(WEAPON_NAME, 1f), data,
                            (data.get(GunProp.SPREAD) as Number).toDouble(),
                            false,
                            // Gatling rounds are fired without a tracked target.
                            if (profile.isGatling)
                                null else enemy.m_20148_(),
                            if (profile.isGatling)
                                null else enemy.m_20191_().m_82399_()
                        )
                    )
                    // A shot counts only if it consumed ammunition.
                    fired = data.ammo.get() < before
                    f_19804_.m_135381_(DATA_CLIP, data.ammo.get())
                }
            }
            // Only a shot that spent ammunition engages the gatling sweep, counts as fired, and
            // ejects a casing.
            if (fired) {
                if (profile.isGatling) {
                    gatlingEngaged = true
                }
                markFired()
                ejectCasing(server)
            }
        }
    }

    private fun tickTesla() {
        // Runs only on the server.
        if (m_9236_().f_46443_) return
        // The tesla turret stays fixed at zero yaw and pitch and never aims.
        setTurretYRot(0f)
        setTurretYRotO(0f)
        setTurretXRot(0f)
        setTurretXRotO(0f)
        turretAimYaw = 0f
        turretAimPitch = 0f

        // The tesla acquires a fresh target every tick instead of keeping one through
        // updateTarget.
        val enemy = acquireTarget()
        target = enemy
        // Advancing with a target present charges the clock; the return value says whether it
        // discharged this tick.
        val discharged = teslaClock.advance(enemy != null)
        syncTesla()
        if (discharged && enemy != null) {
            val chain = TeslaArc.chain(this, enemy)
            // The arc runs from the tesla origin through the box centre of each chained entity, in
            // chain order.
            publishTeslaArc(listOf(teslaOrigin()) + chain.map { it.m_20191_().m_82399_() }, true)
            TeslaArc.discharge(this, chain)
            markFired()
        }
        // Idle arcs to the ground at random intervals.
        if (!discharged && teslaClock.state != TeslaClock.State.CHARGING && --idleArcTicks <= 0) {
            // A bounded random of 41 gives 0..40, so the next idle arc comes after 20 to 60 ticks.
            idleArcTicks = 20 + f_19796_.m_188503_(41)
            val origin = teslaOrigin()
            val angle = f_19796_.m_188500_() * Math.PI * 2.0
            // The ground point lies 2.5 to 6 blocks out horizontally, in a random direction, and 2
            // to 5 blocks below the origin.
            val range = 2.5 + f_19796_.m_188500_() * 3.5
            val ground = origin.m_82520_(
                cos(angle) * range,
                -2.0 - f_19796_.m_188500_() * 3.0,
                sin(angle) * range
            )
            publishTeslaArc(listOf(origin, ground), false)
        }
    }

    private fun tickLaser() {
        val server = m_9236_() as? ServerLevel ?: return
        // No periodic rescan here, so the laser keeps a valid target and validTarget extends its
        // range to the beam range.
        updateTarget()
        val enemy = target
        // An overloaded laser stops turning toward its target.
        if (enemy != null && laserClock.state != LaserClock.State.OVERLOADED) {
            aimAt(enemy)
        }

        val muzzle = getShootPos(WEAPON_NAME, 1f)
        val direction = getShootVec(WEAPON_NAME, 1f).m_82541_()
        // Without a target the raw muzzle is the origin.
        val origin = enemy?.let { firingOrigin(it, muzzle, direction) } ?: muzzle
        // Firing needs a target, alignment, and an unobstructed line from the origin to the target
        // centre.
        val aligned = enemy != null &&
            SentryAim.aligned(origin, direction, enemy.m_20191_()) &&
            clearSight(origin, enemy.m_20191_().m_82399_())

        // Cooling depends on the dimension and the biome's base temperature.
        val biome = server.m_204166_(m_20183_()).m_203334_()
        // The cooling rate depends on whether this is that one dimension and on the biome's base
        // temperature.
        val cooling = LaserClock.coolingRate(server.m_46472_() == Level.f_46429_, biome.m_47554_())

        // The clock returns whether the beam fires this tick. syncLaser follows at once, so the
        // gauge matches even on the overheat path.
        val fire = laserClock.advance(enemy != null, aligned, cooling)
        syncLaser()

        // When the clock reports destruction, the laser becomes a spent pod at full health instead
        // of a wreck, with one particle and a sound at aim height.
        if (laserClock.destroyNow) {
            // Overheating destroys the laser outright.
            target = null
            server.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + profile.aimHeight, m_20189_(), 1, 0.0, 0.0, 0.0, 0.0)
            server.m_6263_(null, m_20185_(), m_20186_() + profile.aimHeight, m_20189_(), SoundEvents.f_11913_, SoundSource.NEUTRAL, 2f, 1f)
            isWreck = false
            health = maxHealth
            enterPhase(Phase.SPENT)
            return
        }
        // A zero length tells the client there is no beam this tick.
        if (!fire) {
            f_19804_.m_135381_(DATA_LASER_LENGTH, 0f)
            return
        }

        // The beam is traced from the firing origin along the barrel direction. Its backoff and
        // length are synced before the damage is applied.
        val hit = LaserBeam.trace(this, origin, direction)
        // Replicate how far the beam starts ahead of the muzzle and how far
        // it reaches, so the client draws the server's beam.
        f_19804_.m_135381_(DATA_LASER_BACKOFF, muzzle.m_82554_(origin).toFloat())
        f_19804_.m_135381_(DATA_LASER_LENGTH, origin.m_82554_(hit.end).toFloat())
        LaserBeam.fire(this, hit, laserClock.damagePulse)
        markFired()
    }

    private fun tickFlame() {
        val server = m_9236_() as? ServerLevel ?: return
        // Fuel is read from the gun data, so a flame sentry without gun data does nothing.
        val gun = getGunData(WEAPON_NAME) ?: return
        // Seek a target, aim the nozzle at it, and spray only when aligned
        // with a clear line.
        updateTarget(activeTicks % 10 == 0)
        val enemy = target
        // Without a target there is no aim point, and the nozzle keeps its current pose.
        val aimPoint = enemy?.let(::flameAimPoint)
        if (aimPoint != null) aimAt(aimPoint)
        val muzzle = getShootPos(WEAPON_NAME, 1f)
        val direction = getShootVec(WEAPON_NAME, 1f).m_82541_()
        val origin = enemy?.let { firingOrigin(it, muzzle, direction) } ?: muzzle
        // Alignment is checked against the body box, but line of sight against the chosen aim
        // point.
        val aligned = enemy != null && aimPoint != null &&
            SentryAim.aligned(origin, direction, enemy.m_20191_()) &&
            clearSight(origin, aimPoint)

        // The clock gets the game time, whether a target exists, alignment, and the fuel left; it
        // returns whether to spray this tick.
        val spray = flameClock.advance(server.m_46467_(), enemy != null, aligned, gun.ammo.get())
        f_19804_.m_135381_(DATA_FLAME_STATE, flameClock.state.ordinal)
        if (spray) {
            // Fuel — the flamethrower's ammunition — is consumed only
            // while the jet is actually fed.
            modifyGunData(WEAPON_NAME) { data ->
                data.ammo.set((data.ammo.get() - 2).coerceAtLeast(0))
                f_19804_.m_135381_(DATA_CLIP, data.ammo.get())
            }
            FlameJet.spray(server, this, origin, direction)
            markFired()
        }
    }

    private fun tickMortar() {
        val server = m_9236_() as? ServerLevel ?: return
        val gun = getGunData(WEAPON_NAME) ?: return
        // An empty mortar does nothing at all, not even aim.
        if (gun.ammo.get() <= 0) return
        // A commanded mark takes precedence over local targeting; a new mark
        // restarts the burst.
        val mark = TargetMarks.preferred(this)
        // Any change of mark restarts the burst from scratch.
        if (mortarMarkSerial != mark?.serial) {
            mortarMarkSerial = mark?.serial
            mortarBurstPoint = null
            mortarShotPoint = null
            target = null
        }
        // A mark with an entity target replaces the local target every tick.
        if (mark?.target != null) target = TargetMarks.resolve(server, mark) as? LivingEntity
        // Mid-burst, the mortar waits until the burst clock's cooldown has run out.
        if (burstClock.remaining > 0 && burstClock.cooldownTicks(server.m_46467_()) > 0.0) return

        // Without a mark, a target is picked only when a new burst starts.
        if (mark == null) {
            // Local targeting runs only at the start of a burst or when no burst point is held. A
            // changed or lost target clears the held points.
            if (burstClock.remaining == 0 || mortarBurstPoint == null) {
                val before = target
                updateTarget(activeTicks % 10 == 0)
                if (target != before) {
                    mortarBurstPoint = null
                    mortarShotPoint = null
                }
                if (target == null) {
                    mortarBurstPoint = null
                    mortarShotPoint = null
                    return
                }
            }
        }
        // The burst point is, in order: the stored point, the mark's point, or the target's box
        // centre; with none of these, the tick ends.
        val burstPoint = mortarBurstPoint ?: mark?.let { TargetMarks.point(server, it) }
            ?: target?.m_20191_()?.m_82399_() ?: return
        // Starting a new burst solves the arc and aims the turret; later shells of the same burst
        // reuse the held point.
        if (burstClock.remaining == 0 || mortarBurstPoint == null) {
            val commandOrigin = m_20182_().m_82520_(0.0, profile.aimHeight, 0.0)
            var launchOrigin = commandOrigin
            var highArc: MortarBallistics.Solution? = null
            // Five rounds refine the launch point. Each round solves from the current origin, then
            // moves the origin to the first muzzle offset rotated by the solved pitch and heading.
            // Any failed solve ends the tick.
            repeat(5) {
                val solution = MortarBallistics.solve(launchOrigin, burstPoint) ?: return
                highArc = solution
                val pitch = asin(solution.velocity.m_82541_().f_82480_)
                val azimuth = atan2(solution.velocity.f_82479_, solution.velocity.f_82481_)
                // Move the launch point to the muzzle offset rotated by the
                // solved pitch and heading, then solve again.
                val barrel = profile.muzzleOffsets.first()
                // The offset's Y and Z are rotated by the pitch. The forward part is then split by
                // the heading into X and Z.
                val horizontal = barrel.f_82481_ * cos(pitch) - barrel.f_82480_ * sin(pitch)
                launchOrigin = commandOrigin.m_82520_(
                    sin(azimuth) * horizontal,
                    barrel.f_82480_ * cos(pitch) + barrel.f_82481_ * sin(pitch),
                    cos(azimuth) * horizontal
                )
            }
            val arc = highArc ?: return
            val wanted = arc.velocity.m_82541_()
            val vertical = Math.toDegrees(asin(wanted.f_82480_))
            // Solutions flatter than 35° or steeper than 89° are rejected and the turret holds.
            if (vertical !in 35.0..89.0) return
            turretAimYaw = Math.toDegrees(atan2(wanted.f_82479_, wanted.f_82481_)).toFloat()
            turretAimPitch = vertical.toFloat()
            driveAim()
            // Hold fire until the barrel points along the solved direction.
            if (getShootVec(WEAPON_NAME, 1f).m_82541_().m_82526_(wanted) < cos(Math.toRadians(0.12))) return
        }

        val origin = getShootPos(WEAPON_NAME, 1f)
        // A scattered impact is kept across ticks until a shot uses it, so waiting on the path
        // check does not re-roll it every tick.
        val impact = mortarShotPoint ?: chooseMortarShotPoint(server, burstPoint).also { mortarShotPoint = it }
        // The final solve starts from the real muzzle position. A failure discards the impact so a
        // new one is scattered next time.
        val arc = MortarBallistics.solve(origin, impact) ?: run { mortarShotPoint = null; return }
        // Re-check the flight path against the terrain at release time.
        if (!MortarBallistics.clearPath(server, this, origin, arc.velocity, arc.flightTicks)) {
            mortarShotPoint = null
            return
        }
        // The burst clock decides whether a shell is due now. Zero means wait.
        val scheduled = burstClock.advance(
            profile.burstSize,
            burstInterval(),
            burstPause(),
            server.m_46467_()
        )
        if (scheduled == 0) return
        var fired = false
        modifyGunData(WEAPON_NAME) { data ->
            data.shootTimer.set(0)
            // Shooting is skipped when the clip is empty or the gun data refuses to shoot.
            if (data.ammo.get() <= 0 || !data.canShoot(getAmmoSupplier())) return@modifyGunData
            val before = data.ammo.get()
            data.shoot(
                ShootParameters(
                    getAmmoSupplier(), this@SentryHellpodEntity, server,
                    origin, arc.velocity.m_82541_(), data, 0.0, false, null, null
                )
            )
            fired = data.ammo.get() < before
            f_19804_.m_135381_(DATA_CLIP, data.ammo.get())
        }
        if (fired) {
            // The burst point is kept only while shots of the burst remain, so a finished burst
            // re-targets next time.
            mortarBurstPoint = burstPoint.takeIf { burstClock.remaining > 0 }
            mortarShotPoint = null
            markFired()
            server.m_8767_(
                ParticleTypes.f_123762_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                5, 0.1, 0.1, 0.1, 0.04
            )
            server.m_8767_(
                ParticleTypes.f_123747_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0
            )
        }
    }

    private fun chooseMortarShotPoint(server: ServerLevel, center: Vec3): Vec3 {
        // Scatter around the burst point, then settle the impact onto the
        // ground below it.
        val candidate = MortarBallistics.scatterPoint(
            center, f_19796_.m_188500_(), f_19796_.m_188500_(),
            turretConfig?.scatterRadius?.get() ?: profile.mortarScatterRadius
        )
        // Surface height is read at the block column containing the scattered point.
        val surface = server.m_6924_(
            Heightmap.Types.OCEAN_FLOOR, floor(candidate.f_82479_).toInt(), floor(candidate.f_82481_).toInt()
        )
        // A column with no surface above the minimum build height keeps the raw scattered point.
        if (surface <= server.m_141937_()) return candidate
        val above = Vec3(candidate.f_82479_, surface + 1.0, candidate.f_82481_)
        val below = above.m_82520_(0.0, -2.0, 0.0)
        // A short ray from one block above the surface down to one block below finds the actual
        // supporting block. A hit is lifted by 0.01; a miss falls back to the surface height.
        val support = server.m_45547_(ClipContext(
            above, below, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this
        ))
        return if (support.m_6662_() == HitResult.Type.BLOCK) support.m_82450_().m_82520_(0.0, 0.01, 0.0)
        else Vec3(candidate.f_82479_, surface.toDouble(), candidate.f_82481_)
    }

    /** The profile's local shell offset transformed by the barrel matrix. */
    fun shellExitPosition(partial: Float = 1f): Vec3? {
        // Returns null when the profile defines no shell offset.
        val local = profile.shellOffset ?: return null
        val point = Vector3d(local.f_82479_, local.f_82480_, local.f_82481_)
        getBarrelTransform(partial).transformPosition(point)
        return Vec3(point.x, point.y, point.z)
    }

    private fun ejectCasing(server: ServerLevel) {
        // Profiles missing either the exit position or the direction eject nothing.
        val position = shellExitPosition() ?: return
        val localDirection = profile.shellDirection ?: return
        val direction = Vector3d(localDirection.f_82479_, localDirection.f_82480_, localDirection.f_82481_)
        getBarrelTransform(1f).transformDirection(direction)
        // Cannon casings leave at 0.28 to 0.34 with no lift. Others leave at 0.12 to 0.18 with an
        // extra 0.09 upward.
        val speed = (if (profile.isCannon) 0.28 else 0.12) + f_19796_.m_188500_() * 0.06
        val velocity = Vec3(
            direction.x * speed,
            direction.y * speed + if (profile.isCannon) 0.0 else 0.09,
            direction.z * speed
        )
        val particle = when {
            profile.isCannon -> ModParticles.CANNON_CASING.get()
            profile.isGatling -> ModParticles.GATLING_CASING.get()
            else -> ModParticles.MACHINE_GUN_CASING.get()
        }
        // A particle count of 0 makes the offset arguments act as the particle's velocity, scaled
        // by the final 1.0.
        server.m_8767_(
            particle, position.f_82479_, position.f_82480_, position.f_82481_,
            0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0
        )
        ejectedCasingCount++
    }

    // ── Target acquisition ──
    // The nearest valid hostile wins. Players, the owner, allies and tamed
    // animals are never targets.

    private fun seekRange(): Double =
        turretConfig?.range?.get() ?: (data().compute().seekInfo?.maxSeekRange ?: 48.0)

    /**
     * Capped at the seek range, so the minimum never exceeds the maximum.
     */
    private fun minRange(): Double =
        (turretConfig?.minimumRange?.get() ?: (data().compute().seekInfo?.minSeekRange ?: 0.0))
            .coerceAtMost(seekRange())

    // `marked` is set for commanded targets, which skip the hostility, gas
    // and laser-lock checks.
    internal fun validTarget(candidate: LivingEntity, marked: Boolean = false): Boolean {
        // The tesla's own eligibility test runs before all other checks.
        if (profile.isTesla && !TeslaArc.eligible(candidate)) return false
        if (!candidate.m_6084_() || candidate.m_213877_()) return false
        // Players, the owner and anything allied with this entity are rejected even when marked.
        if (candidate is Player || candidate == m_269323_() || candidate.m_7307_(this)) return false
        if (candidate is TamableAnimal && candidate.m_21824_()) return false
        if (!marked) {
            // Unmarked candidates must be Enemy, or any Mob while attacking neutral mobs is
            // enabled.
            val aggressive = candidate is Enemy ||
                (candidate is Mob && HelldiversConfig.attackNeutralMobs.get())
            if (!aggressive) return false
        }
        // Gas mortars skip targets that are already gassed.
        if (!marked && profile.isGasMortar && candidate.m_21023_(ModEffects.GAS.get())) return false
        // Squared distance from this entity to the candidate.
        val distance = m_20280_(candidate)
        // The laser keeps its current target out to the beam range.
        if (!marked && profile.isLaser && candidate == target) {
            // For the laser's current target this replaces both range limits and the sight check.
            return distance <= LaserClock.BEAM_RANGE * LaserClock.BEAM_RANGE
        }
        // Distances are compared squared.
        val minimum = minRange()
        // Both limits are squared. For example, seek 48 and minimum 4 accept squared distances
        // from 16 to 2304.
        if (distance > seekRange() * seekRange() || minimum * minimum > distance) return false
        // Mortars fire over terrain and need no line of sight.
        if (!profile.isMortar && !clearSight(
                m_20182_().m_82520_(0.0, profile.aimHeight, 0.0), candidate.m_20191_().m_82399_()
            )) return false
        return true
    }

    /**
     * Checks a marked point against the same band as targets, with squared distances. For example,
     * minimum 4 and seek 48 accept a point 10 away (100).
     */
    internal fun markPointInRange(point: Vec3): Boolean {
        val minimum = minRange()
        val distance = m_20238_(point)
        return minimum * minimum <= distance && distance <= seekRange() * seekRange()
    }

    private fun markedTarget(): LivingEntity? {
        val server = m_9236_() as? ServerLevel ?: return null
        // Returns null on the client, when there is no preferred mark, or when the mark does not
        // resolve to a living entity.
        val mark = TargetMarks.preferred(this) ?: return null
        return TargetMarks.resolve(server, mark) as? LivingEntity
    }

    private fun updateTarget(rescan: Boolean = false) {
        // A marked target always wins.
        markedTarget()?.let { target = it; return }
        val current = target
        // Keep the current target while it stays valid, unless a rescan is due.
        if (current == null || !validTarget(current) || rescan) {
            target = acquireTarget()
        }
    }

    /**
     * Looks through living entities in this entity's box inflated by the seek range, and keeps the
     * closest one that passes validTarget.
     */
    private fun acquireTarget(): LivingEntity? {
        // A mark still wins here, so tesla's direct acquisition honours marks.
        markedTarget()?.let { return it }
        var nearest: LivingEntity? = null
        var nearestDistance = Double.POSITIVE_INFINITY
        for (candidate in m_9236_().m_45976_(
            LivingEntity::class.java, m_20191_().m_82400_(seekRange())
        )) {
            val distance = m_20280_(candidate)
            // Candidates no closer than the current best are skipped before validTarget, which
            // avoids its ray cast for them.
            if (distance >= nearestDistance) continue
            if (!validTarget(candidate)) continue
            nearest = candidate
            nearestDistance = distance
        }
        return nearest
    }

    /**
     * Only a ray that hits no block collider counts as clear; fluids are ignored.
     */
    private fun clearSight(start: Vec3, end: Vec3): Boolean =
        m_9236_().m_45547_(
            ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)
        ).m_6662_() == HitResult.Type.MISS

    /**
     * Where the jet should be pointed: low on the target's body when that
     * point is in sight, otherwise its centre.
     */
    private fun flameAimPoint(enemy: LivingEntity): Vec3 {
        // The low point sits at most 0.25 above the box bottom, and lower for small boxes. For
        // example, a box size value of 1.0 gives 0.15.
        val box = enemy.m_20191_()
        val ankle = Vec3(
            box.m_82399_().f_82479_,
            box.f_82289_ + (0.25).coerceAtMost(box.m_82376_() * 0.15),
            box.m_82399_().f_82481_
        )
        val origin = m_20182_().m_82520_(0.0, profile.aimHeight, 0.0)
        return if (clearSight(origin, ankle)) ankle else box.m_82399_()
    }

    // ── Aiming ──

    private fun aimAt(enemy: LivingEntity) = aimAt(enemy.m_20191_().m_82399_())

    /**
     * Where a shot starts. Rockets and mortars fire from the muzzle; other
     * weapons use the aim helper's origin unless terrain blocks the line from
     * the barrel root to it.
     */
    private fun firingOrigin(
        enemy: LivingEntity, muzzle: Vec3, direction: Vec3
    ): Vec3 {
        // For every other profile, the aim helper's origin is checked with a ray from the barrel
        // root, which is the muzzle pulled back by the first muzzle offset's Z depth along the
        // direction. A blocked line falls back to the muzzle.
        if (profile.isRocket || profile.isMortar) return muzzle
        val depth = profile.muzzleOffsets.first().f_82481_
        val bounds = enemy.m_20191_()
        val origin = SentryAim.firingOrigin(
            muzzle, direction, depth, bounds
        )
        val startPoint = muzzle.m_82546_(
            direction.m_82541_().m_82490_(depth)
        )
        if (origin != muzzle && !clearSight(startPoint, origin)) return muzzle
        return origin
    }

    /**
     * Aims from the pod's aim height. Rockets ignore the barrel position, and a missing muzzle
     * offset counts as zero.
     */
    private fun aimAt(point: Vec3) {
        val origin = m_20182_().m_82520_(0.0, profile.aimHeight, 0.0)
        val toward = origin.m_82505_(point)
        val muzzle = profile.muzzleOffsets.firstOrNull() ?: Vec3.f_82478_
        val barrel = if (profile.isRocket) Vec3.f_82478_ else getBarrelPosition() ?: Vec3.f_82478_
        val wanted = SentryAim.angles(toward, barrel, muzzle)
        turretAimYaw = Math.toDegrees(wanted.yaw).toFloat()
        turretAimPitch = Math.toDegrees(wanted.pitch).toFloat()
        driveAim()
    }

    /** Turns the turret toward the current aim yaw and pitch. */
    private fun driveAim() {
        // Turns the stored aim angles back into a unit vector. For example, yaw 0 and pitch 0 give
        // (0, 0, 1), and yaw 90 gives (1, 0, 0).
        val yaw = Math.toRadians(turretAimYaw.toDouble())
        val pitch = Math.toRadians(turretAimPitch.toDouble())
        turretAutoAimFromVector(
            Vec3(sin(yaw) * cos(pitch), sin(pitch), cos(yaw) * cos(pitch))
        )
    }

    // ── Reload system (rocket pods) ──

    private fun startReload() {
        // Loads the full countdown, backed by a synced start time and an age of 0, for the client.
        reloadTicksLeft = profile.reloadTicks
        f_19804_.m_135381_(DATA_RELOADING, true)
        f_19804_.m_135381_(DATA_RELOAD_START, m_9236_().m_46467_())
        f_19804_.m_135381_(DATA_RELOAD_AGE, 0)
    }

    /**
     * Besides the base rules, a gun sentry retracts once it is out of
     * ammunition, reserve and reload.
     */
    override fun shouldRetract(): Boolean {
        // A tesla follows only the base rules. An overloaded laser never retracts.
        if (profile.isTesla) return super.shouldRetract()
        if (profile.isLaser) {
            return laserClock.state != LaserClock.State.OVERLOADED && super.shouldRetract()
        }
        if (super.shouldRetract()) return true
        // A gun sentry stays deployed while uninitialized, firing recently, reloading, or holding
        // reserve.
        if (!initializedAmmo || firingRecently || reloading || reserve > 0) return false
        // Missing gun data counts as ammunition 1, so no retraction happens.
        return (getGunData(WEAPON_NAME)?.ammo?.get() ?: 1) <= 0
    }

    override fun onRetracting() {
        // Clear heat, charge, flame, spin, reload and fire timing on the way in.
        laserClock.stop()
        syncLaser()
        teslaClock.reset()
        syncTesla()
        extinguishFlame()
        f_19804_.m_135381_(DATA_SPINNING, false)
        f_19804_.m_135381_(DATA_RELOADING, false)
        resetFireClock()
    }

    /** Ends the current engagement: resets the shot clock and the gatling sweep. */
    private fun resetFireClock() {
        // Resetting the shot clock drops partial progress toward the next shot. Clearing the
        // engagement means the gatling must re-check alignment and sight.
        shotClock.reset()
        gatlingEngaged = false
    }

    /**
     * The clip is refilled from the reserve, up to one magazine. For example, magazine 6 with
     * reserve 4 gives clip 4 and reserve 0.
     */
    private fun finishReload() {
        modifyGunData(WEAPON_NAME) { gun ->
            val magazine = (gun.get(GunProp.MAGAZINE) as Number).toInt()
            val load = minOf(magazine, reserve)
            reserve -= load
            gun.ammo.set(load)
            gun.virtualAmmo.set(0)
            gun.reload.setState(ReloadState.NOT_RELOADING)
            gun.reload.setTime(0)
            f_19804_.m_135381_(DATA_CLIP, load)
        }
        f_19804_.m_135381_(DATA_RELOADING, false)
    }

    // ── NBT ──

    override fun m_7380_(tag: CompoundTag) {
        // Saves ammunition, reload, casing, mortar, burst, rotor and weapon-clock state. Mortar
        // points are written only when present.
        super.m_7380_(tag)
        tag.m_128379_("SentryInitialized", initializedAmmo)
        tag.m_128405_("SentryReserve", reserve)
        tag.m_128405_("SentryReloadTicks", reloadTicksLeft)
        tag.m_128405_("SentrySpinTicks", spinTicks)
        tag.m_128405_("SentryCasings", ejectedCasingCount)
        tag.m_128379_("GatlingEngaged", gatlingEngaged)
        mortarBurstPoint?.let {
            tag.m_128347_("MortarTargetX", it.f_82479_)
            tag.m_128347_("MortarTargetY", it.f_82480_)
            tag.m_128347_("MortarTargetZ", it.f_82481_)
        }
        mortarShotPoint?.let {
            tag.m_128347_("MortarShotX", it.f_82479_)
            tag.m_128347_("MortarShotY", it.f_82480_)
            tag.m_128347_("MortarShotZ", it.f_82481_)
        }
        tag.m_128405_("CannonBurstRemaining", burstClock.remaining)
        tag.m_128347_("CannonCooldownTicks", burstClock.cooldownTicks(m_9236_().m_46467_()))
        tag.m_128347_("RotorAngle", rotorClock.angle)
        tag.m_128347_("RotorSpeed", rotorClock.speed)
        flameClock.save(tag, m_9236_().m_46467_())
        laserClock.save(tag)
        teslaClock.save(tag)
        tag.m_128405_("TeslaIdleArcTicks", idleArcTicks)
        // Only the laser keeps its target lock across a save.
        target?.let { if (profile.isLaser) tag.m_128362_("LaserLockedTarget", it.m_20148_()) }
    }

    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        // Applied before initializedAmmo and reserve are read. The clip clamp at the end of
        // loading then enforces capacity.
        applyTurretConfig()
        mortarBurstPoint = if (tag.m_128441_("MortarTargetX"))
            Vec3(tag.m_128459_("MortarTargetX"), tag.m_128459_("MortarTargetY"), tag.m_128459_("MortarTargetZ"))
        else null
        mortarShotPoint = if (tag.m_128441_("MortarShotX"))
            Vec3(tag.m_128459_("MortarShotX"), tag.m_128459_("MortarShotY"), tag.m_128459_("MortarShotZ"))
        else null
        // Saves without the flag count as initialized when they carry a
        // phase and are already active.
        initializedAmmo = tag.m_128471_("SentryInitialized") ||
            (tag.m_128441_("sbw_helldiver:phase") && phase == Phase.ACTIVE)
        // A spent pod is never a wreck and has full health. A wreck outside DESTROYED is forced
        // back into it with 1 health.
        if (phase == Phase.SPENT) { isWreck = false; health = maxHealth }
        else if (isWreck && phase != Phase.DESTROYED) { health = 1f; enterPhase(Phase.DESTROYED) }
        // Restore the burst clock, clamped to the current burst settings.
        val storedCooldown = tag.m_128459_("CannonCooldownTicks")
        // Remaining burst shots are clamped to burstSize minus one. For example, burstSize 3
        // allows 0 to 2.
        val storedBurst = tag.m_128451_("CannonBurstRemaining")
            .coerceIn(0, (profile.burstSize - 1).coerceAtLeast(0))
        burstClock.restore(
            storedBurst,
            if (storedCooldown.isFinite())
                storedCooldown.coerceIn(0.0, maxOf(burstInterval(), burstPause())) else 0.0,
            m_9236_().m_46467_()
        )
        reserve = tag.m_128451_("SentryReserve")
        reloadTicksLeft = tag.m_128451_("SentryReloadTicks")
        spinTicks = tag.m_128451_("SentrySpinTicks")
        ejectedCasingCount = tag.m_128451_("SentryCasings")
        // Only an active, intact gatling resumes its sweep.
        gatlingEngaged = tag.m_128471_("GatlingEngaged") && profile.isGatling &&
            phase == Phase.ACTIVE && !isWreck
        if (profile.isFlame && phase == Phase.ACTIVE && !isWreck) {
            flameClock.restore(tag, m_9236_().m_46467_())
        } else {
            flameClock.reset()
        }
        f_19804_.m_135381_(DATA_FLAME_STATE, flameClock.state.ordinal)
        if (profile.isLaser) {
            laserClock.restore(tag)
            syncLaser()
            // The locked target is looked up by UUID in the server level. It stays null on the
            // client or when the entity is not living.
            target = if (tag.m_128403_("LaserLockedTarget"))
                (m_9236_() as? ServerLevel)?.m_8791_(tag.m_128342_("LaserLockedTarget")) as? LivingEntity
            else null
        }
        if (profile.isTesla) {
            if (phase == Phase.ACTIVE && !isWreck) teslaClock.restore(tag) else teslaClock.reset()
            syncTesla()
            // Clamped to 1..60, so a missing or zero value still yields an idle arc within a tick.
            idleArcTicks = tag.m_128451_("TeslaIdleArcTicks").coerceIn(1, 60)
        }
        // The flywheel resumes where it was saved.
        rotorClock.angle = tag.m_128459_("RotorAngle")
        rotorClock.speed = tag.m_128459_("RotorSpeed")
        // Both client interpolation samples are set to the saved angle, so the rotor does not
        // sweep from zero.
        f_19804_.m_135381_(DATA_ROTOR_ANGLE, rotorClock.angle.toFloat())
        visualRotorAngle = rotorAngle
        previousRotorAngle = rotorAngle
        // The reloading flag is raised only for an active rocket turret with countdown left.
        f_19804_.m_135381_(DATA_RELOADING, profile.isRocket && reloadTicksLeft > 0 && phase == Phase.ACTIVE)
        // The start time is back-dated by the ticks already elapsed. For example, reloadTicks 40
        // with 30 left puts it 10 ticks in the past.
        f_19804_.m_135381_(DATA_RELOAD_START, m_9236_().m_46467_() - (profile.reloadTicks - reloadTicksLeft))
        f_19804_.m_135381_(DATA_RELOAD_AGE, reloadAge)
        // The clip is clamped to min(magazine, configured ammunition), and a rocket reserve to the
        // configured total minus the clip.
        modifyGunData(WEAPON_NAME) { gun ->
            val magazine = (gun.get(GunProp.MAGAZINE) as Number).toInt()
            val capacity = minOf(magazine, getConfiguredAmmo())
            gun.ammo.set(gun.ammo.get().coerceIn(0, capacity.coerceAtLeast(0)))
            reserve = if (profile.isRocket) {
                reserve.coerceIn(0, (getConfiguredAmmo() - gun.ammo.get()).coerceAtLeast(0))
            } else 0
            f_19804_.m_135381_(DATA_CLIP, gun.ammo.get())
        }
    }

    companion object {
        /**
         * Key of the single weapon this entity reads and writes in its gun data.
         */
        const val WEAPON_NAME = "Main"
        const val EXPLOSION_MULTIPLIER = 0.5f
        private val DATA_RELOADING: EntityDataAccessor<Boolean> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135035_)
        private val DATA_RELOAD_START: EntityDataAccessor<Long> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_244073_)
        private val DATA_RELOAD_AGE: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135028_)
        private val DATA_SPINNING: EntityDataAccessor<Boolean> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135035_)
        private val DATA_CLIP: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135028_)
        private val DATA_ROTOR_ANGLE: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135029_)
        private val DATA_SERVER_TURRET_YAW: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135029_)
        private val DATA_SERVER_TURRET_PITCH: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135029_)
        private val DATA_LASER_STATE: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135028_)
        private val DATA_TESLA_STATE: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135028_)
        private val DATA_TESLA_AGE: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135028_)
        private val DATA_TESLA_ARC: EntityDataAccessor<CompoundTag> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135042_)
        private val DATA_LASER_HEAT: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135029_)
        private val DATA_LASER_LENGTH: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135029_)
        private val DATA_LASER_BACKOFF: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135029_)
        private val DATA_FLAME_STATE: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(SentryHellpodEntity::class.java, EntityDataSerializers.f_135028_)
    }
}
