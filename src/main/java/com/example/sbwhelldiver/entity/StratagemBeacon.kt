/*
 * A thrown ball projectile that moves itself each tick by sweeping its sphere against nearby block
 * collision boxes and bouncing off the earliest contact. On the server, a contact with an
 * upward-facing surface whose surrounding 3x3 columns are open spawns a StratagemMarker for the
 * stratagem chosen by BeaconData.selected, then removes the ball. If a managedRequest token is
 * present, StratagemCooldowns.arrival must accept the landing, or deployment fails. Failure sets
 * the synced FAILED flag, cancels the cooldown token and sends a BeaconFailurePacket to a real
 * server player, and the ball is removed after FAILED_LINGER_TICKS. Failure also happens when
 * RETRY_TICKS pass after the first bounce without a deployment, and launch, timer and failure
 * state are written to and read from the entity tag.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.network.BeaconFailurePacket
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.StratagemCategory
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.ThrowableItemProjectile
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.gameevent.GameEvent
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.event.ForgeEventFactory
import net.minecraftforge.network.PacketDistributor
import org.joml.Quaternionf
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.min

class StratagemBeacon : ThrowableItemProjectile {
    /**
     * Starting point for wallDeploymentYaw; it is filled lazily from the current position when no
     * constructor or throw has set it.
     */
    private var launchOrigin: Vec3? = null
    private var launchYaw = 0f
    /**
     * Time of the first non-deploying contact, starting the RETRY_TICKS timer; -1 means no bounce
     * yet, and failedAt uses the same sentinel.
     */
    private var firstBounceAt = -1L
    private var failedAt = -1L
    private var deployed = false
    var managedRequest: UUID? = null
    /**
     * Owner UUID restored from the tag, used when m_19749_ yields no owner after a reload.
     */
    private var savedCallOwner: UUID? = null
    /**
     * previousRoll keeps the prior tick's copy of roll, which only changes on the client side of
     * the tick.
     */
    val previousRoll = Quaternionf(); val roll = Quaternionf()

    constructor(type: EntityType<StratagemBeacon>, level: Level) : super(type, level)
    /**
     * Starts the ball 0.1 below the shooter's m_20188_ height and takes its yaw as the fallback
     * launch direction.
     */
    constructor(type: EntityType<StratagemBeacon>, shooter: LivingEntity, level: Level) : this(type, level) { m_5602_(shooter); m_6034_(shooter.m_20185_(), shooter.m_20188_() - .1, shooter.m_20189_()); launchOrigin = m_20182_(); launchYaw = shooter.m_146908_() }
    constructor(type: EntityType<StratagemBeacon>, x: Double, y: Double, z: Double, level: Level) : this(type, level) { m_6034_(x, y, z); launchOrigin = m_20182_() }
    override fun m_6686_(x: Double, y: Double, z: Double, velocity: Float, inaccuracy: Float) {
        // Keeps an existing origin but always re-reads the yaw after the base method has run.
        if (launchOrigin == null) { launchOrigin = m_20182_() }; super.m_6686_(x, y, z, velocity, inaccuracy); launchYaw = m_146908_()
    }
    /**
     * Yaw from the launch origin toward the landing: dx=0, dz=5 gives atan2(-0, 5) = 0°, and dx=5,
     * dz=0 gives -90°; a horizontal distance under 1e-5 falls back to launchYaw.
     */
    fun wallDeploymentYaw(landing: Vec3): Float {
        val origin = launchOrigin ?: m_20182_()
        val dx = landing.f_82479_ - origin.f_82479_; val dz = landing.f_82481_ - origin.f_82481_
        return if (dx * dx + dz * dz < 1e-10) launchYaw else Math.toDegrees(atan2(-dx, dz)).toFloat()
    }
    val deploymentFailed get() = f_19804_.m_135370_(FAILED)
    val ballRadius: Double get() = m_20205_() / 2.0
    val ballCenter get() = m_20182_().m_82520_(0.0, ballRadius, 0.0)
    override fun m_8097_() { super.m_8097_(); f_19804_.m_135372_(FAILED, false) }
    override fun m_7881_(): Item = Items.f_42584_
    override fun m_8119_() {
        if (launchOrigin == null) { launchOrigin = m_20182_(); launchYaw = m_146908_() }
        m_6075_(); previousRoll.set(roll)
        if (m_213877_()) return
        // Server-side timeout: once a bounce has been recorded and 100 ticks have passed, the ball
        // fails instead of continuing to bounce.
        if (!m_9236_().f_46443_ && firstBounceAt >= 0 && !deploymentFailed && m_9236_().m_46467_() - firstBounceAt >= RETRY_TICKS) failDeployment()
        // A failed ball is pinned in place every tick and removed by the server 20 ticks after
        // failedAt.
        if (deploymentFailed) { m_20256_(Vec3.f_82478_); if (!m_9236_().f_46443_ && m_9236_().m_46467_() - failedAt >= FAILED_LINGER_TICKS) m_146870_(); return }
        if (f_19797_ == 1) m_146852_(GameEvent.f_157778_, m_19749_())
        val tickStart = m_20182_()
        // Fraction of this tick's velocity not yet travelled; a contact at fraction 0.25 leaves
        // 0.75 for the next sweep.
        var remaining = 1.0
        // Sweep the ball against block shapes, resolving up to four contacts per tick.
        for (attempt in 0 until 4) {
            val start = m_20182_(); val velocity = m_20184_()
            if (remaining <= 1e-4 || velocity.m_82556_() < 1e-10) break
            val movement = velocity.m_82490_(remaining); val end = start.m_82549_(movement)
            // Gathers collision boxes inside the box swept by the movement, grown by the
            // clearance, sweeps the sphere against each, drops misses and keeps the earliest
            // fraction.
            val hit = m_9236_().m_186434_(this, m_20191_().m_82369_(movement).m_82400_(CONTACT_CLEARANCE)).flatMap { it.m_83299_() }.mapNotNull { BeaconCollision.sweep(ballCenter, movement, ballRadius, it) }.minByOrNull { it.fraction }
            if (hit == null) { m_6034_(end.f_82479_, end.f_82480_, end.f_82481_); break }
            val normal = hit.normal; val side = Direction.m_122366_(normal.f_82479_, normal.f_82480_, normal.f_82481_)
            // The block position is taken just behind the contact point, against the normal, so it
            // lands inside the touched block rather than the air before it.
            val blockHit = BlockHitResult(hit.point, side, BlockPos.m_274446_(hit.point.m_82546_(normal.m_82490_(CONTACT_CLEARANCE))), false)
            // When the Forge impact event returns true, the contact is ignored and the ball
            // travels its whole remaining path.
            if (ForgeEventFactory.onProjectileImpact(this, blockHit)) { m_6034_(end.f_82479_, end.f_82480_, end.f_82481_); break }
            remaining *= 1.0 - hit.fraction
            m_6034_(hit.center.f_82479_, hit.center.f_82480_ - ballRadius, hit.center.f_82481_)
            // Only a normal pointing almost straight up counts as a flat top that can deploy.
            respondToContact(blockHit, normal, normal.f_82480_ > .999)
            // Stops further sweeps once the contact deployed, failed or removed the ball.
            if (m_213877_() || deployed || deploymentFailed) return
        }
        // Client-only rolling: the ball turns by horizontal distance divided by radius, about an
        // axis perpendicular to travel, so movement along +x turns it about (0, 0, -1).
        if (m_9236_().f_46443_) { val travelled = m_20182_().m_82546_(tickStart).m_82542_(1.0, .0, 1.0); val distance = travelled.m_82553_(); if (distance > 1e-8) roll.premul(Quaternionf().rotationAxis((distance / ballRadius).toFloat(), (travelled.f_82481_ / distance).toFloat(), 0f, (-travelled.f_82479_ / distance).toFloat())) }
        m_37283_(); m_20101_()
        // Velocity is damped to 0.8 when m_20069_ is true and to 0.99 otherwise, then reduced by
        // m_7139_ unless m_20068_ is true.
        m_20256_(m_20184_().m_82490_(if (m_20069_()) .8 else .99))
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -m_7139_().toDouble(), 0.0))
    }

    // Vanilla block hits: push the ball out of the surface and treat it as a contact.
    override fun m_6532_(result: HitResult) {
        if (result is BlockHitResult && !deployed && !deploymentFailed && !m_213877_()) {
            val normal = Vec3.m_82528_(result.m_82434_().m_122436_())
            // Moves the centre one radius plus clearance out along the face normal, so the next
            // sweep starts just clear of the surface.
            val center = result.m_82450_().m_82549_(normal.m_82490_(ballRadius + CONTACT_CLEARANCE))
            m_6034_(center.f_82479_, center.f_82480_ - ballRadius, center.f_82481_)
            respondToContact(result, normal, result.m_82434_() == Direction.UP)
        }
    }

    private fun respondToContact(result: BlockHitResult, normal: Vec3, flatTop: Boolean) {
        // Deployment needs the server side, a flat top and unobstructed columns; any other contact
        // falls through to the bounce.
        if (!m_9236_().f_46443_ && flatTop && hasOpenDeploymentColumns(result)) {
            val selected = BeaconData.selected(m_7846_())
            if (selected != null) {
                val marker = StratagemMarker(ModEntities.STRATAGEM_MARKER.get(), m_9236_())
                // The grenadier_battlement drop and RED stratagems face away from the launch
                // point, and all others use the ball's own yaw.
                val deployYaw = if (selected.dropId.m_135815_() == "grenadier_battlement" || selected.category == StratagemCategory.RED) wallDeploymentYaw(result.m_82450_()) else m_146908_()
                // The marker sits 0.015 above the contact point.
                marker.m_7678_(result.m_82450_().f_82479_, result.m_82450_().f_82480_ + 0.015, result.m_82450_().f_82481_, deployYaw, 0f)
                marker.configure(selected.dropId, HelldiversConfig.dropDelayTicks.get(), m_19749_()?.m_20148_() ?: savedCallOwner, Direction.UP, result.m_82450_().f_82480_, selected.category.beamColor)
                managedRequest?.let { request ->
                    val actor = m_19749_()?.m_20148_() ?: savedCallOwner
                    val server = m_9236_().m_7654_()
                    // The marker's arrivalDeadline is shifted from level time onto the
                    // StratagemCooldowns clock: now 1000, deadline 5200 and level time 5000 give
                    // 1200. A missing owner or server, or a refused arrival, fails the deployment.
                    if (actor == null || server == null || !StratagemCooldowns.arrival(server, actor, selected.id, request, StratagemCooldowns.now(server) + marker.arrivalDeadline - m_9236_().m_46467_())) { failDeployment(); return }
                    marker.managedRequest = request
                }
                // The ball is removed only if the marker was actually added; otherwise deployment
                // fails.
                if (m_9236_().m_7967_(marker)) {
                    deployed = true
                    m_20256_(Vec3.f_82478_)
                    marker.playActivationSound()
                    m_146870_()
                    return
                }
                failDeployment()
                return
            }
        }
        // Only the first bounce starts the retry timer.
        if (!m_9236_().f_46443_ && firstBounceAt < 0L) firstBounceAt = m_9236_().m_46467_()
        val velocity = m_20184_()
        val intoSurface = velocity.m_82526_(normal)
        val tangent = velocity.m_82546_(normal.m_82490_(intoSurface))
        // On a flat top, an impact slower than 0.12 gives a small 0.018 hop, while -0.5 gives
        // 0.175, capped at 0.35. On walls the bounce is 0.55 of the impact, capped at 0.9.
        val response = if (flatTop) if (-intoSurface < 0.12) 0.018 else min(0.35, -intoSurface * 0.35) else min(0.9, abs(intoSurface) * 0.55)
        m_20256_(tangent.m_82490_(if (flatTop) 0.97 else 0.88).m_82549_(normal.m_82490_(response)))
        // Nudges the ball off the surface by the clearance so the next sweep does not start in
        // contact.
        val start = m_20182_().m_82549_(normal.m_82490_(CONTACT_CLEARANCE)); m_6034_(start.f_82479_, start.f_82480_, start.f_82481_)
        f_19812_ = true
    }

    private fun hasOpenDeploymentColumns(hit: BlockHitResult): Boolean {
        // The centre column is picked just above the contact height, so a point exactly on a block
        // top maps to the block above it.
        val center = BlockPos.m_274561_(hit.m_82450_().f_82479_, hit.m_82450_().f_82480_ + CONTACT_CLEARANCE, hit.m_82450_().f_82481_)
        val surface = hit.m_82450_().f_82480_
        for (dx in -1..1) for (dz in -1..1) {
            val x = center.m_123341_() + dx
            val z = center.m_123343_() + dz
            val topY = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1
            // Columns whose top block lies below the surface level are skipped: with surface 64.0,
            // a topY of 63 is below floor(64.001) = 64.
            if (topY < floor(surface + CONTACT_CLEARANCE).toInt()) continue
            val topPos = BlockPos(x, topY, z)
            val topState = m_9236_().m_8055_(topPos)
            // A fluid, or a shape whose top rises above the surface, blocks deployment; a full
            // block at topY 64 reaches 65 > 64.001 and returns false.
            if (!topState.m_60819_().m_76178_() && topY + 1.0 > surface + CONTACT_CLEARANCE) return false
            val shape = topState.m_60812_(m_9236_(), topPos)
            if (!shape.m_83281_() && topY + shape.m_83297_(Direction.Axis.Y) > surface + CONTACT_CLEARANCE) return false
        }
        return true
    }

    private fun failDeployment() {
        // FAILED is synced entity data, so both sides stop the ball, and failedAt starts the
        // linger timer.
        f_19804_.m_135381_(FAILED, true); failedAt = m_9236_().m_46467_(); m_20256_(Vec3.f_82478_); f_19812_ = true
        val player = m_19749_() as? Player; val selected = BeaconData.selected(m_7846_())
        val server = m_9236_().m_7654_()
        if (server != null && selected != null) {
            val token = managedRequest
            // The cooldown token is cancelled under the current owner or, failing that, the
            // restored savedCallOwner.
            if (token != null) (m_19749_()?.m_20148_() ?: savedCallOwner)?.let { StratagemCooldowns.cancel(server, it, selected.id, token) }
        }
        // The packet carries the failed stratagem id and the loadout ids, with null slots mapped
        // through orEmpty.
        if (player is ServerPlayer && player !is FakePlayer && selected != null) BeaconNetwork.CHANNEL.send(PacketDistributor.PLAYER.with { player }, BeaconFailurePacket(selected.id, BeaconData.loadout(m_7846_()).map { it?.id.orEmpty() }))
    }

    override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        managedRequest?.let { tag.m_128362_("CooldownRequest", it) }
        (m_19749_()?.m_20148_() ?: savedCallOwner)?.let { tag.m_128362_("CooldownOwner", it) }
        launchOrigin?.let { tag.m_128347_("BeaconLaunchX", it.f_82479_); tag.m_128347_("BeaconLaunchY", it.f_82480_); tag.m_128347_("BeaconLaunchZ", it.f_82481_) }
        tag.m_128350_("BeaconLaunchYaw", launchYaw)
        tag.m_128356_("BeaconFirstBounceAt", firstBounceAt)
        tag.m_128356_("BeaconFailedAt", failedAt)
        tag.m_128379_("BeaconDeploymentFailed", deploymentFailed)
    }
    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        managedRequest = if (tag.m_128403_("CooldownRequest")) tag.m_128342_("CooldownRequest") else null
        savedCallOwner = if (tag.m_128403_("CooldownOwner")) tag.m_128342_("CooldownOwner") else null
        // Missing launch keys fall back to the current position and yaw, and missing timers fall
        // back to the -1 sentinel.
        launchOrigin = if (tag.m_128441_("BeaconLaunchX")) Vec3(tag.m_128459_("BeaconLaunchX"), tag.m_128459_("BeaconLaunchY"), tag.m_128459_("BeaconLaunchZ")) else m_20182_()
        launchYaw = if (tag.m_128441_("BeaconLaunchYaw")) tag.m_128457_("BeaconLaunchYaw") else m_146908_()
        firstBounceAt = if (tag.m_128441_("BeaconFirstBounceAt")) tag.m_128454_("BeaconFirstBounceAt") else -1L
        failedAt = if (tag.m_128441_("BeaconFailedAt")) tag.m_128454_("BeaconFailedAt") else -1L
        f_19804_.m_135381_(FAILED, tag.m_128471_("BeaconDeploymentFailed"))
    }
    /**
     * Returns false for every entity.
     */
    override fun m_5603_(entity: Entity): Boolean = false
    companion object {
        const val RETRY_TICKS = 100L
        private const val FAILED_LINGER_TICKS = 20L
        /**
         * Gap kept between the ball and surfaces when placing, probing and nudging.
         */
        private const val CONTACT_CLEARANCE = 1e-3
        const val DIAMETER = 0.32f
        private val FAILED: EntityDataAccessor<Boolean> = SynchedEntityData.m_135353_(StratagemBeacon::class.java, EntityDataSerializers.f_135035_)
    }
}
