/*
 * Runs the client side of mounted emplacements. While the local player rides an
 * HmgEmplacementEntity, it blocks vanilla interaction and hand rendering and narrows the field of
 * view when aiming. Each client tick it traces the aim and sends the angles, fire state and aim
 * point to the server. At the AFTER_LEVEL render stage it projects the aim point to GUI
 * coordinates and caches it with the emplacement id, and the later HUD pass reads that cache to
 * offset the reticle. tickEffects is a separate per-entity call that compares each emplacement's
 * shot serial with a weakly held record, so recoil, sound, particle and casing effects play for
 * new shots only.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.EmplacementAimTrace
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.HmgInputPacket
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.roundToInt
import kotlin.math.tan
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.client.event.RenderGuiOverlayEvent
import net.minecraftforge.client.event.RenderHandEvent
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.client.event.ViewportEvent
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector4f
import org.lwjgl.glfw.GLFW

/** HUD, reticle, aim input and firing effects for mounted emplacements. */
@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object HmgClient {

    /**
     * Null when there is no player or the vehicle is not an HmgEmplacementEntity.
     */
    fun mounted(): HmgEmplacementEntity? =
        Minecraft.getInstance().player?.vehicle as? HmgEmplacementEntity

    fun aiming(): Boolean {
        val minecraft = Minecraft.getInstance()
        // Aiming needs a mount and no open screen. The Grenadier scene override takes precedence
        // over the HMG scene override, and the physical right mouse button is read only when both
        // return null.
        return mounted() != null && minecraft.screen == null && (
            GrenadierClientScene.aimOverride() ?: HmgClientScene.aimOverride()
            ?: (GLFW.glfwGetMouseButton(minecraft.window.window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS)
        )
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun interaction(event: InputEvent.InteractionKeyMappingTriggered) {
        // HIGHEST priority lets this cancel attack, use and pick triggers before other listeners.
        // It also suppresses the arm swing while mounted or while the scene is enabled.
        if (mounted() != null || HmgClientScene.enabled) {
            event.isCanceled = true
            event.setSwingHand(false)
        }
    }
    @SubscribeEvent
    fun hand(event: RenderHandEvent) {
        if (mounted() != null) event.isCanceled = true
    }

    @SubscribeEvent
    fun fov(event: ViewportEvent.ComputeFov) {
        if (!aiming()) return
        // The zoom divides the tangent of the half-angle, not the angle, so it acts like a true
        // magnification. For example, fov 70 with zoom 2 gives tan 35° = 0.700, halved to 0.350,
        // atan 19.3°, doubled to about 38.6°. 1.5 is used when no zoom value is available.
        val base = tan(Math.toRadians(event.fov) * 0.5)
        val zoom = mounted()?.getAimZoom() ?: 1.5
        event.fov = Math.toDegrees(2.0 * atan(base / zoom))
    }

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        // Runs once per tick, after the tick's updates.
        if (event.phase != TickEvent.Phase.END) return
        val minecraft = Minecraft.getInstance()
        val hmg = mounted()
        val level = minecraft.level
        // Diagnostic log, written once every 20 game ticks while the scene is enabled.
        if (HmgClientScene.enabled && level != null && level.gameTime % 20L == 0L) {
            LOGGER.info(
                "HMG_INPUT_DIAG vehicle={} screen={} fireOverride={}",
                minecraft.player?.vehicle?.javaClass?.simpleName,
                minecraft.screen?.javaClass?.simpleName,
                HmgClientScene.fireOverride()
            )
        }
        if (hmg != null) {
            val player = minecraft.player ?: return
            // Fire uses the same override chain as aiming. The left-button fallback counts only
            // while the mouse is grabbed, so a click into an ungrabbed window does not fire.
            val fire = minecraft.screen == null && (
                GrenadierClientScene.fireOverride() ?: HmgClientScene.fireOverride() ?: (
                    minecraft.mouseHandler.isMouseGrabbed &&
                        GLFW.glfwGetMouseButton(minecraft.window.window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS
                    )
                )
            // Partial tick is fixed at 1, so the camera is sampled at the end-of-tick state rather
            // than an interpolated one.
            val partial = 1f
            val eye = hmg.getCameraPosition(partial, player, false, minecraft.options.cameraType.isFirstPerson)
            // An aiming Grenadier follows the player's own look vector. Every other case uses the
            // emplacement's camera direction.
            val raw = if (hmg is GrenadierBattlementEntity && aiming()) player.getViewVector(1f)
                else hmg.cameraAimDirection(
                    partial, player, minecraft.options.cameraType.isFirstPerson)
            // The trace turns the direction into a world point, and the angles sent to the server
            // are those that point the weapon at that same point.
            val aim = traceAim(hmg, eye, raw)
            val angles = hmg.aimAnglesAt(aim)
            BeaconNetwork.CHANNEL.sendToServer(HmgInputPacket(
                hmg.id, angles.x, angles.y, fire, aim
            ))
            // Keep the gunner's body turned with the weapon.
            player.yBodyRot = hmg.weaponYaw
            // Clearing these every tick stops held mouse buttons from also acting as vanilla
            // attack or use while mounted.
            minecraft.options.keyAttack.setDown(false)
            minecraft.options.keyUse.setDown(false)
        } else if (previous != null && previous?.isRemoved == false && minecraft.level != null) {
            minecraft.options.keyAttack.setDown(false)
            minecraft.options.keyUse.setDown(false)
        }
        previous = hmg
    }
    /**
     * The emplacement ridden on the previous tick, read only by the dismount branch above.
     */
    private var previous: HmgEmplacementEntity? = null

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun overlay(event: RenderGuiOverlayEvent.Pre) {
        if (mounted() == null) return
        val id = event.overlay.id()
        // Hide the vanilla crosshair and the SBW/TACZ overlays while mounted.
        if (id == VanillaGuiOverlay.CROSSHAIR.id() ||
            id.namespace == "superbwarfare" || id.namespace == "tacz"
        ) event.isCanceled = true
    }

    @SubscribeEvent
    fun hud(event: RenderGuiEvent.Post) {
        val hmg = mounted() ?: return
        val minecraft = Minecraft.getInstance()
        if (minecraft.options.hideGui) return
        val g = event.guiGraphics
        val w = minecraft.window.guiScaledWidth; val h = minecraft.window.guiScaledHeight
        g.drawString(minecraft.font,
            Component.translatable("hud.sbw_helldiver.hmg_ammo",
                hmg.ammoRemaining, hmg.getAmmunitionCapacity()),
            12, h - 42, 0xFFF4E9CA.toInt(), true)
        if (aiming() && (hmg !is GrenadierBattlementEntity || !hmg.throughSight())) reticle(g, hmg, w, h)
    }

    /**
     * The cache filled by projectAim and read by reticle, as an offset in GUI pixels from the
     * screen centre.
     */
    private var projectedX = 0.0; private var projectedY = 0.0
    /**
     * -1 means no projection is valid for the current frame.
     */
    private var projectedId = -1

    @SubscribeEvent
    fun projectAim(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return
        // Reset first, so a frame that returns early leaves the reticle centred instead of reusing
        // a stale offset.
        projectedId = -1
        val hmg = mounted() ?: return
        if (!aiming()) return
        val aim = hmg.effectiveAimTarget(hmg.nextBarrel, event.partialTick)
        val relative = aim.subtract(event.camera.position)
        // Turns 180° about Y and then applies the inverse camera rotation, putting the
        // camera-relative offset into view space before the projection matrix.
        val rotation = Matrix4f().rotationY(Math.PI.toFloat())
            .rotate(Quaternionf(event.camera.rotation()).conjugate())
        val clip = Matrix4f(event.projectionMatrix).mul(rotation)
            .transform(org.joml.Vector4f(
                relative.x.toFloat(), relative.y.toFloat(), relative.z.toFloat(), 1f
            ))
        val minecraft = Minecraft.getInstance()
        // Divides by |w| with a floor, which avoids division by zero. Scaling by half the GUI size
        // gives a pixel offset from centre, and y is negated because GUI y grows downward.
        val behind = kotlin.math.max(1.0e-5, kotlin.math.abs(clip.w.toDouble()))
        projectedX = clip.x / behind * minecraft.window.guiScaledWidth * 0.5
        projectedY = -clip.y / behind * minecraft.window.guiScaledHeight * 0.5
        // A target behind the camera has no true screen position.
        // Rebase the overlay to a far off-screen ray.
        if (clip.w <= 0f) {
            val length = kotlin.math.hypot(projectedX, projectedY)
            // A zero-length offset is pushed straight right. Otherwise the direction is kept and
            // pushed far out, so (3, -4), with length 5, becomes (600000, -800000).
            if (length < 1.0e-3) { projectedX = 1.0e6; projectedY = 0.0 }
            else {
                projectedX = projectedX / length * 1.0e6
                projectedY = projectedY / length * 1.0e6
            }
        }
        projectedId = hmg.id
        // The scene receives both the raw clip vector and the final offsets.
        HmgClientScene.projected(event, relative, clip, projectedX, projectedY)
    }

    private fun traceAim(hmg: HmgEmplacementEntity, eye: Vec3, view: Vec3): Vec3 =
        EmplacementAimTrace.trace(hmg, eye, view)

    private fun reticle(g: GuiGraphics, hmg: HmgEmplacementEntity, w: Int, h: Int) {
        val cx = w / 2; val cy = h / 2
        // The reticle offset is capped at 16% of the smaller screen side and at no more than 64.
        // On a 480×270 GUI the candidates are 76.8, 43.2 and 64, so the cap is 43.2.
        val maxOffset = kotlin.math.min(w * 0.16, kotlin.math.min(h * 0.16, 64.0))
        // The cache is used only if it was projected for this same emplacement.
        var dx = if (projectedId == hmg.id) projectedX else 0.0
        var dy = if (projectedId == hmg.id) projectedY else 0.0
        val length = kotlin.math.hypot(dx, dy)
        if (length > maxOffset) {
            dx = dx / length * maxOffset; dy = dy / length * maxOffset
        }
        // The side bars spread as the aim drifts from centre: 16 plus 0.33 per pixel of offset,
        // capped at 20 extra. An offset of 43.2 gives 16 + 14.3, rounded to 30.
        val spread = (16.0 + kotlin.math.min(20.0, kotlin.math.hypot(dx, dy) * 0.33)).roundToInt()
        val o = 0xFFF5F5EE.toInt()
        // The two 10-pixel bars and the centre dot stay fixed at screen centre, and only the ring
        // moves to the aim point.
        bar(g, o, cx - spread - 10, cy, cx - spread, cy + 1)
        bar(g, o, cx + spread, cy, cx + spread + 10, cy + 1)
        bar(g, o, cx, cy, cx + 1, cy + 1)
        val aimX = cx + dx.roundToInt(); val aimY = cy + dy.roundToInt()
        ring(g, aimX, aimY, o)
    }

    private fun bar(g: GuiGraphics, c: Int, x: Int, y: Int, x2: Int, y2: Int) =
        g.fill(x, y, x2, y2, c)

    /**
     * Draws rows -3 to 3. The top and bottom rows are a 3-pixel span, rows ±2 have single pixels
     * at ±2, and the rest have single pixels at ±3, giving a rough 7×7 circle outline.
     */
    private fun ring(g: GuiGraphics, cx: Int, cy: Int, c: Int) {
        for (dy in -3..3) {
            if (abs(dy) == 3) g.fill(cx - 1, cy + dy, cx + 2, cy + dy + 1, c)
            else {
                val x = if (abs(dy) == 2) 2 else 3
                g.fill(cx - x, cy + dy, cx - x + 1, cy + dy + 1, c)
                g.fill(cx + x, cy + dy, cx + x + 1, cy + dy + 1, c)
            }
        }
    }

    /**
     * Weak keys let an entity's record be dropped once nothing else holds the entity.
     */
    private val states = WeakHashMap<HmgEmplacementEntity, Effects>()
    private class Effects {
        // serial is the last shot count already shown. caseSerial is the last shot that ejected a
        // casing, with -1 meaning none. mountPose is the last applied pose code, 0 to 3.
        var serial = 0
        var feeding = false
        var caseSerial = -1
        var mountPose = 0
    }

    fun tickEffects(hmg: HmgEmplacementEntity) {
        // A new record starts at the current serial, so shots fired before the entity was first
        // seen are never replayed.
        val s = states.getOrPut(hmg) { Effects().apply { serial = hmg.shotSerial } }
        if (hmg is GrenadierBattlementEntity) {
            val animation = hmg.animationInstance?.context
            // While inactive, the fire clip is stopped and the serial is synced, so shots counted
            // meanwhile produce no effects later.
            if (hmg.phase != AbstractHellpodEntity.Phase.ACTIVE) {
                animation?.stopAnimation("animation.grenadier.fire", 0)
                s.serial = hmg.shotSerial
                return
            }
            // One set of effects plays however far the serial jumped, because the serial is then
            // synced in one step.
            if (hmg.shotSerial != s.serial) {
                animation?.let {
                    AnimationTiming.play(it, "animation.grenadier.fire", AnimationPlayType.PLAY_ONCE_STOP, hmg.reloadAge)
                }
                SoundTimeline.schedule(hmg, "animation.grenadier.fire_shot", hmg.reloadAge, catchUp = true)
                val muzzle = hmg.muzzlePosition(0); val dir = hmg.firingDirection(0)
                repeat(3) {
                    hmg.level().addParticle(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                        dir.x * 0.1, dir.y * 0.1 + 0.02, dir.z * 0.1)
                }
                Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z,
                    dir.x * 0.05, dir.y * 0.05, dir.z * 0.05
                )?.setLifetime(2)
            }
            s.serial = hmg.shotSerial
            return
        }
        if (hmg is AntiTankEmplacementEntity) {
            val animation = hmg.animationInstance?.context
            if (hmg.phase != AbstractHellpodEntity.Phase.ACTIVE) {
                animation?.stopAnimation("animation.at.reload", 0)
                animation?.stopAnimation("animation.at.fire_recoil", 0)
                // Clearing feeding here means a feed in progress when the emplacement becomes
                // active again is treated as a fresh start.
                s.serial = hmg.shotSerial; s.feeding = false; return
            }
            if (hmg.shotSerial != s.serial) {
                animation?.let {
                    AnimationTiming.play(it, "animation.at.fire_recoil", AnimationPlayType.PLAY_ONCE_STOP, hmg.reloadAge)
                }
                SoundTimeline.schedule(hmg, "animation.at.fire_shot", hmg.reloadAge, catchUp = true)
                val muzzle = hmg.muzzlePosition(0); val dir = hmg.firingDirection(0)
                repeat(8) { hmg.level().addParticle(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z,
                    dir.x * 0.18, dir.y * 0.18, dir.z * 0.18) }
                repeat(6) { hmg.level().addParticle(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                    dir.x * 0.12, dir.y * 0.12 + 0.03, dir.z * 0.12) }
            }
            // Reacts to edges of isMechanicallyFeeding: the rising edge swaps the deployed loop
            // for the held reload clip, and the falling edge restores it.
            if (hmg.isMechanicallyFeeding && !s.feeding && animation != null) {
                animation.stopAnimation("animation.helldiver.deployed", 0)
                AnimationTiming.play(
                    animation, "animation.at.reload",
                    AnimationPlayType.PLAY_ONCE_HOLD, hmg.mechanicalFeedAge
                )
            }
            if (!hmg.isMechanicallyFeeding && s.feeding && animation != null) {
                animation.stopAnimation("animation.at.reload", 0)
                animation.playAnimation(
                    "animation.helldiver.deployed",
                    AnimationPlayType.LOOP, 0
                )
            }
            // Eject one casing per shot while the reload age is between 2 and 4.
            if (hmg.shotSerial > 0 && hmg.reloadAge in 2..4 && s.caseSerial != hmg.shotSerial) {
                val axis = hmg.boreDirection()
                // The breech is taken 2.25 blocks back along the bore and 0.34 up, and the casing
                // is thrown backward and upward.
                val breech = hmg.muzzlePosition(0).subtract(axis.scale(2.25)).add(0.0, 0.34, 0.0)
                hmg.level().addParticle(
                    ModParticles.CANNON_CASING.get(), breech.x, breech.y, breech.z,
                    -axis.x * 0.10, 0.50, -axis.z * 0.10
                )
                // The reload-age window spans three ticks, and this mark keeps it to one casing
                // per shot.
                s.caseSerial = hmg.shotSerial
            }
            s.feeding = hmg.isMechanicallyFeeding
            s.serial = hmg.shotSerial
            return
        }
        val animation = hmg.animationInstance?.context
        // Checks run in order, so waiting for the first mount wins over levelling. Code 3 is the
        // normal deployed state.
        val pose = when {
            hmg.phase != AbstractHellpodEntity.Phase.ACTIVE -> 0
            hmg.awaitingFirstMount -> 1
            hmg.isFirstMountLevelling -> 2
            else -> 3
        }
        // Animations change only when the pose changes. Pose 0 only stops the waiting and
        // first-mount clips.
        if (pose != s.mountPose) {
            listOf("animation.hmg.waiting", "animation.hmg.first_mount").forEach {
                animation?.stopAnimation(it, 0)
            }
            if (pose > 0) {
                animation?.stopAnimation("animation.helldiver.deployed", 0)
                when (pose) {
                    1 -> animation?.playAnimation(
                        "animation.hmg.waiting", AnimationPlayType.LOOP, 0)
                    2 -> animation?.let {
                        AnimationTiming.play(
                            it, "animation.hmg.first_mount",
                            AnimationPlayType.PLAY_ONCE_HOLD, hmg.firstMountAge)
                    }
                    3 -> animation?.playAnimation(
                        "animation.helldiver.deployed",
                        AnimationPlayType.LOOP, 0)
                }
            }
            s.mountPose = pose
        }
        // Render at most four new shots per tick.
        val shots = (hmg.shotSerial - s.serial).coerceIn(0, 4)
        repeat(shots) { index ->
            val barrel = (hmg.shotSerial - shots + index) and 1
            hmg.animationInstance?.context?.playAnimation(
                if (barrel == 0) "animation.hmg.left_recoil" else "animation.hmg.right_recoil",
                AnimationPlayType.PLAY_ONCE_STOP, 0
            )
            SoundTimeline.schedule(hmg, "animation.hmg.fire_shot")
            val exit = hmg.casingExitPosition(barrel)
            val velocity = hmg.casingEjectionVelocity(barrel)
                .scale(0.9 + hmg.level().random.nextDouble() * 0.2)
            Minecraft.getInstance().particleEngine.createParticle(
                ModParticles.GATLING_CASING.get(), exit.x, exit.y, exit.z,
                velocity.x, velocity.y, velocity.z)
            val muzzle = hmg.muzzlePosition(barrel); val dir = hmg.firingDirection(barrel)
            // The flash is nudged 0.08 past the muzzle, then shrunk and limited to two ticks so it
            // reads as a brief burst.
            val flash = Minecraft.getInstance().particleEngine.createParticle(
                ParticleTypes.FLAME,
                muzzle.x + dir.x * 0.08, muzzle.y + dir.y * 0.08, muzzle.z + dir.z * 0.08,
                dir.x * 0.04, dir.y * 0.04, dir.z * 0.04)
            flash?.scale(0.65f)
            flash?.setLifetime(2)
            repeat(2) { hmg.level().addParticle(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                dir.x * 0.12, dir.y * 0.12 + 0.02, dir.z * 0.12) }
        }
        // Synced even when more than four shots were skipped, so the excess is dropped rather than
        // carried over.
        s.serial = hmg.shotSerial
    }
}
