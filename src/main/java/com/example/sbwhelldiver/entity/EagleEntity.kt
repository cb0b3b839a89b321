/*
 * Flies a scripted strike run along a line through a target point and releases ordnance on a
 * schedule. The flight is computed from game time, so client and server place the craft
 * identically without position sync. `configure` (or loading a save) sets the run. Each server
 * tick then fires whatever the elapsed age calls for, tracks the spawned projectiles by UUID, and
 * keeps chunk tickets on the path, the release points and the projectiles. The entity discards
 * itself after the run ends and every shot it spawned has resolved.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModSounds
import java.util.Comparator
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.TicketType
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import net.minecraftforge.entity.IEntityAdditionalSpawnData
import net.minecraftforge.network.NetworkHooks

class EagleEntity(type: EntityType<*>, level: Level) : Entity(type, level), IEntityAdditionalSpawnData {
    /**
     * Aim point of the run; it starts at the zero vector until `configure`, spawn data or a save
     * sets it.
     */
    var target: Vec3 = Vec3.f_82478_
        private set
    /**
     * Heading of the run. `configure` normalises it, and sync and saves carry only X and Z,
     * rebuilding Y as 0.
     */
    var runDirection: Vec3 = Vec3(0.0, 0.0, 1.0)
        private set
    var airstrike = true
        private set
    var startedAt: Long = 0
        private set
    var flightHeight = 100.0
        private set
    var ownerUuid: UUID? = null
        private set
    var fired = 0
        private set
    /**
     * Projectiles currently loaded in the world, keyed by UUID so they can be found again after a
     * chunk unload.
     */
    private val activeOrdnance = linkedMapOf<UUID, Entity>()
    /**
     * UUIDs of projectiles that were unloaded, or restored from a save, and have not been found in
     * the level yet.
     */
    private val awaitingOrdnance = linkedSetOf<UUID>()
    /**
     * Last known chunk of each awaited projectile, kept loaded so the projectile can come back.
     */
    private val awaitingChunks = linkedMapOf<UUID, ChunkPos>()
    private var legacyPayloadTracking = false
    private var flybyPlayed = false
    private var gunPlayed = false
    /**
     * For example, once `fired` reaches `EagleFlight.payloadCount(airstrike)`, every scheduled
     * shot has been spawned.
     */
    val payloadReleased: Boolean get() = fired >= EagleFlight.payloadCount(airstrike)
    /**
     * When a save lacked the ordnance list, the entity cannot know what is still flying. It then
     * also waits until 20 ticks after the attack ends.
     */
    val strikeComplete: Boolean
        get() = payloadReleased && activeOrdnance.isEmpty() && awaitingOrdnance.isEmpty() &&
            (!legacyPayloadTracking || age >= EagleFlight.attackEnd(airstrike) + 20)
    private val heldChunks = linkedSetOf<ChunkPos>()
    /**
     * Ticks since launch from the level's game time, clamped to 0 so a launch time in the future
     * does not give a negative flight time.
     */
    val age: Double get() = (m_9236_().m_46467_() - startedAt).coerceAtLeast(0).toDouble()

    /**
     * No gravity and no physics: position comes only from `updateFlight`, never from motion or
     * collision.
     */
    init {
        m_20242_(true)
        f_19794_ = true
    }

    /**
     * Moves projectiles between the two tracking sets so a shot in an unloaded chunk still counts
     * as pending.
     */
    private fun refreshOrdnance() {
        val server = m_9236_() as? ServerLevel ?: return
        // Removed shots are dropped. If the removal was an unload, the UUID and chunk are kept so
        // the shot can be looked up later.
        val loadedRemovalState = activeOrdnance.entries.iterator()
        while (loadedRemovalState.hasNext()) {
            val (id, shot) = loadedRemovalState.next()
            if (!shot.m_213877_()) continue
            if (shot.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK || shot.m_146911_() == Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
                awaitingOrdnance.add(id)
                awaitingChunks[id] = ChunkPos(shot.m_20183_())
            }
            loadedRemovalState.remove()
        }
        // Each awaited UUID is looked up in the server level. A live match goes back into the
        // active map, and its saved chunk is no longer needed.
        val waiting = awaitingOrdnance.iterator()
        while (waiting.hasNext()) {
            val id = waiting.next()
            val shot = server.m_8791_(id)
            if (shot == null || shot.m_213877_()) continue
            activeOrdnance[id] = shot
            waiting.remove()
            awaitingChunks.remove(id)
        }
    }

    /**
     * Must run before the entity is added so spawn data and saves carry the run. It also computes
     * the clearance height and claims chunk tickets.
     */
    fun configure(
        point: Vec3,
        direction: Vec3,
        bombing: Boolean,
        owner: UUID?,
        launchTime: Long = m_9236_().m_46467_(),
    ) {
        target = point
        runDirection = direction.m_82541_()
        airstrike = bombing
        flightHeight = if (bombing) 100.0 else 253.57095704441966
        ownerUuid = owner
        startedAt = launchTime
        (m_9236_() as? ServerLevel)?.let { level ->
            val columns = linkedMapOf<Long, Double>()
            flightHeight = EagleFlight.terrainClearance(point, runDirection, bombing) { pos ->
                val x = floor(pos.f_82479_).toInt()
                val z = floor(pos.f_82481_).toInt()
                // Column cache key: x in the high 32 bits, z in the low 32 bits.
                val key = (x.toLong() shl 32) xor (z.toLong() and 0xffffffffL)
                columns.getOrPut(key) { level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z).toDouble() }
            }
        }
        updateFlight(0.0)
        // Previous position and rotation are set equal to the current values so the first rendered
        // frame does not interpolate from the origin.
        f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_()
        f_19790_ = m_20185_(); f_19791_ = m_20186_(); f_19792_ = m_20189_()
        f_19859_ = m_146908_(); f_19860_ = m_146909_()
        holdFlightChunks()
    }

    fun positionAt(t: Double): Vec3 = EagleFlight.position(target, runDirection, t, airstrike, flightHeight)

    /**
     * The muzzle sits 7.96 blocks forward along the pitched nose. At pitch 0 it is 7.96 ahead and
     * 0.064 below the body; at 30° it is about 6.89 ahead and 4.04 below.
     */
    fun muzzleAt(t: Double): Vec3 {
        val pitch = Math.toRadians(EagleFlight.pitch(t, airstrike, flightHeight).toDouble())
        return positionAt(t)
            .m_82549_(runDirection.m_82490_(7.96 * cos(pitch)))
            .m_82520_(0.0, -7.96 * sin(pitch) - 0.064, 0.0)
    }

    private fun updateFlight(t: Double) {
        m_146884_(positionAt(t))
        // Yaw comes from atan2(-x, z): a heading of (0,0,1) gives 0°, and (1,0,0) gives -90°.
        m_146922_(Math.toDegrees(atan2(-runDirection.f_82479_, runDirection.f_82481_)).toFloat())
        m_146926_(EagleFlight.pitch(t, airstrike, flightHeight))
    }

    override fun m_8097_() {}

    override fun m_8119_() {
        super.m_8119_()
        updateFlight(age)
        // Clients only animate. Firing, tracking and chunk tickets happen on the server alone.
        if (m_9236_().f_46443_) return
        refreshOrdnance()
        holdFlightChunks()
        if (!flybyPlayed && age >= 26.0) flybyPlayed = true
        // Ordnance tracking and chunk holding above still run before the attack window opens.
        if (age < EagleFlight.attackStart(airstrike)) return
        if (airstrike) {
            // One bomb at attack start, then one more every 4 ticks, up to 6. At 9 ticks in, 9/4
            // truncates to 2, plus 1 gives 3 bombs due.
            val target = min(6, ((age - EagleFlight.attackStart(true)) / 4).toInt() + 1)
            // If a spawn fails, the loop stops and the same index is retried next tick, so no shot
            // is skipped.
            while (fired < target && dropBomb(fired)) fired++
        } else {
            if (!gunPlayed) gunPlayed = true
            // 100 rounds spread over 30 ticks. At attack start (1*100/30) 3 are due; 29 ticks in,
            // all 100.
            val target = min(100, ((age - EagleFlight.attackStart(false) + 1) * 100 / 30).toInt())
            while (fired < target && fireRound(fired)) fired++
        }
        // Removal waits for both the scheduled end and `strikeComplete`, so the craft outlives its
        // last bomb until that bomb is resolved.
        if (age >= EagleFlight.end(airstrike) && strikeComplete) m_146870_()
    }

    private fun dropBomb(index: Int): Boolean {
        val server = m_9236_() as ServerLevel
        val bomb = ModEntities.EAGLE_BOMB.get().m_20615_(server) ?: return false
        // Release point is taken from the scheduled release age, not the current age. A bomb
        // spawned late still leaves from its planned spot, 1.2 blocks below the flight path.
        val release = positionAt(EagleFlight.releaseAge(index, true)).m_82520_(0.0, -1.2, 0.0)
        val impact = target.m_82549_(runDirection.m_82490_(EagleFlight.bombOffset(index)))
        bomb.m_146884_(release)
        ownerUuid?.let { bomb.m_5602_(server.m_8791_(it)) }
        val v = EagleFlight.bombVelocity(release, impact)
        // Shooting with the vector's own length as speed and zero spread reproduces the computed
        // velocity.
        bomb.m_6686_(v.f_82479_, v.f_82480_, v.f_82481_, v.m_82553_().toFloat(), 0f)
        // On failure the bomb is discarded and false stops the firing loop; on success its UUID is
        // tracked until it is removed.
        if (!server.m_7967_(bomb)) { bomb.m_146870_(); return false }
        activeOrdnance[bomb.m_20148_()] = bomb
        return true
    }

    private fun fireRound(index: Int): Boolean {
        val server = m_9236_() as ServerLevel
        val shell = ModEntities.EAGLE_CANNON_ROUND.get().m_20615_(server) ?: return false
        val age = EagleFlight.releaseAge(index, false)
        val muzzle = muzzleAt(age)
        // (-z, 0, x) is perpendicular to the heading on the ground plane. Even indices go 1.1
        // blocks to one side and odd indices to the other.
        val side = Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_).m_82490_(if (index % 2 == 0) -1.1 else 1.1)
        val target = target.m_82549_(runDirection.m_82490_(EagleFlight.strafeOffset(index, flightHeight))).m_82549_(side)
        // Only every fourth round (index 0, 4, 8, …) keeps its explosion damage.
        if (index % 4 != 0) shell.explosionDamage = 0f
        shell.m_146884_(muzzle)
        ownerUuid?.let { shell.m_5602_(server.m_8791_(it)) }
        val direction = target.m_82546_(muzzle).m_82541_()
        // Shells get a unit aim vector from muzzle to aim point at speed 20 with no spread.
        shell.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 20.0f, 0f)
        if (!server.m_7967_(shell)) { shell.m_146870_(); return false }
        activeOrdnance[shell.m_20148_()] = shell
        return true
    }

    private fun sound(name: String, volume: Float) {
        val event = ModSounds.EVENTS[name]?.get() ?: return
        m_9236_().m_6263_(null, m_20185_(),m_20186_(),m_20189_(), event, SoundSource.PLAYERS, volume,1f)
    }

    /**
     * Recomputes the wanted chunk set every tick, drops tickets no longer wanted and re-adds all
     * current ones, all keyed by this entity's id.
     */
    private fun holdFlightChunks() {
        val server = m_9236_() as? ServerLevel ?: return
        val desired = linkedSetOf<ChunkPos>()
        // From 20 ticks before the attack to 20 ticks after, chunks along the path are sampled
        // from 20 ticks behind to 24 ahead. Sample times are clamped to no earlier than attack
        // start.
        if (age >= EagleFlight.attackStart(airstrike) - 20 && age < EagleFlight.attackEnd(airstrike) + 21) {
            for (a in -20..24) desired.add(ChunkPos(BlockPos.m_274446_(positionAt((age+a).coerceAtLeast(EagleFlight.attackStart(airstrike).toDouble())))))
        }
        // Release points of shots not yet fired are held so they load before the shot is due.
        if (age >= EagleFlight.attackStart(airstrike) - 20 && !payloadReleased) {
            for (index in fired until EagleFlight.payloadCount(airstrike)) {
                desired.add(ChunkPos(BlockPos.m_274446_(positionAt(EagleFlight.releaseAge(index, airstrike)))))
            }
        }
        // A live projectile's current chunk and the chunk it reaches after one more tick of its
        // current motion are both held.
        for (shot in activeOrdnance.values) if (!shot.m_213877_()) {
            desired.add(ChunkPos(shot.m_20183_()))
            desired.add(ChunkPos(BlockPos.m_274446_(shot.m_20182_().m_82549_(shot.m_20184_()))))
        }
        desired.addAll(awaitingChunks.values)
        desired.add(ChunkPos(BlockPos.m_274446_(target)))
        // Stale tickets are released before the new set is added, and `heldChunks` then records
        // exactly what is held.
        for (chunk in heldChunks - desired) server.m_7726_().removeRegionTicket(TICKET, chunk, 2, m_19879_(), true)
        for (chunk in desired) server.m_7726_().addRegionTicket(TICKET, chunk, 2, m_19879_(), true)
        heldChunks.clear(); heldChunks.addAll(desired)
    }

    /**
     * Releases every chunk ticket before removal, whatever the reason, so none outlive the entity.
     */
    override fun m_142687_(reason: Entity.RemovalReason) {
        if (java.lang.Boolean.getBoolean("sbw_helldiver.eagleSmokeTest")) LOGGER.info("EAGLE_REMOVE reason={} age={} fired={} at={}", reason, age, fired, m_20182_())
        val s = m_9236_() as? ServerLevel
        if (s != null) for (chunk in heldChunks) s.m_7726_().removeRegionTicket(TICKET, chunk, 2, m_19879_(), true)
        heldChunks.clear()
        super.m_142687_(reason)
    }

    /**
     * Renders within 1024 blocks; the argument is a squared distance.
     */
    override fun m_6783_(distance: Double): Boolean = distance < 1024.0 * 1024.0
    override fun m_5654_(): Packet<ClientGamePacketListener> = NetworkHooks.getEntitySpawningPacket(this)

    /**
     * Field order must match `readSpawnData` exactly. Owner and fired count are not sent, since
     * the client only needs the flight.
     */
    override fun writeSpawnData(b: FriendlyByteBuf) {
        b.writeDouble(target.f_82479_); b.writeDouble(target.f_82480_); b.writeDouble(target.f_82481_)
        b.writeDouble(runDirection.f_82479_); b.writeDouble(runDirection.f_82481_)
        b.writeBoolean(airstrike); b.writeLong(startedAt); b.writeDouble(flightHeight)
    }

    override fun readSpawnData(b: FriendlyByteBuf) {
        target = Vec3(b.readDouble(), b.readDouble(), b.readDouble())
        // Y of the heading is not sent and is rebuilt as 0.
        runDirection = Vec3(b.readDouble(), 0.0, b.readDouble())
        airstrike = b.readBoolean(); startedAt = b.readLong(); flightHeight = b.readDouble()
        updateFlight(age); f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_(); f_19790_ = m_20185_(); f_19791_ = m_20186_(); f_19792_ = m_20189_()
    }

    // Server position/rotation updates are ignored; the flight is computed locally.
    override fun m_6453_(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, steps: Int, teleport: Boolean) {}

    override fun m_7378_(n: CompoundTag) {
        target = Vec3(n.m_128459_("TargetX"), n.m_128459_("TargetY"), n.m_128459_("TargetZ"))
        runDirection = Vec3(n.m_128459_("ForwardX"), 0.0, n.m_128459_("ForwardZ"))
        airstrike = n.m_128471_("Airstrike"); startedAt = n.m_128454_("StartedAt")
        flightHeight = n.m_128459_("Height"); fired = n.m_128451_("Fired"); flybyPlayed = n.m_128471_("FlybyPlayed"); gunPlayed = n.m_128471_("GunPlayed")
        ownerUuid = if (n.m_128403_("Owner")) n.m_128342_("Owner") else null
        // Loaded ordnance starts in the awaited set and is matched by `refreshOrdnance` on later
        // ticks. A save without an ordnance list switches on the timed fallback in
        // `strikeComplete`.
        activeOrdnance.clear(); awaitingOrdnance.clear(); awaitingChunks.clear(); legacyPayloadTracking = n.m_128471_("LegacyPayloadTracking") || !n.m_128441_("ActiveOrdnance")
        // Type 10 selects compound entries. Entries without an Id are skipped, and the chunk is
        // optional.
        for (entry in n.m_128437_("ActiveOrdnance", 10)) {
            val tag = entry as CompoundTag
            if (tag.m_128403_("Id")) {
                val id = tag.m_128342_("Id")
                awaitingOrdnance.add(id)
                if (tag.m_128441_("ChunkX")) awaitingChunks[id] = ChunkPos(tag.m_128451_("ChunkX"), tag.m_128451_("ChunkZ"))
            }
        }
        updateFlight(age)
    }

    override fun m_7380_(n: CompoundTag) {
        n.m_128347_("TargetX", target.f_82479_); n.m_128347_("TargetY", target.f_82480_); n.m_128347_("TargetZ", target.f_82481_)
        n.m_128347_("ForwardX", runDirection.f_82479_); n.m_128347_("ForwardZ", runDirection.f_82481_)
        n.m_128379_("Airstrike", airstrike); n.m_128356_("StartedAt", startedAt)
        n.m_128347_("Height", flightHeight); n.m_128405_("Fired", fired)
        n.m_128379_("FlybyPlayed", flybyPlayed); n.m_128379_("GunPlayed", gunPlayed)
        ownerUuid?.let { n.m_128362_("Owner", it) }
        val list = ListTag()
        // Shots removed by chunk or player unload are saved too, since they still exist in the
        // world.
        val liveIds = activeOrdnance.filterValues { !it.m_213877_() || it.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK || it.m_146911_() == Entity.RemovalReason.UNLOADED_WITH_PLAYER }.keys
        // The set union writes each UUID once, even if it is both awaited and tracked.
        for (id in awaitingOrdnance + liveIds) {
            val tag = CompoundTag(); tag.m_128362_("Id", id)
            val shot = activeOrdnance[id]
            // A tracked shot's current chunk is preferred; awaited shots fall back to their last
            // known chunk.
            val chunk = if (shot == null) awaitingChunks[id] else ChunkPos(shot.m_20183_())
            if (chunk != null) { tag.m_128405_("ChunkX", chunk.f_45578_); tag.m_128405_("ChunkZ", chunk.f_45579_) }
            list.add(tag)
        }
        n.m_128365_("ActiveOrdnance", list)
        n.m_128379_("LegacyPayloadTracking", legacyPayloadTracking)
    }

    /**
     * Ticket type keyed by entity id with natural integer ordering, so each eagle's tickets stay
     * separate.
     */
    companion object { private val TICKET: TicketType<Int> = TicketType.m_9462_("helldivers_eagle", Comparator.naturalOrder()) }
}
