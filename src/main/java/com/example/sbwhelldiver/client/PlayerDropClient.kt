/*
 * Drives the local player's side of a hellpod drop. A prepare packet saves the camera mode and
 * starts a wait, during which tick tells the server the client is ready once the terrain around
 * the drop point is loaded. While the player rides a PlayerHellpodEntity, tick forces third person
 * and pins the player's rotation to the pod, and camera moves the view along the path built by
 * view. Input, hand rendering, interactions and selected overlays are suppressed during the wait
 * and the ride. Once neither applies, the saved camera mode, or first person after a ride, is
 * reapplied for three ticks and then forgotten.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.DropPreparePacket
import com.example.sbwhelldiver.network.DropReadyPacket
import com.example.sbwhelldiver.network.DropSteerPacket
import java.lang.reflect.Method
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.Camera
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.client.event.MovementInputUpdateEvent
import net.minecraftforge.client.event.RenderGuiOverlayEvent
import net.minecraftforge.client.event.RenderHandEvent
import net.minecraftforge.client.event.RenderPlayerEvent
import net.minecraftforge.client.event.ViewportEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.util.ObfuscationReflectionHelper

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object PlayerDropClient {
    /**
     * Camera mode saved at prepare or on the first mounted tick; null means nothing is left to
     * restore, which ends the restore loop in tick.
     */
    private var original: CameraType? = null
    /**
     * Pending drop order; while it is non-null, loading() is true, so input, hand and interactions
     * are blocked before the pod is mounted.
     */
    private var waiting: DropPreparePacket? = null
    /**
     * Counts unmounted ticks while waiting; readiness checks begin at 20 and the wait is abandoned
     * past 300.
     */
    private var waitingTicks = 0
    private var sent = false
    private var restoreTicks = 0
    /**
     * Set on any mounted tick and cleared only by prepare, so the later restore picks first person
     * instead of the saved mode.
     */
    private var completed = false

    /**
     * Starts a new drop, capturing the current camera mode and resetting all wait and restore
     * state, which discards any earlier order.
     */
    internal fun prepare(packet: DropPreparePacket) {
        original = Minecraft.getInstance().options.cameraType
        if (System.getProperty("sbw_helldiver.playerDropSmokeTest").toBoolean()) {
            LOGGER.info("DROP_CAMERA_PREPARE original={}", original)
        }
        waiting = packet
        waitingTicks = 0
        sent = false
        restoreTicks = 0
        completed = false
    }

    /**
     * Tokens other than the pending order's are ignored, so a stale cancel cannot abort a newer
     * drop.
     */
    fun cancel(token: UUID) {
        if (waiting?.token == token) {
            waiting = null
            restore()
        }
    }
    private fun loading() = waiting != null


    /**
     * Resolved by reflection on first use and reused afterwards; camera invokes it to move the
     * camera to the computed eye.
     */
    private val position: Method by lazy {
        ObfuscationReflectionHelper.findMethod(
            Camera::class.java,
            "m_90581_",
            Vec3::class.java
        )
    }

    fun mounted(): PlayerHellpodEntity? {
        val player = Minecraft.getInstance().player
        return player?.vehicle as? PlayerHellpodEntity
    }

    /**
     * Besides a ridden pod, a pending order also claims a pod in the order's dimension within 0.05
     * blocks of its point on x and z; y is not compared.
     */
    fun belongsToLocalPlayer(pod: PlayerHellpodEntity): Boolean {
        if (mounted() === pod) return true
        val order = waiting ?: return false
        return pod.level().dimension().location() == order.dimension &&
                kotlin.math.abs(pod.x - order.point.x) < 5.0e-2 &&
                kotlin.math.abs(pod.z - order.point.z) < 5.0e-2
    }

    /**
     * Applies the saved mode at once and clears it, so the delayed restore in tick finds nothing
     * to apply.
     */
    private fun restore() {
        original?.let { Minecraft.getInstance().options.setCameraType(it) }
        original = null
    }

    @SubscribeEvent
    fun tick(e: TickEvent.ClientTickEvent) {
        if (e.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        val pod = mounted()
        if (pod == null) {
            waiting?.let { order ->
                waitingTicks++
                val level = mc.level
                // Gives up after 300 unmounted ticks and restores the camera immediately.
                if (waitingTicks > 300) {
                    waiting = null
                    restore()
                    return
                }
                // Report readiness once the chunks around the drop point are
                // loaded and rendered, resending every 10 ticks.
                if ((!sent || waitingTicks % 10 == 0) && waitingTicks >= 20 &&
                    level != null &&
                    level.dimension().location() == order.dimension
                ) {
                    // Needs the 5x5 chunks centred on the drop point's chunk; for chunk (3,-1)
                    // that is x 1..5 and z -3..1, plus the block below the point compiled by the
                    // renderer.
                    val center = ChunkPos(BlockPos.containing(order.point))
                    val ready = (-2..2).all { x ->
                        (-2..2).all { z ->
                            level.hasChunk(center.x + x, center.z + z)
                        }
                    }
                    if (ready && mc.levelRenderer.isChunkCompiled(
                            BlockPos.containing(order.point).below()
                        )
                    ) {
                        BeaconNetwork.CHANNEL.sendToServer(DropReadyPacket(order.token))
                        sent = true
                    }
                }
            } ?: run {
                // Reached only with no pending order; the mode is set on three ticks in a row
                // before original is cleared.
                original?.let {
                    if (System.getProperty("sbw_helldiver.playerDropSmokeTest").toBoolean()) {
                        LOGGER.info(
                            "DROP_CAMERA_RESTORE saved={} before={} tick={}",
                            it, mc.options.cameraType, restoreTicks
                        )
                    }
                    // A completed drop returns to first person; otherwise the
                    // saved camera mode is restored. Applied for a few ticks.
                    mc.options.setCameraType(if (completed) CameraType.FIRST_PERSON else it)
                    restoreTicks++
                    if (restoreTicks >= 3) {
                        original = null
                        restoreTicks = 0
                    }
                }
            }
            return
        }
        // Mounting ends the wait; original is kept if prepare already saved it, so the pre-drop
        // mode survives the ride.
        waiting = null
        restoreTicks = 0
        completed = true
        if (original == null) original = mc.options.cameraType
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK)
        // Keep the player's facing aligned with the pod while riding it.
        mc.player?.let { player ->
            player.setYRot(pod.yRot)
            player.yRotO = pod.yRot
            player.setXRot(0f)
            player.xRotO = 0f
            player.yBodyRot = pod.yRot
            player.yHeadRot = pod.yRot
        }
    }

    @SubscribeEvent
    fun logout(e: ClientPlayerNetworkEvent.LoggingOut) {
        waiting = null
        restore()
    }

    @SubscribeEvent
    fun input(e: MovementInputUpdateEvent) {
        if (mounted() == null && !loading()) return
        // Steering is sent only when mounted, using the impulses before they are zeroed; while
        // waiting the input is simply swallowed.
        mounted()?.let { BeaconNetwork.CHANNEL.sendToServer(DropSteerPacket(it.id, e.input.forwardImpulse, e.input.leftImpulse)) }
        e.input.leftImpulse = 0.0f
        e.input.forwardImpulse = 0.0f
        e.input.jumping = false
        e.input.shiftKeyDown = false
    }

    @SubscribeEvent
    fun interaction(e: InputEvent.InteractionKeyMappingTriggered) {
        if (mounted() != null || loading()) {
            e.isCanceled = true
            e.setSwingHand(false)
        }
    }

    @SubscribeEvent
    fun hide(e: RenderPlayerEvent.Pre) {
        val pod = e.entity.vehicle as? PlayerHellpodEntity ?: return
        // && binds tighter than ||, so during deploy everyone riding is hidden for the first 10
        // phase ticks, and the local player only from visual age 44, just before the camera
        // reaches the rider's eye at 48.
        if (pod.phase == AbstractHellpodEntity.Phase.FALLING ||
            pod.phase == AbstractHellpodEntity.Phase.IMPACT ||
            (pod.phase == AbstractHellpodEntity.Phase.DEPLOYING &&
                (pod.phaseAge < 10 || e.entity === Minecraft.getInstance().player &&
                    pod.visualPhaseAge(1.0f) >= 44.0))
        ) e.isCanceled = true
    }

    data class View(val eye: Vec3, val look: Vec3)

    /**
     * Smoothstep on a clamped input: 0 maps to 0, 0.5 to 0.5, 1 to 1, with zero slope at both
     * ends.
     */
    private fun smooth(t: Double): Double {
        val x = t.coerceIn(0.0, 1.0)
        return x * x * (3 - 2 * x)
    }

    /**
     * Falling and impact show the pod from 22 blocks above, looking straight down. In deploy,
     * chute moves the eye toward 4.2 blocks behind the rider's eye between ages 10 and 26 while
     * the view levels out, then transfer moves it into that eye by age 48. Other phases use age
     * 48, the final first-person view.
     */
    fun view(pod: PlayerHellpodEntity, partial: Float): View {
        val base = pod.visualOrigin(partial)
        val forward = Vec3.directionFromRotation(0f, pod.yRot)
        val top = base.add(0.0, 22.0, 0.0)
        if (pod.phase == AbstractHellpodEntity.Phase.FALLING ||
            pod.phase == AbstractHellpodEntity.Phase.IMPACT
        ) return View(top, base.add(0.0, -1.0, 0.0))
        val age = if (pod.phase == AbstractHellpodEntity.Phase.DEPLOYING) {
            pod.visualPhaseAge(partial)
        } else 48.0
        // At age 18, t = 0.5 gives chute 0.5 and angle PI/4, so the look point is 7.07 ahead of
        // and 7.07 below the eye.
        val chute = smooth((age - 10) / 16.0)
        val transfer = smooth((age - 30) / 18.0)
        val rider = pod.riderPosition(partial)
        // Uses 1.62 when there is no local player.
        val first = rider.add(0.0, (Minecraft.getInstance().player?.eyeHeight ?: 1.62).toDouble(), 0.0)
        val rear = first.add(forward.scale(-4.2))
        val eye = top.lerp(rear, chute).lerp(first, transfer)
        val angle = (1 - chute) * Math.PI / 2
        val look = eye.add(forward.scale(cos(angle) * 10))
            .add(0.0, -sin(angle) * 10, 0.0)
        return View(eye, look)
    }

    /**
     * Lowest priority runs this after other handlers, so its camera values are the last written.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun camera(e: ViewportEvent.ComputeCameraAngles) {
        val pod = mounted() ?: return
        val v = view(pod, e.partialTick.toFloat())
        // The occlusion ray starts at the look point while falling, otherwise in the pod's column
        // at least 2 blocks above its landing height, and runs toward the eye.
        val from = if (pod.phase == AbstractHellpodEntity.Phase.FALLING) v.look else
            Vec3(
                pod.x,
                kotlin.math.max(pod.landingY + 2.0, v.look.y),
                pod.z
            )
        val hit = pod.level().clip(ClipContext(from, v.eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pod))
        val eye = if (hit.type == HitResult.Type.MISS) v.eye
        else hit.location.add(from.subtract(v.eye).normalize().scale(0.2))
        position.invoke(e.camera, eye)
        val delta = v.look.subtract(eye)
        e.yaw = pod.yRot
        // Pitch is positive downward, hence the negation: a look point 10 below with no horizontal
        // offset gives atan2(-10, 0) = -90 degrees, so pitch is 90.
        e.pitch = -Math.toDegrees(atan2(delta.y, delta.horizontalDistance())).toFloat()
        e.roll = 0f
    }

    @SubscribeEvent
    fun hand(e: RenderHandEvent) {
        if (mounted() != null || loading()) e.setCanceled(true)
    }

    @SubscribeEvent
    fun overlay(e: RenderGuiOverlayEvent.Pre) {
        if (mounted() == null) return
        // While riding, hide the gun mods' overlays and the vanilla crosshair,
        // hotbar, experience bar and jump bar.
        val loader = e.overlay.id().namespace
        // The path test matches any namespace, so these four overlay paths are hidden whichever
        // mod registers them.
        if (loader !in setOf("superbwarfare", "tacz") &&
            e.overlay.id().path !in setOf("crosshair", "hotbar", "experience_bar", "jump_bar")
        ) return
        e.isCanceled = true
    }
}
