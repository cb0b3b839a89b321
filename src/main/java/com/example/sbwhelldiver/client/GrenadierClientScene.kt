/*
 * Drives an automated in-game acceptance run for the grenadier battlement, switched on by a JVM
 * system property. On the integrated server it builds an arena and, for each body heading in turn,
 * deploys a pod, mounts the player, aims and fires through the sight, then dismounts and checks
 * that the emptied wall stays up. Client ticks and server ticks share a stage/age state machine:
 * stage 0 deploying, 1 mounted, 2 dismounted, 3 switching cases. Render and sound callbacks build
 * up counts and maximum errors, and the last case checks them, writes result.json and stops the
 * game.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.atsuishio.superbwarfare.event.ClientEventHandler
import com.atsuishio.superbwarfare.event.ClientMouseHandler
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.lang.reflect.Method
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.client.Camera
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameRules
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.client.event.ViewportEvent
import net.minecraftforge.client.event.sound.PlaySoundEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.util.ObfuscationReflectionHelper
import org.joml.Vector3f
import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWNativeWin32

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object GrenadierClientScene {
    /**
     * Read once when the object is initialised, so it is false unless the property is set to
     * "true"; every handler returns at once when it is false.
     */
    val enabled = java.lang.Boolean.getBoolean("sbw_helldiver.grenadierSmokeTest")
    /**
     * Screenshots and result.json go here; the first client tick creates the directory.
     */
    private val out = Path.of("D:/Codex/projects/2026-09-19/new-chat/work/grenadier_battlement/integration/client_capture")
    /**
     * Centre of the arena: the pod spawns here, and the floor, wall, observer spot and cleanup
     * boxes are all offsets from it.
     */
    private val origin = Vec3(1850.5, 257.0, 1850.5)
    /**
     * Values 0 to 3 as described above. It is volatile because the server thread writes it and
     * client tick and render code read it.
     */
    @Volatile private var stage = 0
    /**
     * Ticks since the current stage began. Only server() increments it, and each stage change
     * resets it to 0, so client windows such as 60..84 count server ticks.
     */
    @Volatile private var age = 0L
    /**
     * Server-side entity for the current case, replaced by prepare().
     */
    @Volatile private var pod: GrenadierBattlementEntity? = null
    /**
     * UUID the client matches against its vehicle and rendered entities. It is set to null during
     * stage 3, so the old pod's frames are ignored until the next prepare().
     */
    @Volatile private var identity: UUID? = null
    /**
     * One case per entry, and caseIndex selects it. The size also fixes the expected sound totals:
     * exactly 4 unfold cues and at least 12 shots.
     */
    private val headings = floatArrayOf(37f, -120f, 179f, 0f)
    @Volatile private var caseIndex = 0
    /**
     * Per-case count of through-sight frames in the first aim window (age 20..58). Every case must
     * exceed 10.
     */
    private val firstViews = IntArray(headings.size)
    /**
     * Per-case count of through-sight frames after the return from third person (age 87 and on).
     * It must also exceed 10 in every case.
     */
    private val returnedViews = IntArray(headings.size)
    /**
     * Set by the client tick and consumed by screenshot() after the GUI renders. It stays pending
     * while stage 1 is not yet aiming.
     */
    private var captureRequest: String? = null
    /**
     * False only until the first client tick, which only schedules prepare().
     */
    private var launched = false
    private var frames = 0
    /**
     * Running maxima across every case. They are never reset between cases.
     */
    private var muzzleError = 0.0
    private var sightAngleError = 0.0
    private var cameraPositionError = 0.0
    private var thirdPersonFrames = 0
    /**
     * Names already written, so a window that lasts several ticks produces a single file.
     */
    private val captures = mutableSetOf<String>()
    /**
     * Counts keyed by sound resource path, for the grenadier cues only.
     */
    private val sounds = mutableMapOf<String, Int>()
    /**
     * Case the client has confirmed it is riding, or -1 otherwise. While it differs from caseIndex
     * in stage 1, server() does not advance age.
     */
    @Volatile private var clientReadyCase = -1

    fun aimOverride(): Boolean? = null

    /**
     * In stage 1 this returns false until age 26 and true from then on. It returns null outside
     * stage 1 or when disabled.
     */
    fun fireOverride(): Boolean? = if (enabled && stage == 1) age >= 26L else null

    // Displaces the first-person camera so the sight lock has to pull it back onto the optic.
    @SubscribeEvent(priority = EventPriority.LOW)
    fun displacedCamera(e: ViewportEvent.ComputeCameraAngles) {
        // Runs only in stage 1 with a first-person camera. The third-person window (ages 60..84)
        // is left undisturbed.
        if (enabled && stage == 1 && Minecraft.getInstance().options.cameraType.isFirstPerson) {
            // The method is looked up by name on every call and then invoked on the event's
            // camera. The offset is added to the current position, so it does not build up from
            // frame to frame.
            val move: Method = ObfuscationReflectionHelper.findMethod(Camera::class.java, "m_90581_", Vec3::class.java)
            move.invoke(e.camera, e.camera.position.add(0.2, 0.07, -0.1))
            e.yaw = e.yaw + 15f
            e.pitch = e.pitch + 5f
        }
    }

    @SubscribeEvent
    fun sound(e: PlaySoundEvent) {
        if (!enabled) return
        // Safe calls skip events with no sound or location. Only paths starting with the prefix
        // are counted.
        e.sound?.location?.path?.takeIf { it.startsWith("sfx_grenadier") }?.let {
            sounds[it] = (sounds[it] ?: 0) + 1
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun client(e: TickEvent.ClientTickEvent) {
        // Only the END phase runs, so the script acts once per client tick.
        if (!enabled || e.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return
        // An integrated server is required, because arena setup and cleanup run on it through
        // server.execute.
        val server = mc.server ?: return
        // The first tick only schedules prepare() on the server thread and returns, so no stage
        // logic runs before the arena and pod exist.
        if (!launched) {
            launched = true
            Files.createDirectories(out)
            server.execute {
                prepare(server.overworld())
            }
            return
        }
        // Closes the pause screen and grabs the mouse again, because mountedPod below requires
        // that no screen is open.
        if (mc.screen is PauseScreen) {
            mc.setScreen(null)
            mc.mouseHandler.grabMouse()
        }
        // This is the client half of a handshake: the server holds stage 1 until the client
        // reports it is riding the current case's pod.
        val mountedPod = stage == 1 && mc.screen == null && player.vehicle?.uuid == identity
        clientReadyCase = if (mountedPod) caseIndex else -1
        // Third person covers ages 60..84. rendered() checks a narrower 63..82, which leaves a few
        // ticks for the mode change to take effect.
        mc.options.cameraType = if (stage == 1 && age in 60L..84L) CameraType.THIRD_PERSON_BACK else CameraType.FIRST_PERSON
        // Hitboxes show from age 65 of deployment, so the capture at 68..74 includes them.
        mc.entityRenderDispatcher.setRenderHitBoxes(stage == 0 && age >= 65L)
        // Scripted look: hold the heading until age 25, turn one way each tick until 42, turn back
        // harder until 60, look 25° off the heading while in third person, then return to the
        // heading.
        if (stage == 1) {
            if (age < 25) {
                player.yRot = headings[caseIndex]
                player.xRot = -8f
            } else if (age < 42) {
                player.turn(40.0, -10.0)
            } else if (age < 60) {
                player.turn(-100.0, 25.0)
            } else if (age < 85) {
                player.yRot = headings[caseIndex] - 25f
                player.xRot = -8f
            } else {
                player.yRot = headings[caseIndex]
                player.xRot = -8f
            }
            ClientMouseHandler.freeCameraYaw = 12.0
            ClientMouseHandler.freeCameraPitch = 6.0
        }
        // rightHeld stores the last posted state. A message is posted only when the wanted state
        // changes, or when aiming is wanted but GLFW reports the button released.
        val shouldAim = stage == 1 && age >= 20L
        // Posts real right-button down/up window messages so the game sees an actual mouse press.
        if (shouldAim != rightHeld ||
            shouldAim && GLFW.glfwGetMouseButton(mc.window.window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) != 1
        ) {
            GLFW.glfwFocusWindow(mc.window.window)
            val hwnd = WinDef.HWND(Pointer(GLFWNativeWin32.glfwGetWin32Window(mc.window.window)))
            User32.INSTANCE.PostMessage(
                hwnd,
                if (shouldAim) 0x0204 else 0x0205,
                WinDef.WPARAM(if (shouldAim) 2L else 0L),
                WinDef.LPARAM(0L)
            )
            rightHeld = shouldAim
        }
        // Each window spans several ticks, so a shot still lands when a stage-1 capture has to
        // wait for aiming. The captures set keeps it to one file.
        val capture = when {
            stage == 0 && age in 12L..16L -> "抬升"
            stage == 0 && age in 37L..41L -> "展开"
            stage == 0 && age in 68L..74L -> "部署完成"
            stage == 1 && age in 23L..30L -> "首次上车开镜"
            stage == 1 && age in 35L..39L -> "第一人称右转镜位"
            stage == 1 && age in 52L..56L -> "第一人称左转镜位"
            stage == 1 && age in 75L..80L -> "第三人称瞄准"
            stage == 1 && age in 100L..106L -> "切回第一人称瞄准"
            stage == 1 && age in 115L..120L -> "弹药耗尽仍在操作位"
            stage == 2 && age in 12L..18L -> "下车后墙体保留"
            else -> null
        }
        // The heading is prefixed, so each case gets its own files. For caseIndex 1 the name
        // starts with "-120".
        capture?.let { captureRequest = "${headings[caseIndex].toInt()}度_$it" }
        // Reached once per case, 40 ticks after dismounting. The per-case checks run first, before
        // any aggregate ones.
        if (stage == 2 && age >= 40L) {
            check(firstViews[caseIndex] > 10 && returnedViews[caseIndex] > 10) {
                "Actual RMB did not exercise both first-person entries: first=${firstViews[caseIndex]} returned=${returnedViews[caseIndex]}"
            }
            // Every case except the last moves to stage 3, where no client branch acts. The server
            // thread then cleans up, advances caseIndex and prepares the next pod.
            if (caseIndex < headings.lastIndex) {
                identity = null
                stage = 3
                server.execute {
                    cleanup(server.overworld())
                    caseIndex++
                    stage = 0
                    age = 0L
                    prepare(server.overworld())
                }
                return
            }
            // These aggregate checks run only after the last case, over counters that gathered
            // data from all cases.
            check(GrenadierOpticClient.nativeSightFrames > 10) {
                "Native weapon sight renderer was not called"
            }
            check(thirdPersonFrames > 10 && sightAngleError < 2.0 && cameraPositionError < 0.001) {
                "ADS camera mode or sight lock failed: thirdPerson=$thirdPersonFrames, angle=$sightAngleError"
            }
            check(frames > 20 && muzzleError < 0.025) {
                "Grenadier muzzle alignment failed: $frames frames, $muzzleError"
            }
            val unfoldSounds = sounds["sfx_grenadier_unfold"] ?: 0
            val shootSounds = sounds["sfx_grenadier_fire_shot"] ?: 0
            // Each case deploys once and holds 3 rounds, hence exactly one unfold per case and at
            // least three shots per case.
            check(unfoldSounds == headings.size && shootSounds >= 3 * headings.size) {
                "Native sound cues missing or repeated: $sounds"
            }
            // empty_wall_retained is written as a literal; reaching this line means the stage-2
            // checks in server() passed on every tick.
            Files.writeString(
                out.resolve("result.json"),
                """{"render_frames":$frames,"max_muzzle_error":$muzzleError,"unfold_sounds":${sounds["sfx_grenadier_unfold"]},"shot_sounds":${sounds["sfx_grenadier_fire_shot"]},"empty_wall_retained":true,"native_sight_frames":${GrenadierOpticClient.nativeSightFrames},"third_person_frames":$thirdPersonFrames,"max_sight_angle_degrees":$sightAngleError,"max_camera_position_error":$cameraPositionError,"native_zoom_frames":$nativeZoomFrames,"returned_sight_frames":$returnedSightFrames,"tested_body_headings":[${headings.joinToString()}],"first_entry_frames":[${firstViews.joinToString()}],"returned_entry_frames":[${returnedViews.joinToString()}]}""",
            )
            // Cleanup is queued on the server before mc.stop() is called.
            server.execute { cleanup(server.overworld()) }
            LOGGER.info("GRENADIER_CLIENT_PASSED frames={} muzzleError={} sounds={}", frames, muzzleError, sounds)
            mc.stop()
        }
    }

    /**
     * Holds the last right-button state posted to the window.
     */
    private var rightHeld = false
    /**
     * Frames in which ClientEventHandler.zoomVehicle was set while the view was through the sight.
     */
    private var nativeZoomFrames = 0
    /**
     * Through-sight frames from age 87 on, summed across every case.
     */
    private var returnedSightFrames = 0

    @SubscribeEvent
    fun screenshot(e: RenderGuiEvent.Post) {
        if (!enabled) return
        val name = captureRequest ?: return
        if (stage == 1 && !HmgClient.aiming()) return
        if (captures.add(name)) {
            Screenshot.takeScreenshot(Minecraft.getInstance().mainRenderTarget).use { image ->
                image.writeToFile(out.resolve("$name.png"))
            }
        }
        captureRequest = null
    }

    /**
     * Places the player 5 blocks to the -x side and 7 to the -z side of origin, raised 1.2, facing
     * a point 1 block above origin. The yaw atan2(-dx, dz) follows Minecraft's convention.
     * Example: dx 5, dz 7 gives about -35.5°. Pitch is the negated elevation, because positive
     * pitch looks down.
     */
    private fun observer(level: ServerLevel) {
        val player = level.server.playerList.players.first()
        val eye = origin.add(-5.0, 1.2, -7.0)
        val direction = origin.add(0.0, 1.0, 0.0).subtract(eye.add(0.0, player.eyeHeight.toDouble(), 0.0))
        player.teleportTo(
            level,
            eye.x, eye.y, eye.z,
            Math.toDegrees(Math.atan2(-direction.x, direction.z)).toFloat(),
            -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())).toFloat(),
        )
    }

    /**
     * Grenades are removed level-wide. Pods and wall panels are removed only inside a box spanning
     * x ±20, y ±10 and z -20..40, which covers the floor and the wall at z+30.
     */
    private fun cleanup(level: ServerLevel) {
        val clearArea = AABB(origin.add(-20.0, -10.0, -20.0), origin.add(20.0, 10.0, 40.0))
        level.allEntities.filterIsInstance<GrenadierGrenadeEntity>().forEach(GrenadierGrenadeEntity::discard)
        level.getEntities(null, clearArea)
            .filter {
                it is AbstractHellpodEntity ||
                    it is GrenadierWallPanelEntity ||
                    it is GrenadierGrenadeEntity
            }
            .forEach(Entity::discard)
    }

    /**
     * Runs on the server thread for each case, and also resets the capture request.
     */
    private fun prepare(level: ServerLevel) {
        captureRequest = null
        level.gameRules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.server)
        level.gameRules.getRule(GameRules.RULE_DAYLIGHT).set(false, level.server)
        level.setDayTime(6000L)
        level.setWeatherParameters(6000, 0, false, false)
        // Sandstone floor over a 31 by 51 area, cleared of blocks 6 high. Flag 2 sends the changes
        // to clients without triggering neighbour updates.
        for (x in -15..15) for (z in -15..35) {
            val pos = BlockPos.containing(origin.add(x.toDouble(), 0.0, z.toDouble()))
            level.setBlock(pos.below(), Blocks.SANDSTONE.defaultBlockState(), 2)
            for (y in 0..5) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2)
        }
        // Stone wall 17 wide and 7 high, 30 blocks along +z.
        for (x in -8..8) for (y in 0..6) level.setBlock(
            BlockPos.containing(origin.add(x.toDouble(), y.toDouble(), 30.0)),
            Blocks.STONE.defaultBlockState(),
            2,
        )
        cleanup(level)
        val player = level.server.playerList.players.first()
        player.setGameMode(GameType.CREATIVE)
        player.inventory.setItem(0, ItemStack(ModItems.GRENADIER_BATTLEMENT.get()))
        observer(level)
        // The pod's state is set by saving it to NBT, overriding the deploy fields, then loading
        // it back. It starts DEPLOYING at tick 0 with 3 rounds, rests at the origin height and is
        // invulnerable.
        pod = (ModEntities.GRENADIER_BATTLEMENT.get().create(level)!! as GrenadierBattlementEntity).apply {
            moveTo(origin.x, origin.y, origin.z, headings[caseIndex], 0f)
            val tag = CompoundTag()
            saveWithoutId(tag)
            tag.putInt("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal)
            tag.putInt("HellpodPhaseTicks", 0)
            tag.putDouble("HellpodRestY", origin.y)
            tag.putBoolean("HellpodCapReleased", true)
            tag.putInt("HmgAmmo", 3)
            load(tag)
            isInvulnerable = true
            level.addFreshEntity(this)
        }
        identity = pod?.uuid
        age = 0L
        // Verifies that cleanup left no earlier pod, so exactly one hellpod lies within 10 blocks.
        check(level.getEntitiesOfClass(AbstractHellpodEntity::class.java, AABB(origin.add(-10.0, -5.0, -10.0), origin.add(10.0, 5.0, 10.0))).size == 1) {
            "Acceptance scene contains duplicate turrets"
        }
    }

    @SubscribeEvent
    fun server(e: TickEvent.ServerTickEvent) {
        if (!enabled || e.phase != TickEvent.Phase.END) return
        val d = pod ?: return
        // Waits for the client handshake before counting any mounted ticks.
        if (stage == 1 && clientReadyCase != caseIndex) return
        // Holds at age 20 until at least 3 first-view frames exist, so the sight is seen before
        // firing starts at age 26.
        if (stage == 1 && age == 20L && firstViews[caseIndex] < 3) return
        age++
        if (stage == 1 && age >= 240L) {
            error("Sight acceptance firing timeout: ammo=${d.ammoRemaining}, rider=${d.passengers.size}, frames=${GrenadierOpticClient.nativeSightFrames}")
        }
        val player = (d.level() as ServerLevel).server.playerList.players.firstOrNull() ?: return
        // At age 80 the pod must be ACTIVE. The player is aimed along the heading and mounted,
        // which starts stage 1.
        if (stage == 0 && age >= 80L) {
            check(d.phase == AbstractHellpodEntity.Phase.ACTIVE)
            player.yRot = headings[caseIndex]
            player.xRot = -8f
            d.interact(player, InteractionHand.MAIN_HAND); stage = 1; age = 0L
        }
        // Once all rounds are spent (age 130 or later), the player must still be riding an ACTIVE
        // pod. Then it dismounts and returns to the observer spot.
        if (stage == 1 && age >= 130L && d.ammoRemaining == 0) {
            check(d.ammoRemaining == 0 && player.vehicle === d && d.phase == AbstractHellpodEntity.Phase.ACTIVE) {
                "Empty wall ejected rider or retracted"
            }
            player.stopRiding(); observer(d.level() as ServerLevel); stage = 2; age = 0L
        }
        // Every tick of stage 2, the empty, unoccupied wall must stay ACTIVE with zero ammo.
        if (stage == 2) {
            check(d.phase == AbstractHellpodEntity.Phase.ACTIVE && d.ammoRemaining == 0) {
                "Empty unoccupied wall retracted"
            }
        }
    }

    /**
     * Called for each rendered frame. It ignores any entity other than the current pod while that
     * pod is ACTIVE, and any that is not a GrenadierBattlementEntity.
     */
    fun rendered(d: HmgEmplacementEntity, instance: VehicleModelInstance, partial: Float, entityYaw: Float) {
        if (!enabled || d.uuid != identity ||
            d.phase != AbstractHellpodEntity.Phase.ACTIVE
        ) return
        val p = d as? GrenadierBattlementEntity ?: return
        frames++
        check(Mth.degreesDifferenceAbs(p.yRot, headings[caseIndex]) < .0001f) {
            "Client lost full-precision deployment yaw: ${p.yRot} vs ${headings[caseIndex]}"
        }
        if (stage == 1) {
            val mc = Minecraft.getInstance()
            when {
                // During third person, aiming must not switch into the sight view.
                age in 63L..82L -> {
                    check(mc.options.cameraType == CameraType.THIRD_PERSON_BACK && !p.throughSight()) {
                        "Third person ADS switched into the weapon sight"
                    }
                    thirdPersonFrames++
                }
                // Transforms a fixed lens point through the optic_lens bone, rotates it by 180
                // minus the entity yaw, then adds the entity position to place it in the world.
                age >= 20L && p.throughSight() -> {
                    val local = Vector3f(0.0003169375f, 1.6299706f, -0.054957625f)
                    instance.getGlobalTransform(instance.getIndex("optic_lens")).transformPosition(local)
                    local.rotateY((180f - entityYaw) * Mth.DEG_TO_RAD)
                    val camera = mc.gameRenderer.mainCamera
                    // Frames at ages 59..86 count toward neither per-case window.
                    if (age >= 87L) {
                        returnedSightFrames++
                        returnedViews[caseIndex]++
                    } else if (age in 20L..58L) {
                        firstViews[caseIndex]++
                    }
                    if (ClientEventHandler.zoomVehicle) nativeZoomFrames++
                    cameraPositionError = maxOf(
                        cameraPositionError,
                        camera.position.distanceTo(p.opticalCameraPosition(partial)),
                    )
                    val observed = d.getPosition(partial)
                        .add(local.x.toDouble(), local.y.toDouble(), local.z.toDouble())
                        .subtract(camera.position).normalize()
                    val look = camera.lookVector
                    val dot = observed.dot(Vec3(look.x.toDouble(), look.y.toDouble(), look.z.toDouble()))
                    // Angle between the look vector and the direction to the lens. coerceIn keeps
                    // acos from returning NaN when rounding pushes dot past 1. Example: a dot of
                    // 0.99939 gives about 2°, the limit.
                    val angle = Math.toDegrees(kotlin.math.acos(dot.coerceIn(-1.0, 1.0)))
                    sightAngleError = maxOf(sightAngleError, angle)
                    if (angle > 2.0) {
                        LOGGER.info(
                            "OPTIC_ROOT_DIAG age={} nativeZoom={} bodyYaw={} oldBodyYaw={} pitch={} roll={} fakePitch={} fakeRoll={} visualYaw={} camera={} error={}",
                            age, ClientEventHandler.zoomVehicle, p.yRot, d.yRotO, p.xRot,
                            d.roll, d.fakePitch, d.fakeRoll,
                            p.interpolatedYaw(partial), camera.position, angle,
                        )
                    }
                }
            }
        }
        // Uses the first muzzle offset plus the weapon pivot, negating x and z, then applies the
        // barrel bone and the same yaw rotation as the lens.
        val muzzle = Vector3f(-d.profile.muzzleOffsets.first().add(p.weaponPivot).x.toFloat(), d.profile.muzzleOffsets.first().add(p.weaponPivot).y.toFloat(), -d.profile.muzzleOffsets.first().add(p.weaponPivot).z.toFloat())
        instance.getGlobalTransform(instance.getIndex("barrel")).transformPosition(muzzle)
        muzzle.rotateY((180f - entityYaw) * Mth.DEG_TO_RAD)
        val actual = d.getPosition(partial).add(muzzle.x.toDouble(), muzzle.y.toDouble(), muzzle.z.toDouble())
        // Compared with muzzlePosition(0, partial). The maximum over all frames must stay below
        // 0.025, and frames above it are logged.
        muzzleError = maxOf(muzzleError, actual.distanceTo(p.muzzlePosition(0, partial)))
        if (actual.distanceTo(p.muzzlePosition(0, partial)) > .025) {
            LOGGER.info(
                "GRENADIER_MUZZLE_DIAG actual={} expected={} yaw={} pitch={} entityYaw={} partial={} phaseAge={}",
                actual, p.muzzlePosition(0, partial), p.interpolatedYaw(partial), p.interpolatedPitch(partial),
                entityYaw, partial, d.phaseAge,
            )
        }
    }
}
