/*
 * Places a server-ticked marker where a stratagem was called, counts down, then spawns either an
 * eagle aircraft or a hellpod and removes itself once the drop is done. configure writes the start
 * tick, landing grace and countdown length into synced entity data. tick advances the age and
 * remaining counters, spawns the drop once the age reaches duration plus grace minus descentTicks,
 * and then reports the arrival time to StratagemCooldowns, or cancels the cooldown if the spawn
 * fails. Clients work out remaining and elapsed time from the synced start tick and their own game
 * time. Save and load round-trip every field through NBT, with defaults for missing keys.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModSounds
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.stratagem.StratagemDefinition
import com.example.sbwhelldiver.stratagem.Stratagems
import java.util.UUID
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class StratagemMarker(type: EntityType<*>, level: Level) : Entity(type, level) {
    /**
     * Token passed to StratagemCooldowns; while it is null, updateCooldown does nothing.
     */
    var managedRequest: UUID? = null
    private var dropTypeId: ResourceLocation? = null
    var podUUID: UUID? = null
        private set
    private var ownerUuid: UUID? = null
    /**
     * A value of -1 means the marker was never configured; tick then starts the countdown on its
     * first server tick.
     */
    private var startedAt = -1L
    private var surfaceY = 0.0
    private var podSpawned = false
    private var activationPlayed = false
    /**
     * How many ticks before arrival the drop entity is spawned: 95 for hellpods, and the eagle
     * attack start for eagles.
     */
    private var descentTicks = 95

    val callStartedAt: Long get() = entityData.get(START)
    val countdownEndsAt: Long get() = callStartedAt + duration
    val landingGraceTicks: Int get() = entityData.get(GRACE)
    /**
     * Example: a start of 1000, a duration of 100 and a grace of 20 give a deadline of 1120.
     */
    val arrivalDeadline: Long get() = countdownEndsAt + landingGraceTicks
    /**
     * On the client, the value is derived from the start tick and game time, so it keeps counting
     * between sync updates; the server reads the stored LEFT.
     */
    val ticksLeft: Int get() = if (level().isClientSide && callStartedAt >= 0L) (duration - elapsedTicks).coerceAtLeast(0) else entityData.get(LEFT)
    val elapsedTicks: Int get() = if (level().isClientSide && callStartedAt >= 0L) (level().gameTime - callStartedAt).coerceAtLeast(0).toInt() else entityData.get(AGE)
    val hasArrived: Boolean get() = elapsedTicks >= duration + landingGraceTicks
    val duration: Int get() = entityData.get(DURATION)
    val color: Int get() = entityData.get(COLOR)
    val face: Direction get() = Direction.from3DDataValue(entityData.get(FACE))
    val stratagem: StratagemDefinition?
        get() = Stratagems.get(entityData.get(STRATAGEM))

    /**
     * Returns silently if the server, owner, token or drop type is missing. Arrival converts the
     * deadline to the cooldown clock by adding the remaining level ticks: deadline 1120, gameTime
     * 1025 and now 5000 give 5095.
     */
    private fun updateCooldown(cancel: Boolean = false) {
        val server = level().server ?: return
        val owner = ownerUuid ?: return
        val token = managedRequest ?: return
        val id = dropTypeId?.path ?: return
        if (cancel) {
            StratagemCooldowns.cancel(server, owner, id, token)
        } else {
            StratagemCooldowns.arrival(server, owner, id, token, StratagemCooldowns.now(server) + arrivalDeadline - level().gameTime)
        }
    }

    private fun isEagle() = dropTypeId?.path?.startsWith("eagle_") == true

    /**
     * The attack start depends on whether this is an airstrike.
     */
    private fun getEagleCallTicks() = EagleFlight.attackStart(dropTypeId?.path == "eagle_airstrike")

    fun configure(
        dropType: ResourceLocation,
        delayTicks: Int,
        owner: UUID?,
        normal: Direction? = Direction.UP,
        groundY: Double = y,
        color: Int = 0x27baff
    ) {
        dropTypeId = dropType
        ownerUuid = owner
        startedAt = level().gameTime
        entityData.set(START, startedAt)
        // GRACE must be set before totalTicks, because landingGraceTicks reads it back.
        entityData.set(GRACE, if (isEagle()) 0 else LANDING_GRACE_TICKS)
        surfaceY = groundY
        descentTicks = if (isEagle()) getEagleCallTicks() else 95
        // For eagles, duration, grace and descent make the spawn threshold 0, so the eagle spawns
        // on the first tick.
        val totalTicks = when {
            isEagle() -> getEagleCallTicks()
            else      -> delayTicks.coerceAtLeast(maxOf(20, descentTicks - landingGraceTicks))
        }
        entityData.set(DURATION, totalTicks)
        entityData.set(LEFT, duration)
        entityData.set(AGE, 0)
        entityData.set(FACE, (normal ?: Direction.UP).get3DDataValue())
        entityData.set(COLOR, color)
        entityData.set(STRATAGEM, dropType.path)
        isNoGravity = true
        noPhysics = true
    }

    override fun tick() {
        super.tick()
        if (level().isClientSide) return
        if (startedAt < 0L) {
            startedAt = level().gameTime
            entityData.set(START, startedAt)
        }
        // Age is clamped at 0 in case the game time is earlier than the stored start.
        val age = (level().gameTime - startedAt).coerceAtLeast(0).toInt()
        entityData.set(AGE, age)
        entityData.set(LEFT, (duration - age).coerceAtLeast(0))

        // Called every tick, but it plays only once because of activationPlayed.
        playActivationSound()

        // The drop is spawned descentTicks before the arrival tick so it can descend in time.
        if (!podSpawned && age >= duration + landingGraceTicks - descentTicks) {
            val spawned = if (isEagle()) spawnEagle() else spawnHellpod()
            // If the spawn fails, the cooldown is cancelled and the marker is removed instead of
            // retrying.
            if (!spawned) {
                updateCooldown(cancel = true)
                discard()
                return
            }
            podSpawned = true
            // Runs after the spawn functions have rewritten DURATION, so the reported deadline
            // uses the adjusted arrival.
            updateCooldown()
        }

        if (age >= duration + landingGraceTicks) {
            if (isEagle()) {
                val aircraft = podUUID?.let { (level() as ServerLevel).getEntity(it) } as? EagleEntity
                // If the aircraft can no longer be found, the marker waits until the flight's end
                // time plus 20 ticks before removing itself.
                val missingFlightTimeout = duration + EagleFlight.end(dropTypeId?.path == "eagle_airstrike") - getEagleCallTicks() + 20
                if (aircraft?.strikeComplete == true || aircraft == null && age >= missingFlightTimeout) {
                    discard()
                }
            } else {
                discard()
            }
        }
    }

    fun playActivationSound() {
        if (level().isClientSide || activationPlayed) return
        activationPlayed = true
        level().playSound(null, x, y, z, ModSounds.EVENTS.getValue("beacon_deploy").get(), SoundSource.PLAYERS, 1.0f, 1.0f)
    }

    private fun spawnEagle(): Boolean {
        val server = level() as? ServerLevel ?: return false
        val bombing = dropTypeId?.path == "eagle_airstrike"
        // Airstrikes rotate the marker's facing 90 degrees in the horizontal plane, mapping (x, z)
        // to (-z, x).
        val facing = Vec3.directionFromRotation(0f, yRot).let { if (bombing) Vec3(-it.z, 0.0, it.x) else it }
        val eagle = ModEntities.EAGLE.get().create(server) ?: return false
        // If the spawn happens within one tick of the call, the eagle keeps the call's start tick,
        // so its timeline lines up with the countdown.
        eagle.configure(Vec3(x, surfaceY, z), facing, bombing, ownerUuid, launchTime = if (server.gameTime - startedAt <= 1L) startedAt else server.gameTime)
        if (!server.addFreshEntity(eagle)) return false
        podUUID = eagle.uuid
        // Duration is re-derived from the eagle's own start, so the client countdown ends when the
        // attack begins.
        entityData.set(DURATION, (eagle.startedAt - startedAt).toInt() + getEagleCallTicks())
        entityData.set(LEFT, duration - elapsedTicks)
        return true
    }

    private fun spawnHellpod(): Boolean {
        val server = level() as? ServerLevel ?: return false
        val id = dropTypeId ?: return false
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false
        val pod = BuiltInRegistries.ENTITY_TYPE.get(id).create(server) as? AbstractHellpodEntity ?: return false
        // The pod is placed above the surface by the descent spawn height plus a fixed offset.
        pod.moveTo(x, surfaceY + AbstractHellpodEntity.descentSpawnHeight() + 5.5456, z, yRot, 0f)
        (pod as? GrenadierBattlementEntity)?.setDeploymentHeading(yRot)
        ownerUuid?.let(pod::setOwnerUUID)
        // Arrival is never sooner than 95 ticks from now. With start 1000, grace 20, deadline 1120
        // and now 1030, arrival is 1125 and the duration becomes 105.
        val arrival = maxOf(arrivalDeadline, server.gameTime + 95)
        entityData.set(DURATION, (arrival - startedAt - landingGraceTicks).toInt())
        entityData.set(LEFT, (duration - elapsedTicks).coerceAtLeast(0))
        pod.scheduleArrival(surfaceY, arrival)
        // DURATION has already been adjusted here; if adding the entity fails, tick cancels the
        // cooldown and discards the marker anyway.
        if (!server.addFreshEntity(pod)) return false
        podUUID = pod.uuid
        return true
    }

    /**
     * These defaults hold until configure or a load overwrites them.
     */
    override fun defineSynchedData() {
        entityData.define(START, -1L)
        entityData.define(GRACE, LANDING_GRACE_TICKS)
        entityData.define(LEFT, 0)
        entityData.define(AGE, 0)
        entityData.define(DURATION, 80)
        entityData.define(COLOR, 0x27baff)
        entityData.define(FACE, Direction.UP.get3DDataValue())
        entityData.define(STRATAGEM, "")
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        managedRequest = if (tag.hasUUID("CooldownRequest")) tag.getUUID("CooldownRequest") else null
        dropTypeId = ResourceLocation.tryParse(tag.getString("DropType"))
        if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner")
        if (tag.hasUUID("Pod")) podUUID = tag.getUUID("Pod")
        // Saves without Duration fall back to the remaining ticks, with a minimum of 20.
        val loadedDuration = if (tag.contains("Duration")) tag.getInt("Duration") else tag.getInt("TicksLeft").coerceAtLeast(20)
        entityData.set(DURATION, loadedDuration)
        // If StartedAt is missing, the countdown restarts from the current tick.
        startedAt = if (tag.contains("StartedAt")) tag.getLong("StartedAt") else level().gameTime
        entityData.set(START, startedAt)
        entityData.set(GRACE, if (tag.contains("LandingGraceTicks")) {
            tag.getInt("LandingGraceTicks")
        } else if (tag.getBoolean("PodSpawned")) 0 else LANDING_GRACE_TICKS)
        surfaceY = if (tag.contains("SurfaceY")) tag.getDouble("SurfaceY") else y
        // Age and remaining ticks are recomputed from the current time rather than read from the
        // save.
        entityData.set(AGE, (level().gameTime - startedAt).coerceAtLeast(0).toInt())
        entityData.set(LEFT, (loadedDuration - elapsedTicks).coerceAtLeast(0))
        entityData.set(COLOR, if (tag.contains("BeamColor")) tag.getInt("BeamColor") else 0x27baff)
        entityData.set(FACE, if (tag.contains("SurfaceFace")) tag.getInt("SurfaceFace") else Direction.UP.get3DDataValue())
        entityData.set(STRATAGEM, dropTypeId?.path ?: "")
        podSpawned = tag.getBoolean("PodSpawned")
        activationPlayed = tag.getBoolean("ActivationPlayed")
        // descentTicks is derived again from the drop type; the saved DescentTicks value is not
        // read here.
        descentTicks = if (isEagle()) getEagleCallTicks() else 95
        isNoGravity = true
        noPhysics = true
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        managedRequest?.let { tag.putUUID("CooldownRequest", it) }
        dropTypeId?.let { tag.putString("DropType", it.toString()) }
        ownerUuid?.let { tag.putUUID("Owner", it) }
        podUUID?.let { tag.putUUID("Pod", it) }
        // TicksLeft is the fallback that the loader uses when Duration is absent.
        tag.putInt("TicksLeft", ticksLeft)
        tag.putInt("Duration", duration)
        tag.putLong("StartedAt", startedAt)
        tag.putInt("LandingGraceTicks", landingGraceTicks)
        tag.putDouble("SurfaceY", surfaceY)
        tag.putInt("BeamColor", color)
        tag.putInt("SurfaceFace", face.get3DDataValue())
        tag.putBoolean("PodSpawned", podSpawned)
        tag.putBoolean("ActivationPlayed", activationPlayed)
        tag.putInt("DescentTicks", descentTicks)
    }

    companion object {
        private val START = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.LONG)
        private val GRACE = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.INT)
        private val LEFT = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.INT)
        private val AGE = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.INT)
        private val DURATION = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.INT)
        private val COLOR = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.INT)
        private val FACE = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.INT)
        private val STRATAGEM = SynchedEntityData.defineId(StratagemMarker::class.java, EntityDataSerializers.STRING)
        /**
         * Extra ticks after the countdown before a hellpod marker counts as arrived; eagles use 0.
         */
        const val LANDING_GRACE_TICKS = 20
    }
}
