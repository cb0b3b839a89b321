/*
 * A player-mounted heavy machine gun emplacement: the rider's aim and trigger reach the server
 * through acceptInput, and tickActive turns them into aim updates and alternating-barrel shots at
 * a cadence taken from the configured rounds per minute. Two aim layers run side by side: the
 * mechanical weapon angles step toward requestedYaw/requestedPitch, while a synced handling aim
 * plus synced recoil follows the desired aim point and decides where rounds go. firingDirection
 * makes both muzzles converge on the point at AIM_DISTANCE along the handling aim, keeps the shot
 * within a few degrees of the bore, and traces it against the world. Ammo, last-shot time,
 * handling, recoil, aim distance and first-mount start sit in synced entity data, and tick
 * snapshots the previous values so clients can interpolate gun, camera and casings.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.client.HmgClient
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.cbrt
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

open class HmgEmplacementEntity(type: EntityType<*>, level: Level) :
    AbstractHellpodEntity(type, level) {

    /**
     * Uses the configured ammunition when a turret config supplies one, otherwise CAPACITY (300).
     */
    open fun getAmmunitionCapacity(): Int =
        turretConfig?.ammunition?.get() ?: CAPACITY
    /**
     * The handling aim follows with getErgonomics and the mechanical weapon steps with
     * getMechanicalErgonomics; subclasses override these hooks to change how quickly each layer
     * chases its target.
     */
    open fun getErgonomics(): Double = 65.0
    open fun getMechanicalErgonomics(): Double = 65.0
    /**
     * Largest angle, in degrees, that limitedFiringDirection lets a shot deviate from the bore
     * direction.
     */
    open fun getFireNodePoseLimitDegrees(): Double = 5.0
    /**
     * Stays -1 until a round has actually spawned, because fireRound only updates it after
     * addFreshEntity succeeds.
     */
    var lastBarrel = -1
        private set
    /**
     * Uses the same shotSerial parity that fireRound uses, so aim previews made with the default
     * barrel describe the barrel that fires next.
     */
    open val nextBarrel: Int get() = shotSerial.toInt() and 1

    /**
     * Snapshots taken at the start of tick so renderers can interpolate between the previous and
     * the current weapon angles.
     */
    var previousWeaponYaw = 0f
        private set
    var previousWeaponPitch = 0f
        private set
    val weaponYaw: Float get() = turretAimYaw
    val weaponPitch: Float get() = turretAimPitch
    /**
     * The vertical kick is subtracted from recoil pitch, and because boreDirection maps pitch to y
     * = -sin(pitch), a negative recoil pitch lifts the aim.
     */
    protected open fun getVerticalAimKick(): Float = 0.32f
    protected open fun getHorizontalAimKick(): Double = 0.10
    /**
     * The speed multiplier and minimum closing speed are passed straight to HmgErgonomics.step for
     * both weapon axes.
     */
    open fun getAimSpeedMultiplier(): Double = 1.0
    open fun getMinimumClosingSpeed(): Double = 0.0
    /**
     * When true, tickActive keeps stepping the weapon toward the last requested angles while
     * nobody operates it.
     */
    protected open fun getMovesWithoutOperator(): Boolean = false
    /**
     * When true, an empty gun only retracts after the operator has left; see shouldRetract.
     */
    protected open fun getWaitForManualDismount(): Boolean = true
    /**
     * When true, recoil is recomputed from the age of the last shot through aimEnvelope instead of
     * being accumulated per shot and decayed.
     */
    protected open fun getSingleShotAimRecoil(): Boolean = false
    protected open fun getMaximumAimKick(): Float = 4.0f
    open fun getAimZoom(): Double = 1.5
    /**
     * Whole ticks between shots, rounded up: 600 rpm gives 1200 / 600 = 2, and 700 rpm gives
     * ceil(1.714) = 2. Only cooldown clamps and reload state use it; the real spacing comes from
     * nextShotDelayTicks.
     */
    open fun getShotInterval(): Int =
        ceil(1200.0 / (turretConfig?.rpm?.get() ?: 600)).toInt().coerceAtLeast(1)
    protected open fun getNeedsFirstMountLevelling(): Boolean = true
    // Long.MIN_VALUE in FIRST_MOUNT_START marks an emplacement that has never been mounted.
    val awaitingFirstMount: Boolean
        get() = getNeedsFirstMountLevelling() && entityData.get(FIRST_MOUNT_START) == Long.MIN_VALUE
    /**
     * Ticks since the first mount, clamped to 0..FIRST_MOUNT_TICKS, so it stops counting once
     * levelling is over.
     */
    val firstMountAge: Int
        get() {
            if (entityData.get(FIRST_MOUNT_START) == Long.MIN_VALUE) return 0
            val elapsed = level().gameTime - entityData.get(FIRST_MOUNT_START)
            return elapsed.coerceIn(0, FIRST_MOUNT_TICKS.toLong()).toInt()
        }
    /**
     * True for FIRST_MOUNT_TICKS ticks after the first mount; tickActive holds aim and fire during
     * that window.
     */
    val isFirstMountLevelling: Boolean
        get() = getNeedsFirstMountLevelling() && !awaitingFirstMount &&
            firstMountAge < FIRST_MOUNT_TICKS
    /**
     * Local offset of the weapon's rotation point from the entity position. Its x and z turn with
     * the weapon yaw in muzzlePosition.
     */
    open val weaponPivot: Vec3 get() = Vec3(0.0, 1.756706875, 0.003755625)
    /**
     * Fractional tick carried between shots so that non-integer intervals average out to the
     * configured rate; always kept in 0 to just below 1.
     */
    private var cadenceError = 0.0

    /**
     * Ticks since LAST_SHOT, clamped to 0..getShotInterval().
     */
    val reloadAge: Int
        get() = (level().gameTime - entityData.get(LAST_SHOT)).coerceIn(0L, getShotInterval().toLong()).toInt()
    /**
     * The LAST_SHOT >= 0 check keeps the initial -100 sentinel from counting as a recent shot.
     */
    val isFeeding: Boolean
        get() = entityData.get(LAST_SHOT) >= 0L && reloadAge < getShotInterval()
    val ammoRemaining get() = entityData.get(AMMO)

    /**
     * Previous-tick copies of the synced handling and recoil values, used by gameplayAimDirection
     * for interpolation.
     */
    private var previousHandlingYaw = 0f
    private var previousHandlingPitch = 0f
    val handlingYaw: Float get() = entityData.get(HANDLING_YAW)
    val handlingPitch: Float get() = entityData.get(HANDLING_PITCH)
    private var previousRecoilYaw = 0f
    private var previousRecoilPitch = 0f
    /**
     * World point from the latest input that the handling aim steers toward; null falls back to a
     * point 200 blocks along the requested angles.
     */
    private var desiredAimPoint: Vec3? = null
    val recoilYaw: Float? get() = entityData.get(RECOIL_YAW)
    val recoilPitch: Float get() = entityData.get(RECOIL_PITCH)

    /**
     * Angles the mechanical weapon steps toward in updateWeaponAim; acceptInput and interact write
     * them.
     */
    private var requestedYaw = 0f
    private var requestedPitch = 0f
    protected fun getRequestedYaw(): Float = requestedYaw

    protected fun setRequestedYaw(yaw: Float) {
        requestedYaw = yaw
    }

    protected fun getRequestedPitch(): Float = requestedPitch

    protected fun setRequestedPitch(pitch: Float) {
        requestedPitch = pitch
    }

    /**
     * Only a Player in the first passenger slot counts as the operator.
     */
    val operator: Player? get() = firstPassenger as? Player

    /**
     * Server-side fire state: inputAt timestamps the last input (-100 keeps it stale), operatorId
     * -1 means no known operator, and nextShot is the earliest game tick the next round may fire.
     */
    private var trigger = false
    private var inputAt = -100L
    private var operatorId = -1
    private var nextShot = 0L

    /**
     * LAST_SHOT starts at -100 so isFeeding is false until a real shot; AIM_DISTANCE starts at 200
     * blocks.
     */
    override fun defineSynchedData() {
        super.defineSynchedData()
        entityData.define(AMMO, getAmmunitionCapacity())
        entityData.define(LAST_SHOT, -100L)
        entityData.define(HANDLING_YAW, 0f)
        entityData.define(HANDLING_PITCH, 0f)
        entityData.define(RECOIL_YAW, 0f)
        entityData.define(RECOIL_PITCH, 0f)
        entityData.define(AIM_DISTANCE, 200f)
        entityData.define(FIRST_MOUNT_START, Long.MIN_VALUE)
    }

    /**
     * Sensitivity drops only on the client, only for the emplacement HmgClient reports as mounted,
     * and only while aiming. It scales by the cube root of 1/zoom: with zoom 1.5 that is about
     * 0.874.
     */
    override fun getSensitivity(original: Double, zoom: Boolean, seatIndex: Int, onGround: Boolean): Double {
        val base = super.getSensitivity(original, zoom, seatIndex, onGround)
        if (!level().isClientSide || HmgClient.mounted() !== this || !HmgClient.aiming()) return base
        return base * cbrt(1.0 / getAimZoom())
    }

    open fun adjustTurretAngle() {}
    override fun shouldRiderSit(): Boolean = false
    private fun operatorEye(partialTick: Float, player: Player): Vec3 =
        operatorPosition(partialTick).add(0.0, player.eyeHeight.toDouble(), 0.0)
    /**
     * Places the third-person camera 1.1 up and 1.75 behind the operator's eye, turned by the
     * player's view yaw, then pulls it in if a block collider lies between.
     */
    fun rearCameraPosition(partialTick: Float, player: Player): Vec3 {
        val eye = operatorEye(partialTick, player)
        val rearOffset = rotateYaw(Vec3(0.0, 1.1, -1.75), Math.toRadians(player.getViewYRot(partialTick).toDouble()))
        val desired = eye.add(rearOffset)
        val hit = level().clip(ClipContext(eye, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        if (hit.type == HitResult.Type.MISS) return desired
        // On a hit the camera sits 0.12 short of the hit point and at least 0.05 from the eye; a
        // wall 1.0 away gives 0.88.
        return eye.add(rearOffset.normalize().scale(max(eye.distanceTo(hit.location) - 0.12, 0.05)))
    }

    open fun getThirdPersonCameraPosition(): Vec3 = Vec3.ZERO
    /**
     * First person uses the operator's eye; any other view uses the clipped rear position. The
     * zoom flag does not affect the result here.
     */
    open fun getCameraPosition(
        partialTick: Float,
        player: Player,
        zoom: Boolean,
        isFirstPerson: Boolean,
    ): Vec3 =
        if (isFirstPerson) operatorEye(partialTick, player)
        else rearCameraPosition(partialTick, player)
    open fun getCameraRotation(
        partialTick: Float,
        player: Player,
        zoom: Boolean,
        isFirstPerson: Boolean,
    ): Vec2 =
        Vec2(player.getViewYRot(partialTick), player.getViewXRot(partialTick))
    /**
     * Converts the camera's yaw and pitch into a unit direction with EmplacementAimMath.direction.
     */
    fun cameraAimDirection(partialTick: Float, player: Player, isFirstPerson: Boolean): Vec3 {
        val rotation = getCameraRotation(partialTick, player, false, isFirstPerson)
        return EmplacementAimMath.direction(rotation.x, rotation.y)
    }

    /**
     * Aims from the midpoint of the first and last muzzle offsets, shifted by the pivot's x, at a
     * target measured from the pivot height above the entity position. HmgAimMath.angles receives
     * the pivot's z separately.
     */
    open fun aimAnglesAt(point: Vec3): Vec2 {
        val barrel = profile.muzzleOffsets.first().add(profile.muzzleOffsets.last()).scale(0.5)
        val target = point.subtract(position().add(0.0, weaponPivot.y, 0.0))
        val muzzle = barrel.add(weaponPivot.x, 0.0, 0.0)
        return HmgAimMath.angles(target, muzzle, weaponPivot.z)
    }

    /**
     * Admits one non-spectator player at a time, and only while ACTIVE, intact and loaded with
     * ammo.
     */
    override fun canAddPassenger(passenger: Entity): Boolean =
        passenger is Player && !passenger.isSpectator && phase == Phase.ACTIVE &&
            !isWreck && ammoRemaining > 0 && passengers.isEmpty()

    /**
     * On the server, mounting resets the trigger, records the operator and copies the current
     * weapon angles into the request so the gun does not swing on mount. It also keeps nextShot
     * from pointing into the past.
     */
    override fun interact(player: Player, hand: InteractionHand): InteractionResult {
        if (hand != InteractionHand.MAIN_HAND || !canAddPassenger(player)) return InteractionResult.PASS
        if (!level().isClientSide) {
            trigger = false
            operatorId = player.id
            requestedYaw = weaponYaw
            requestedPitch = weaponPitch
            nextShot = max(nextShot, level().gameTime)
            player.startRiding(this, true)
        }
        return InteractionResult.sidedSuccess(level().isClientSide)
    }

    /**
     * Server-side entry for operator input. Input from anyone but the current operator, or while
     * not ACTIVE or wrecked, is ignored.
     */
    fun acceptInput(
        player: Player,
        yaw: Float,
        pitch: Float,
        fire: Boolean,
        aimPoint: Vec3? = null,
    ) {
        if (level().isClientSide || player !== operator || phase != Phase.ACTIVE || isWreck) return
        if (!yaw.isFinite() || !pitch.isFinite()) return
        if (aimPoint != null) {
            if (!aimPoint.x.isFinite() || !aimPoint.y.isFinite() || !aimPoint.z.isFinite()) return
            // An aim point farther than 220 blocks from the entity makes the whole input be
            // dropped, trigger included.
            if (aimPoint.distanceToSqr(position()) > 220.0 * 220.0) return
        }
        // With an aim point, angles computed by aimAnglesAt replace the sent yaw and pitch. Pitch
        // is clamped to -65..75, which allows 65 degrees up and 75 down.
        val angles = aimPoint?.let(::aimAnglesAt)
        requestedYaw = Mth.wrapDegrees(angles?.x ?: yaw)
        requestedPitch = (angles?.y ?: pitch).coerceIn(-65f, 75f)
        desiredAimPoint = aimPoint ?: aimAnchor().add(
            EmplacementAimMath.direction(yaw, pitch).scale(200.0)
        )
        // The trigger only stays live while inputs keep arriving; tickActive clears it once
        // inputAt is more than 5 ticks old.
        trigger = fire
        inputAt = level().gameTime
    }

    /**
     * Snapshots the previous angles before super.tick so that the current values set later in the
     * tick can be interpolated against them.
     */
    override fun tick() {
        previousWeaponYaw = weaponYaw
        previousWeaponPitch = weaponPitch
        previousHandlingYaw = handlingYaw!!
        previousHandlingPitch = handlingPitch!!
        previousRecoilYaw = recoilYaw!!
        previousRecoilPitch = recoilPitch!!
        super.tick()
        // Recoil keeps decaying on an unmanned gun; with an operator, updateGameplayAim decays it
        // instead.
        if (!level().isClientSide && operator == null) decayAimRecoil()
        if (phase == Phase.ACTIVE) { setOnGround(true); deltaMovement = Vec3.ZERO }

        // The base-class turret rotations receive body yaw minus weapon yaw, with the
        // previous-tick values in the O setters for interpolation.
        setTurretYRotO(yRot - previousWeaponYaw)
        setTurretYRot(yRot - weaponYaw)
        setTurretXRotO(previousWeaponPitch)
        setTurretXRot(weaponPitch)
    }

    /**
     * Points the weapon and handling aim along the body yaw at level pitch, and sets the previous
     * snapshots to match so the first interpolated frame does not sweep.
     */
    override fun onActivated() {
        turretAimYaw = yRot
        turretAimPitch = 0f
        previousWeaponYaw = weaponYaw
        previousWeaponPitch = 0f
        entityData.set(HANDLING_YAW, yRot)
        entityData.set(HANDLING_PITCH, 0f)
        previousHandlingYaw = yRot
        previousHandlingPitch = 0f
        desiredAimPoint = null
    }

    /**
     * Steps each axis toward the request using the mechanical ergonomics. Yaw is stepped with the
     * flag set to true and pitch with it set to false, and pitch is clamped to the weapon's
     * -65..75 range afterwards.
     */
    protected open fun updateWeaponAim() {
        turretAimYaw = HmgErgonomics.step(
            weaponYaw, requestedYaw, true,
            getMechanicalErgonomics(), getAimSpeedMultiplier(), getMinimumClosingSpeed(),
        )
        turretAimPitch = HmgErgonomics.step(
            weaponPitch, requestedPitch, false,
            getMechanicalErgonomics(), getAimSpeedMultiplier(), getMinimumClosingSpeed(),
        ).coerceIn(-65f, 75f)
    }

    /**
     * Drops an invalid operator (dead, spectator or wrecked gun) and ejects them, keeping weapon
     * motion only if getMovesWithoutOperator allows it.
     */
    override fun tickActive() {
        val rider = operator
        if (rider == null || !rider.isAlive || rider.isSpectator || isWreck) {
            if (getMovesWithoutOperator()) updateWeaponAim()
            trigger = false; operatorId = -1
            if (rider != null) ejectPassengers()
            return
        }
        // A new rider gets a cleared trigger, stale input and no cooldown shorter than now.
        if (operatorId != rider.id) {
            operatorId = rider.id; trigger = false
            inputAt = -100L; nextShot = max(nextShot, level().gameTime)
        }
        // The first mount stamps FIRST_MOUNT_START. Because the age is then 0, the levelling check
        // below returns at once on that same tick.
        if (awaitingFirstMount) entityData.set(FIRST_MOUNT_START, level().gameTime)
        if (isFirstMountLevelling) {
            trigger = false
            return
        }

        updateGameplayAim()
        updateWeaponAim()
        rider.yBodyRot = weaponYaw
        // Fire needs a held trigger and input no older than 5 ticks.
        if (!trigger || level().gameTime - inputAt > 5L) { trigger = false; return }
        if (level().gameTime < nextShot || ammoRemaining <= 0) return
        val server = level() as? ServerLevel ?: return
        // If the round cannot be spawned, no ammo, recoil or cooldown is spent.
        if (!fireRound(server, rider)) return
        addAimRecoil()
        entityData.set(AMMO, ammoRemaining - 1)
        entityData.set(LAST_SHOT, server.gameTime)
        markFired()
        // nextShotDelayTicks also advances cadenceError, so it must run exactly once per fired
        // round.
        nextShot = server.gameTime + nextShotDelayTicks()
        // With the default manual-dismount wait, an operated gun that runs dry does not retract
        // here; retraction waits for the passenger to leave.
        if (ammoRemaining == 0) {
            trigger = false
            if (shouldRetract()) enterPhase(Phase.RETRACTING)
        }
    }

    /**
     * At 700 rpm the interval is 1.714 ticks: delays of 2, 2, 2, 1 leave errors 0.286, 0.571,
     * 0.857, 0.143, averaging back to 1.714. At 600 rpm every delay is 2.
     */
    protected open fun nextShotDelayTicks(): Int {
        val interval = 1200.0 / (turretConfig?.rpm?.get() ?: 600)
        // The tiny subtraction keeps floating noise just above a whole number from adding an extra
        // tick. The result is never below one tick.
        val ticks = ceil(interval - cadenceError - 1.0E-9).toInt().coerceAtLeast(1)
        cadenceError = (cadenceError + ticks - interval).coerceIn(0.0, 0.999999999)
        return ticks
    }

    /**
     * Chooses the barrel by shotSerial parity, then spawns a SentryBulletEntity at that muzzle
     * with speed 12, spread 0.12 and gravity 0.01, owned by the operator.
     */
    protected open fun fireRound(server: ServerLevel, player: Player): Boolean {
        val barrel = shotSerial.toInt() and 1
        val muzzle = muzzlePosition(barrel)
        val direction = firingDirection(barrel)
        val roundEntity = ModEntities.SENTRY_BULLET.get().create(server) as? SentryBulletEntity ?: return false
        roundEntity.owner = player; roundEntity.setPos(muzzle)
        roundEntity.setDamage(turretConfig?.damage?.get()?.toFloat() ?: DAMAGE)
        roundEntity.setCustomGravity(0.01f)
        roundEntity.shoot(direction.x, direction.y, direction.z, 12.0f, 0.12f)
        if (!server.addFreshEntity(roundEntity)) return false
        lastBarrel = barrel; return true
    }

    /**
     * World position of the weapon pivot, interpolated by partialTick; aim rays start here.
     */
    private fun aimAnchor(partialTick: Float = 1f): Vec3 =
        getPosition(partialTick).add(weaponPivot)

    /**
     * Seconds since the last shot at 20 ticks per second, infinite before any shot. With the last
     * shot at tick 100, current tick 102 and partialTick 0.5, the age is 1.5 ticks, or 0.075 s.
     */
    fun shotAgeSeconds(partialTick: Float = 1f): Double {
        if (shotSerial.toInt() <= 0) return Double.POSITIVE_INFINITY
        return max((level().gameTime - entityData.get(LAST_SHOT)).toDouble() + partialTick - 1.0, 0.0) * 0.05
    }

    /**
     * The seed is the UUID's low bits and the serial is shotSerial minus one (at least 0), so each
     * emplacement gets its own repeatable sideways kick, scaled by the shot-age envelope.
     */
    private fun singleShotRecoilYaw(partialTick: Float = 1f): Float =
        EmplacementAimMath.shotHorizontal(uuid.leastSignificantBits, (shotSerial.toInt() - 1).coerceAtLeast(0), getHorizontalAimKick()).toFloat() *
            EmplacementRecoil.aimEnvelope(shotAgeSeconds(partialTick)).toFloat()

    /**
     * In single-shot mode recoil is recomputed from shot age; otherwise both axes shrink by a
     * fixed factor.
     */
    private fun decayAimRecoil() {
        if (getSingleShotAimRecoil()) {
            entityData.set(RECOIL_YAW, singleShotRecoilYaw())
            entityData.set(
                RECOIL_PITCH,
                -getVerticalAimKick() * EmplacementRecoil.aimEnvelope(shotAgeSeconds()).toFloat(),
            )
            return
        }
        // exp(-0.3) is about 0.741 per call, so a pitch kick of -4 becomes about -2.96 after one
        // tick.
        val retention = exp(-0.30000000000000004).toFloat()
        entityData.set(RECOIL_YAW, recoilYaw!! * retention)
        entityData.set(RECOIL_PITCH, recoilPitch!! * retention)
    }

    protected open fun getImmediateGameplayAim(): Boolean = false

    /**
     * Decays recoil, then moves the synced handling aim toward the desired point, either at once
     * or through the ergonomic follow. It also stores the distance from the pivot to the point.
     */
    private fun updateGameplayAim() {
        decayAimRecoil()
        val target = desiredAimPoint ?: aimAnchor().add(
            EmplacementAimMath.direction(requestedYaw, requestedPitch).scale(200.0)
        )
        val delta = target.subtract(aimAnchor())
        val rotation = EmplacementAimMath.angles(delta)
        val yaw = if (getImmediateGameplayAim()) rotation.x else EmplacementAimMath.follow(
            handlingYaw!!, rotation.x, true, ergonomics = getErgonomics()
        )
        entityData.set(HANDLING_YAW, Mth.wrapDegrees(yaw))
        val pitch = if (getImmediateGameplayAim()) rotation.y else EmplacementAimMath.follow(
            handlingPitch!!, rotation.y, false, ergonomics = getErgonomics()
        )
        entityData.set(HANDLING_PITCH, pitch.coerceIn(-89f, 89f))
        // The distance is clamped to 0.05..210, and later sets the convergence point of the
        // barrels.
        entityData.set(AIM_DISTANCE, delta.length().coerceIn(0.05, 210.0).toFloat())
    }

    /**
     * Called before markFired with the current shotSerial. Sideways recoil accumulates within ±1.5
     * degrees, while pitch kick accumulates upward down to -getMaximumAimKick().
     */
    private fun addAimRecoil() {
        val seed = uuid.leastSignificantBits
        val serial = shotSerial.toInt()
        val horizontal = EmplacementAimMath.shotHorizontal(seed, serial, getHorizontalAimKick())
        entityData.set(RECOIL_YAW, (recoilYaw!! + horizontal.toFloat()).coerceIn(-1.5f, 1.5f))
        val vertical = (recoilPitch!! - getVerticalAimKick()).coerceAtLeast(-getMaximumAimKick())
        entityData.set(RECOIL_PITCH, vertical)
    }

    /**
     * Interpolated handling aim plus recoil, clamped to ±89 degrees of pitch; this is the line
     * shots converge on.
     */
    fun gameplayAimDirection(partialTick: Float = 1f): Vec3 {
        val kickYaw = if (getSingleShotAimRecoil()) singleShotRecoilYaw(partialTick)
        else Mth.lerp(partialTick, previousRecoilYaw, recoilYaw!!)
        val kickPitch =
            if (getSingleShotAimRecoil()) -getVerticalAimKick() * EmplacementRecoil.aimEnvelope(shotAgeSeconds(partialTick)).toFloat()
            else Mth.lerp(partialTick, previousRecoilPitch, recoilPitch!!)
        // Yaw is interpolated through wrapDegrees so it takes the short way across the seam: from
        // 179 to -179 the step is +2, so halfway gives 180 rather than 0.
        val yaw = previousHandlingYaw + Mth.wrapDegrees(handlingYaw!! - previousHandlingYaw) * partialTick +
            kickYaw
        val pitch = Mth.lerp(partialTick, previousHandlingPitch, handlingPitch!!) + kickPitch
        return EmplacementAimMath.direction(yaw, pitch.coerceIn(-89f, 89f))
    }

    /**
     * Vector from the given muzzle to the convergence point. Because each barrel has its own
     * muzzle, both barrels meet at the same point.
     */
    private fun unconstrainedAimDelta(barrel: Int, partialTick: Float): Vec3 {
        val aimPoint = aimAnchor(partialTick)
            .add(gameplayAimDirection(partialTick).scale(entityData.get(AIM_DISTANCE).toDouble()))
        return aimPoint.subtract(muzzlePosition(barrel, partialTick))
    }

    /**
     * Clamps the muzzle-to-target vector to within the pose limit of the current bore direction.
     */
    private fun limitedFiringDirection(barrel: Int, partialTick: Float): Vec3 =
        EmplacementAimMath.constrain(
            unconstrainedAimDelta(barrel, partialTick),
            boreDirection(partialTick),
            getFireNodePoseLimitDegrees(),
        )

    /**
     * Traces from the muzzle along the limited direction for the convergence distance (at least
     * 0.05) and returns where that ray ends or hits.
     */
    fun effectiveAimTarget(barrel: Int = nextBarrel, partialTick: Float = 1f): Vec3 {
        val muzzle = muzzlePosition(barrel, partialTick)
        val aimDistance = unconstrainedAimDelta(barrel, partialTick).length().coerceAtLeast(0.05)
        return EmplacementAimTrace.trace(
            this,
            muzzle,
            limitedFiringDirection(barrel, partialTick),
            aimDistance,
        )
    }

    /**
     * If the traced target lies almost on the muzzle (squared distance below 1e-8), normalizing
     * would be unstable, so the limited direction is returned instead.
     */
    fun firingDirection(barrel: Int = nextBarrel, partialTick: Float = 1f): Vec3 {
        val muzzle = muzzlePosition(barrel, partialTick)
        val delta = effectiveAimTarget(barrel, partialTick).subtract(muzzle)
        return if (delta.lengthSqr() < 1.0E-8) limitedFiringDirection(barrel, partialTick) else delta.normalize()
    }

    /**
     * An empty gun retracts at once when manual dismount is not awaited, and otherwise only when
     * it has no passengers; an expired lifetime always retracts.
     */
    override fun shouldRetract(): Boolean =
        lifetimeExpired() || (ammoRemaining <= 0 && (!getWaitForManualDismount() || passengers.isEmpty()))
    /**
     * Clears fire state and ejects the rider as retraction begins.
     */
    override fun onRetracting() { trigger = false; operatorId = -1; ejectPassengers() }
    /**
     * Wrapped interpolation avoids the long way around at ±180, as in gameplayAimDirection.
     */
    open fun interpolatedYaw(partialTick: Float): Float =
        previousWeaponYaw + Mth.wrapDegrees(weaponYaw - previousWeaponYaw) * partialTick
    open fun interpolatedPitch(partialTick: Float): Float =
        Mth.lerp(partialTick, previousWeaponPitch, weaponPitch)

    /**
     * Unit bore vector: yaw 0 and pitch 0 point along +z, yaw 90 along -x, and positive pitch
     * points down.
     */
    fun boreDirection(partialTick: Float = 1f): Vec3 {
        val yaw = Math.toRadians(interpolatedYaw(partialTick).toDouble())
        val pitch = Math.toRadians(interpolatedPitch(partialTick).toDouble())
        return Vec3(-sin(yaw) * cos(pitch), -sin(pitch), cos(yaw) * cos(pitch))
    }

    /**
     * Rotation about the vertical axis that matches boreDirection, so local +z turns into the
     * bore's horizontal direction and local -z points behind the gun.
     */
    private fun rotateYaw(v: Vec3, radians: Double): Vec3 {
        val c = cos(radians); val s = sin(radians)
        return Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c)
    }

    /**
     * The barrel index is clamped to the available muzzle offsets. The offset is pitched about the
     * pivot, the pivot is added, and the sum is yawed about the entity position.
     */
    open fun muzzlePosition(barrel: Int, partialTick: Float = 1f): Vec3 {
        val pivot = weaponPivot
        val source = profile.muzzleOffsets[barrel.coerceIn(0, profile.muzzleOffsets.lastIndex)]
        val pitch = Math.toRadians(interpolatedPitch(partialTick).toDouble())
        val yaw = Math.toRadians(interpolatedYaw(partialTick).toDouble())
        val pitched = Vec3(source.x, source.y * cos(pitch) - source.z * sin(pitch),
            source.y * sin(pitch) + source.z * cos(pitch)).add(pivot)
        val anchor = getPosition(partialTick)
        return anchor.add(rotateYaw(pitched, yaw))
    }

    /**
     * Even barrels eject on +x and odd barrels on -x, at 5.95/16 = 0.371875 blocks from centre,
     * tilted with the bore and turned with the weapon yaw.
     */
    fun casingExitPosition(barrel: Int, partialTick: Float = 1f): Vec3 {
        val side = if (barrel and 1 == 0) 1.0 else -1.0
        val source = Vec3(side * 5.95 / 16.0, 0.408918125, -0.253755625)
        val anchor = getPosition(partialTick)
        val localAnchored = tiltWithBore(source, partialTick).add(weaponPivot)
        return anchor.add(rotateYaw(localAnchored, Math.toRadians(interpolatedYaw(partialTick).toDouble())))
    }

    /**
     * Sideways, slightly up and slightly back in the gun's frame, tilted and yawed into world
     * space, plus a fixed 0.04 upward in world space.
     */
    fun casingEjectionVelocity(barrel: Int, partialTick: Float = 1f): Vec3 {
        val side = if (barrel and 1 == 0) 1.0 else -1.0
        val local = Vec3(0.24 * side, 0.10, -0.06)
        val world = rotateYaw(tiltWithBore(local, partialTick), Math.toRadians(interpolatedYaw(partialTick).toDouble()))
        return world.add(0.0, 0.04, 0.0)
    }

    private fun tiltWithBore(v: Vec3, partialTick: Float): Vec3 {
        val pitch = Math.toRadians(interpolatedPitch(partialTick).toDouble())
        return Vec3(v.x, v.y * cos(pitch) - v.z * sin(pitch), v.y * sin(pitch) + v.z * cos(pitch))
    }

    /**
     * The operator stands at the operator offset turned by the weapon yaw; by default that is one
     * block behind and 0.9 up, so the rider swings with the gun.
     */
    open fun operatorPosition(partialTick: Float = 1f): Vec3 =
        getPosition(partialTick).add(rotateYaw(getOperatorOffset(), Math.toRadians(interpolatedYaw(partialTick).toDouble())))
    open fun getOperatorOffset(): Vec3 = OPERATOR_OFFSET
    /**
     * Keeps the rider's body facing the weapon yaw each time they are positioned.
     */
    public override fun positionRider(passenger: Entity, move: MoveFunction) {
        if (!hasPassenger(passenger)) return
        val p = operatorPosition()
        move.accept(passenger, p.x, p.y, p.z)
        if (passenger is LivingEntity) passenger.yBodyRot = weaponYaw
    }
    /**
     * Puts the dismounting player 2 to the side and 0.65 back, turned by the weapon yaw, no lower
     * than the emplacement or the top motion-blocking non-leaf block in that column.
     */
    override fun getDismountLocationForPassenger(passenger: LivingEntity): Vec3 {
        val side = rotateYaw(Vec3(2.0, 0.0, -0.65), Math.toRadians(weaponYaw.toDouble()))
        val base = position().add(side)
        val y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(base.x), Mth.floor(base.z))
        return Vec3(base.x, max(getY(), y.toDouble()), base.z)
    }

    /**
     * Explosions and player-caused damage go through this class's damage path and record the
     * attacker; every other source is passed to the superclass.
     */
    override fun hurt(source: DamageSource, amount: Float): Boolean {
        if (level().isClientSide || isWreck || isRemoved || phase in arrayOf(Phase.DONE, Phase.SPENT) ||
            !amount.isFinite() || amount <= 0f || isInvulnerableTo(source)) return false
        val explosion = source.`is`(DamageTypeTags.IS_EXPLOSION)
        val accepted = if (explosion || source.entity is Player) {
            lastDamageSource = source
            lastDamageStamp = level().gameTime
            source.entity?.let { lastAttackerUUID = it.stringUUID }
            // Explosion damage scales by 1 minus explosion resistance: 20 damage at the default
            // 0.5 leaves 10.
            val damage = if (explosion) {
                amount * (1.0 - (turretConfig?.explosionResistance?.get() ?: 0.5)).toFloat()
            } else damageModifier.compute(this, source, amount)
            val previous = health
            onHurt(damage, source.entity, true)
            // Counts as accepted only if positive damage lowered health or wrecked the gun.
            damage > 0f && (health < previous || isWreck)
        } else {
            val previous = health
            super.hurt(source, amount) || health < previous
        }
        // Destroys the gun when health reaches zero through either path, unless it is already a
        // wreck.
        if (health <= 0f && !isWreck) destroy()
        return accepted
    }

    /**
     * Runs once on the server: it clears the trigger and ejects the rider before entering
     * DESTROYED and handing over to the superclass.
     */
    override fun destroy() {
        if (level().isClientSide || isWreck || isRemoved) return
        trigger = false; ejectPassengers(); enterPhase(Phase.DESTROYED); super.destroy()
    }

    /**
     * Times are saved as remaining durations, not game ticks, so that loading can rebase them on
     * the current game time.
     */
    public override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        tag.putInt("HmgAmmo", ammoRemaining)
        tag.putDouble("HmgCadenceError", cadenceError)
        tag.putFloat("HmgYaw", weaponYaw); tag.putFloat("HmgPitch", weaponPitch)
        tag.putBoolean("HmgHasBeenMounted", !awaitingFirstMount)
        // Remaining levelling ticks are saved only while levelling is in progress, and 0
        // otherwise.
        tag.putInt("HmgFirstMountTicksRemaining", if (isFirstMountLevelling) FIRST_MOUNT_TICKS - firstMountAge else 0)
        tag.putFloat("HandlingYaw", handlingYaw!!); tag.putFloat("HandlingPitch", handlingPitch!!)
        tag.putFloat("AimRecoilYaw", recoilYaw!!); tag.putFloat("AimRecoilPitch", recoilPitch!!)
        tag.putFloat("AimDistance", entityData.get(AIM_DISTANCE))
        // Cooldown left until the next shot, clamped to 0..getShotInterval().
        tag.putInt("HmgShotCooldown", (nextShot - level().gameTime).coerceIn(0L, getShotInterval().toLong()).toInt())
    }

    /**
     * Every restored value is checked to be finite and clamped to its live range, with missing or
     * bad values falling back to the current weapon angles or to defaults.
     */
    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        entityData.set(AMMO, if (tag.contains("HmgAmmo")) tag.getInt("HmgAmmo").coerceIn(0, getAmmunitionCapacity()) else getAmmunitionCapacity())
        val restoredError = tag.getDouble("HmgCadenceError")
        cadenceError = if (restoredError.isFinite()) restoredError.coerceIn(0.0, 0.999999999) else 0.0
        if (health > maxHealth) health = maxHealth
        turretAimYaw = tag.getFloat("HmgYaw").takeIf { it.isFinite() } ?: yRot
        turretAimPitch = (tag.getFloat("HmgPitch").takeIf { it.isFinite() } ?: 0f).coerceIn(-65f, 75f)
        previousWeaponYaw = weaponYaw; previousWeaponPitch = weaponPitch
        // Saves without the mounted flag count as mounted only if the gun is ACTIVE.
        val mounted = if (tag.contains("HmgHasBeenMounted")) tag.getBoolean("HmgHasBeenMounted") else phase == Phase.ACTIVE
        val remaining = tag.getInt("HmgFirstMountTicksRemaining").coerceIn(0, FIRST_MOUNT_TICKS)
        // Rebases the levelling start so the countdown resumes: 3 ticks remaining gives a start 5
        // ticks ago, so firstMountAge is 5.
        entityData.set(
            FIRST_MOUNT_START,
            if (!mounted) Long.MIN_VALUE
            else level().gameTime - (FIRST_MOUNT_TICKS - remaining),
        )
        entityData.set(
            HANDLING_YAW,
            if (tag.contains("HandlingYaw")) tag.getFloat("HandlingYaw").takeIf(Float::isFinite) ?: weaponYaw
            else weaponYaw,
        )
        entityData.set(
            HANDLING_PITCH,
            if (tag.contains("HandlingPitch")) tag.getFloat("HandlingPitch").takeIf(Float::isFinite)?.coerceIn(-89f, 89f) ?: weaponPitch
            else weaponPitch,
        )
        entityData.set(RECOIL_YAW, tag.getFloat("AimRecoilYaw").takeIf(Float::isFinite)?.coerceIn(-1.5f, 1.5f) ?: 0f)
        // Recoil pitch is clamped to -4..0 here, whatever getMaximumAimKick returns.
        entityData.set(RECOIL_PITCH, tag.getFloat("AimRecoilPitch").takeIf(Float::isFinite)?.coerceIn(-4f, 0f) ?: 0f)
        entityData.set(
            AIM_DISTANCE,
            if (tag.contains("AimDistance")) tag.getFloat("AimDistance").takeIf(Float::isFinite)?.coerceIn(0.05f, 210f)
                ?: 200f
            else 200f,
        )
        previousHandlingYaw = handlingYaw!!; previousHandlingPitch = handlingPitch!!
        previousRecoilYaw = recoilYaw!!; previousRecoilPitch = recoilPitch!!
        desiredAimPoint = null
        // LAST_SHOT is set to nextShot minus the interval so reload state resumes: with an
        // interval of 2 and a cooldown of 1, reloadAge is 1 and isFeeding is true. With no
        // cooldown it uses -100, which leaves isFeeding false.
        val cooldown = tag.getInt("HmgShotCooldown").coerceIn(0, getShotInterval())
        nextShot = level().gameTime + cooldown
        entityData.set(LAST_SHOT, if (cooldown > 0) nextShot - getShotInterval() else -100L)
        trigger = false; operatorId = -1
    }

    companion object {
        /**
         * Synced keys shared with clients; they are defined on this class, and defineSynchedData
         * gives each one its initial value.
         */
        private val LAST_SHOT = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.LONG)
        private val AMMO = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.INT)
        private val HANDLING_YAW = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val HANDLING_PITCH = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val RECOIL_YAW = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val RECOIL_PITCH = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val AIM_DISTANCE = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val FIRST_MOUNT_START = SynchedEntityData.defineId(
            HmgEmplacementEntity::class.java,
            EntityDataSerializers.LONG,
        )
        const val CAPACITY = 300
        const val DAMAGE = 15f
        /**
         * Levelling lasts 8 ticks, 0.4 s at the 20 ticks per second shotAgeSeconds assumes.
         */
        const val FIRST_MOUNT_TICKS = 8
        /**
         * Default operator offset: 0.9 up and one block behind the pivot line, before yaw
         * rotation.
         */
        val OPERATOR_OFFSET = Vec3(0.0, 0.9, -1.0)
    }
}
