/*
 * Keeps at most one target mark per player on the server, either pinned to an entity or fixed at a
 * world point, and pushes per-dimension snapshots of the marks to clients. Aim input arrives
 * through input, which validates and rate-limits it, then either cancels the current mark or
 * ray-casts with trace and stores the result via put, and finally broadcasts a snapshot and a
 * feedback sound. Sentries call preferred to choose a mark to attack. The server tick drops marks
 * whose entity is gone and resyncs levels. The shared marks and lastInput maps are emptied on
 * logout, on dimension change and on server stop.
 */
package com.example.sbwhelldiver.marking

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.MarkFeedbackPacket
import com.example.sbwhelldiver.network.MarkSnapshotPacket
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.network.PacketDistributor

@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object TargetMarks {
    /**
     * Ray length in blocks; trace uses its square as the distance to beat when no block is hit.
     */
    const val RANGE = 300.0
    /**
     * Lifetime in ticks, so a mark placed at game time 1000 expires at 1160.
     */
    const val LIFETIME = 160
    /**
     * A null target means a location mark that uses fixed, and serial rises with every put, so a
     * larger serial means a newer mark.
     */
    data class Mark(val owner: UUID, val dimension: ResourceKey<Level>, val target: UUID?, val fixed: Vec3, val created: Long, val expires: Long, val serial: Long)
    data class View(val owner: UUID, val serial: Long, val entityId: Int, val target: UUID?, val point: Vec3, val hostile: Boolean, val name: Component, val remaining: Int, val icon: String = "")
    /**
     * Keyed by owner UUID, so a new put replaces that player's previous mark.
     */
    private val marks = LinkedHashMap<UUID, Mark>()
    /**
     * Game time of each player's last accepted input, used for the cooldown.
     */
    private val lastInput = LinkedHashMap<UUID, Long>()
    private var serial = 0L

    fun resolve(level: ServerLevel, m: Mark): Entity? = m.target?.let(level::getEntity)
    /**
     * Entity marks follow the bounding-box centre. Null means the entity is missing, dead or
     * removed, and callers treat that as a dead mark.
     */
    fun point(level: ServerLevel, m: Mark): Vec3? {
        if (m.target == null) return m.fixed
        val e = resolve(level, m)
        return if (e == null || !e.isAlive || e.isRemoved) null else e.boundingBox?.center
    }
    /**
     * Only a mark in this level's dimension whose point still resolves counts.
     */
    fun current(level: ServerLevel, owner: UUID): Mark? = marks[owner]?.takeIf { it.dimension == level.dimension() && point(level, it) != null }
    fun all(level: ServerLevel): List<Mark> = marks.values.filter { it.dimension == level.dimension() && point(level, it) != null }
    fun put(level: ServerLevel, owner: UUID, target: Entity?, position: Vec3): Mark {
        val m = Mark(owner, level.dimension(), target?.uuid, position, level.gameTime, level.gameTime + LIFETIME, ++serial)
        marks[owner] = m
        return m
    }
    /**
     * The comparison is strict, so a mark is already hidden at the tick equal to expires.
     */
    fun visible(level: ServerLevel, m: Mark): Boolean = level.gameTime < m.expires
    fun cancel(owner: UUID): Mark? = marks.remove(owner)
    fun clear() { marks.clear(); lastInput.clear() }

    /**
     * The block hit sets the distance to beat, and the nearest hitbox contact closer than that
     * wins. For an entity the returned point is its box centre, not the contact. Null means
     * nothing was hit at all.
     */
    fun trace(level: ServerLevel, player: LivingEntity, start: Vec3, direction: Vec3): Pair<Entity?, Vec3>? {
        val end = start.add(direction.scale(RANGE))
        val block = level.clip(ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
        // A miss gives best = 300 * 300 = 90000.
        var best = if (block.type == HitResult.Type.MISS) RANGE * RANGE else start.distanceToSqr(block.location)
        var hit: Entity? = null
        var point = block.location
        val box = AABB(start, end).inflate(1.0)
        for (entity in level.getEntities(player, box) { (it is LivingEntity || it is AbstractHellpodEntity) && it !== player && it.isAlive && !it.isSpectator && !it.isRemoved && !it.isPassengerOfSameVehicle(player) }) {
            // The 0.12 padding makes thin entities easier to hit.
            val hitbox = entity.boundingBox.inflate(0.12)
            // A start inside the hitbox gives distance 0, so that entity wins outright.
            val contact = if (hitbox.contains(start)) start else hitbox.clip(start, end).orElse(null) ?: continue
            val d = start.distanceToSqr(contact)
            if (d < best) {
                best = d
                hit = entity
                point = entity.boundingBox.center
            }
        }
        return if (hit == null && block.type == HitResult.Type.MISS) null else hit to point
    }

    fun input(player: ServerPlayer, start: Vec3, direction: Vec3, cancelCurrent: Boolean) {
        val level = player.serverLevel()
        val now = level.gameTime
        if (!MarkSettings.get(level.server).enabled) return
        if (java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")) {
            LOGGER.info("MARK_SERVER playerEye={} start={} dir={} cancel={}", player.eyePosition, start, direction, cancelCurrent)
        }
        if (!player.isAlive || player.isSpectator || !finite(start) || !finite(direction)) return
        // The direction must be a unit vector within about 1 percent, and the start must be within
        // 12 blocks of the eye (144 = 12 * 12).
        if (direction.lengthSqr() !in 0.99..1.01 || start.distanceToSqr(player.eyePosition) > 144.0) return
        // Ignore inputs arriving less than 3 ticks after the previous one
        if (lastInput[player.uuid]?.let { now - it < 3L } == true) return
        // The timestamp is stored before tracing, so inputs that hit nothing still start the
        // cooldown.
        lastInput[player.uuid] = now
        // Feedback sound: 0 hostile, 1 other entity, 2 location, 3 cancel
        var sound = 3
        val existing = current(level, player.uuid)
        // A cancel request with no visible mark falls through to placing a new one.
        if (cancelCurrent && existing != null && visible(level, existing)) {
            val p = point(level, existing)!!
            val to = p.subtract(start)
            // Cancelling requires aiming within roughly 10 degrees of the mark (cos 10° ≈ 0.985)
            // or starting within 1 block of it. Otherwise the input is dropped without a sync.
            if (to.lengthSqr() >= 1.0 && to.normalize().dot(direction) <= 0.985) return
            cancel(player.uuid)
        } else {
            val hit = trace(level, player, start, direction)
            if (java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")) LOGGER.info("MARK_HIT {}", hit)
            if (hit == null) return
            put(level, player.uuid, hit.first, hit.second)
            // Enemy is tested first, so a hostile living target plays sound 0.
            sound = when (hit.first) { is Enemy -> 0; null -> 2; else -> 1 }
        }
        sync(level)
        BeaconNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with { level.dimension() }, MarkFeedbackPacket(sound))
    }

    private fun finite(v: Vec3): Boolean = !v.x.isInfinite() && !v.x.isNaN() && !v.y.isInfinite() && !v.y.isNaN() && !v.z.isInfinite() && !v.z.isNaN()

    /**
     * Ownerless sentries accept any mark, and marks from offline players are refused. Otherwise
     * the marker must be the owner, the owner must have no team, or the two must be allied.
     */
    private fun compatible(sentry: SentryHellpodEntity, m: Mark): Boolean {
        val owner = sentry.owner as? Player ?: return true
        val marker = (sentry.level() as ServerLevel).server.playerList.getPlayer(m.owner) ?: return false
        return marker.uuid == owner.uuid || owner.team == null || owner.isAlliedTo(marker)
    }
    fun preferred(sentry: SentryHellpodEntity): Mark? {
        if (!MarkSettings.get((sentry.level() as? ServerLevel)?.server ?: return null).enabled) return null
        val level = sentry.level() as? ServerLevel ?: return null
        // The sentry owner's own mark comes first, then newer marks by serial.
        val order = compareByDescending<Mark> { it.owner == sentry.owner?.uuid }.thenByDescending { it.serial }
        return all(level).asSequence().filter { compatible(sentry, it) }.sortedWith(order).firstOrNull {
            // Location marks are used only by mortar profiles with the point in range. Entity
            // marks need a living target that passes validTarget.
            if (it.target == null) sentry.profile.isMortar && sentry.markPointInRange(it.fixed)
            else { val entity = resolve(level, it); entity is LivingEntity && sentry.validTarget(entity, true) }
        }
    }

    fun views(level: ServerLevel): List<View> = all(level).filter { visible(level, it) }.map { m ->
        val entity = resolve(level, m)
        // entityId is -1 for location marks. Remaining ticks come from expires minus now. The icon
        // path is set only for non-supply hellpods and is empty otherwise.
        View(m.owner, m.serial, entity?.id ?: -1, m.target, point(level, m)!!, entity is Enemy, entity?.displayName ?: Component.translatable("hud.sbw_helldiver.special_location"), (m.expires - level.gameTime).toInt(), (entity as? AbstractHellpodEntity)?.takeIf { !it.profile.isSupply }?.let { "textures/item/${it.profile.id}_stratagem.png" } ?: "")
    }
    fun sync(level: ServerLevel) = BeaconNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with { level.dimension() }, MarkSnapshotPacket(level.dimension().location(), views(level)))

    @SubscribeEvent fun tick(e: TickEvent.ServerTickEvent) {
        if (e.phase != TickEvent.Phase.END) return
        val changed = LinkedHashSet<ServerLevel>()
        val iterator = marks.entries.iterator()
        while (iterator.hasNext()) {
            val m = iterator.next().value
            val level = e.server.getLevel(m.dimension)
            // A removed mark flags its level for a sync only if that level exists. Reaching
            // exactly the expiry tick also flags one sync so clients drop the now-hidden mark.
            if (level == null || point(level, m) == null) { iterator.remove(); level?.let(changed::add) } else if (level.gameTime == m.expires) changed.add(level)
        }
        // Levels with visible marks resync every second tick, keeping remaining time and moving
        // targets current.
        for (level in e.server.allLevels) if (level in changed || (level.gameTime % 2 == 0L && all(level).any { visible(level, it) })) sync(level)
    }

    private fun leaving(player: Player) {
        val server = player.server ?: return
        val old = cancel(player.uuid)
        lastInput.remove(player.uuid)
        // Only the dimension that held the removed mark is resynced.
        old?.let { server.getLevel(it.dimension) }?.let(::sync)
    }
    @SubscribeEvent fun logout(e: PlayerEvent.PlayerLoggedOutEvent) = leaving(e.entity)
    /**
     * The player's new level is also synced so they receive its existing marks.
     */
    @SubscribeEvent fun dimension(e: PlayerEvent.PlayerChangedDimensionEvent) { leaving(e.entity); (e.entity as? ServerPlayer)?.serverLevel()?.let(::sync) }
    @SubscribeEvent fun login(e: PlayerEvent.PlayerLoggedInEvent) {
        (e.entity as? ServerPlayer)?.let {
            // A joining player receives the settings and then the snapshot of their level.
            MarkSettings.sync(it)
            sync(it.serverLevel())
        }
    }
    @SubscribeEvent fun stop(e: ServerStoppedEvent) = clear()
}
