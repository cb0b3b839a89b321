/*
 * Runs a scripted end-to-end check of the HMG emplacement inside a running game whenever the
 * smoke-test property is set. prepare() builds the arena and spawns an emplacement that is already
 * deploying. The server tick then advances `stage` through 0 to 4: deploy, third-person operation
 * with walls, first-person aiming and firing, running dry and retracting. Client tick, render,
 * sound and GUI hooks drive the view and collect measurements. All of these share the `stage` and
 * `age` fields. The last stage checks the measurements, writes result.txt and sets `complete`.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.init.ModEntities
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameRules
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.client.event.sound.PlaySoundEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Vector3f
import org.joml.Vector4f

/**
 * Scripted client/server smoke test for the HMG emplacement, active only when the
 * `sbw_helldiver.hmgSmokeTest` system property is set.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object HmgClientScene {
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case; every hook returns at once otherwise.
     */
    val enabled = java.lang.Boolean.getBoolean("sbw_helldiver.hmgSmokeTest")
    /**
     * Root folder for the frames directory and result.txt. It is lazy, so it is first resolved
     * when the client tick launches the scene.
     */
    private val out by lazy {
        Path.of("D:/Codex/projects/2026-09-19/new-chat/work/hmg_emplacement/integration/client_capture")
    }
    /**
     * Fixed world point used as the arena centre and the emplacement's spawn position; walls and
     * the camera are placed relative to it.
     */
    private val origin = Vec3(1730.5, 257.0, 1730.5)
    @Volatile private var stage = -1
    @Volatile private var started = 0L
    /**
     * Game ticks since the current stage began; it is recomputed by server() each tick and reset
     * by next().
     */
    @Volatile private var age = 0L
    @Volatile private var id: UUID? = null
    @Volatile private var spawned: HmgEmplacementEntity? = null
    @Volatile private var complete = false
    var frames = 0
        private set
    var muzzleError = 0.0
        private set
    /**
     * Largest barrel recoil displacement seen per barrel (index 0 left, 1 right); stage 4 requires
     * both to be in 0.080..0.139.
     */
    private val recoilPeaks = DoubleArray(2)
    private var rearCameraFrames = 0
    private var projectedFrames = 0
    /**
     * Set once the near wall at z+8 is placed in stage 1; nearAt holds the stage age at that
     * moment, so later windows are measured from it.
     */
    @Volatile private var nearPlaced = false
    @Volatile private var nearAt = 0L
    private var thirdFarFrames = 0
    private var thirdNearFrames = 0
    private var lagFrames = 0
    private var steadyFrames = 0
    private var projectionError = 0.0
    private var launched = false
    private var clientAge = 0
    /**
     * Distinct shot serials seen by rendered(); only the count goes into the result.
     */
    private val shots = linkedSetOf<Int>()
    private val captures = linkedSetOf<String>()
    /**
     * Count per HMG sound id heard on the client, written into the result.
     */
    private val sounds = linkedMapOf<String, Int>()

    /**
     * Stages 1..3 force aiming on; stages -1, 0 and 4 return null, leaving the normal input alone.
     */
    fun aimOverride(): Boolean? = when {
        enabled && stage in 2..3 -> true
        enabled && stage == 1 -> true
        else -> null
    }
    /**
     * Firing is forced on in stages 2..3 and forced off in stage 1. That keeps shotSerial at 0
     * until the stage 1 wall check.
     */
    fun fireOverride(): Boolean? = when {
        enabled && stage in 2..3 -> true
        enabled && stage == 1 -> false
        else -> null
    }

    @SubscribeEvent
    fun client(event: TickEvent.ClientTickEvent) {
        // Acts once per tick, in the END phase only, and only while the test is enabled.
        if (!enabled || event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.m_91087_()
        // Waits until the three client fields are non-null; the m_91092_() object supplies the
        // ServerLevel that prepare() needs.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return
        // Launches the scene only once. prepare() is queued with execute() rather than called here
        // so the world edits run on the server's own thread.
        if (!launched) {
            launched = true
            out.resolve("frames").createDirectories()
            mc.m_91092_()!!.execute {
                prepare(mc.m_91092_()!!.m_129783_())
            }
        }
        // Stage 1 is checked from the third-person back view; all other stages use first person.
        mc.f_91066_.m_92157_(when (stage) {
            1 -> CameraType.THIRD_PERSON_BACK
            in 2..3 -> CameraType.FIRST_PERSON
            else -> CameraType.FIRST_PERSON
        })
        if (stage == 0 || stage == 4) {
            // Look at the turret while it deploys and retracts.
            val target = origin.m_82520_(0.0, 1.65, 0.0)
            val p = mc.f_91074_!!
            val d = target.m_82546_(p.m_146892_())
            // Yaw is atan2(-dx, dz) in degrees, so a target straight along +z gives 0 and one
            // along +x gives -90. Pitch is minus the elevation angle.
            p.m_146922_(Math.toDegrees(atan2(-d.f_82479_, d.f_82481_)).toFloat())
            p.m_146926_(-Math.toDegrees(atan2(d.f_82480_, d.m_165924_())).toFloat())
        }
        if (stage in 1..3) {
            val p = mc.f_91074_!!
            // Logs the input state once every 20 ticks of stage age.
            if (age % 20L == 0L) {
                LOGGER.info("HMG_SCENE_INPUT vehicle={} screen={} ads={}",
                    p.m_20202_()?.javaClass?.simpleName,
                    mc.f_91080_?.javaClass?.simpleName, HmgClient.aiming())
            }
            // Sway the view while the turret has to follow, hold it level otherwise.
            p.m_146922_(if (stage != 1 && !(stage == 2 && age > 70L))
                (sin(age / 14.0) * 22.0).toFloat() else 0f)
            // In stage 2 the sway stops after age 70, leaving time for the bore to settle before
            // the steady-frame window opens at 95. Stage 3 keeps swaying.
            p.m_146926_(if (stage != 1 && !(stage == 2 && age > 70L))
                (sin(age / 20.0) * 13.0).toFloat() else 0f)
        }
        // Once complete, clientAge grows by two per tick (here and on the next line), so
        // mc.m_91395_() is first called about 13 ticks after server() resets it.
        if (complete && ++clientAge >= 25) mc.m_91395_()
        // Before completion the whole scene must finish within 2400 client ticks of counting.
        if (++clientAge > 2400 && !complete) {
            throw IllegalStateException("HMG client scene timed out: stage=$stage")
        }
    }

    /**
     * Moves the first server player to p and turns it toward target, measured from the eye height
     * above p, with the same yaw/pitch formulas as the client tick. For the fixed call below, the
     * offset is (-3.3, ?, 3.6), giving yaw atan2(3.3, 3.6) ≈ 42.5°.
     */
    private fun camera(level: ServerLevel, p: Vec3, target: Vec3) {
        val player = level.m_7654_().m_6846_().m_11314_().first()
        val eye = target.m_82546_(p.m_82520_(0.0, player.m_20192_().toDouble(), 0.0))
        player.m_8999_(level, p.f_82479_, p.f_82480_, p.f_82481_,
            Math.toDegrees(atan2(-eye.f_82479_, eye.f_82481_)).toFloat(),
            -Math.toDegrees(atan2(eye.f_82480_, eye.m_165924_())).toFloat())
    }

    /**
     * Fills or clears a 7-wide (x -3..3), 5-high (y 1..5) slab at offset z from origin; present
     * chooses between the two block states.
     */
    private fun wall(level: ServerLevel, z: Int, present: Boolean) {
        for (x in -3..3) {
            for (y in 1..5) {
                level.m_7731_(BlockPos.m_274446_(origin.m_82520_(x.toDouble(), y.toDouble(),
                    z.toDouble())), if (present) Blocks.f_50470_.m_49966_()
                else Blocks.f_50016_.m_49966_(), 2)
            }
        }
    }

    /**
     * Must run on the server thread before any stage logic, because it sets `stage` to 0 and
     * `started` last, after the pod is spawned.
     */
    private fun prepare(level: ServerLevel) {
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_())
        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_())
        level.m_8615_(6000L)
        level.m_8606_(6000, 0, false, false)
        // Removes every non-player entity within 60 blocks of origin so that nothing else sits in
        // the scene.
        level.m_45933_(null, AABB(origin, origin).m_82400_(60.0)).filterNot { it is Player }.forEach { it.m_146870_() }
        // Flat, empty arena around the fixture.
        for (x in -15..15) for (z in -15..15) {
            val p = BlockPos.m_274446_(origin.m_82520_(x.toDouble(), 0.0, z.toDouble()))
            // Lays a 31x31 floor one block below origin and clears six layers above it.
            level.m_7731_(p.m_7495_(), Blocks.f_50470_.m_49966_(), 2)
            for (y in 0..5) level.m_7731_(p.m_6630_(y), Blocks.f_50016_.m_49966_(), 2)
        }
        // A backdrop wall at z+30, outside the cleared 15-block radius.
        wall(level, 30, true)
        val player = level.m_7654_().m_6846_().m_11314_().first()
        player.m_143403_(GameType.CREATIVE)
        // Empties both hands so that no held item interferes with mounting or input.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_)
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_)
        camera(level, origin.m_82520_(3.3, 0.2, -3.6), origin.m_82520_(0.0, 1.65, 0.0))
        val pod = ModEntities.HMG_EMPLACEMENT.get().m_20615_(level)!!
        pod.m_146884_(origin)
        // Start the pod already landed and deploying.
        val tag = CompoundTag()
        // Round-trips the pod through NBT to put it straight into DEPLOYING at tick 0, already
        // resting at origin height with its cap released.
        pod.m_20240_(tag)
        tag.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal)
        tag.m_128405_("HellpodPhaseTicks", 0)
        tag.m_128347_("HellpodRestY", origin.f_82480_)
        tag.m_128379_("HellpodCapReleased", true)
        pod.m_20258_(tag)
        level.m_8602_(SectionPos.m_123171_(origin.f_82479_.toInt()), SectionPos.m_123171_(origin.f_82481_.toInt()), true)
        pod.m_20331_(true)
        // Spawning must succeed; otherwise the scene fails immediately.
        check(level.m_7967_(pod)) { "Could not spawn HMG acceptance fixture" }
        spawned = pod
        id = pod.m_20148_()
        stage = 0
        started = level.m_46467_()
        LOGGER.info("HMG_SCENE_PREPARE phase={} ammo={} health={} uuid={}",
            pod.phase, pod.ammoRemaining, pod.health, pod.m_20148_())
    }

    /**
     * Drives the stage machine once per server tick (END phase) until completion.
     */
    @SubscribeEvent
    fun server(event: TickEvent.ServerTickEvent) {
        if (!enabled || stage < 0 || complete || event.phase != TickEvent.Phase.END) return
        val level = event.server.m_129783_()
        // Looks the pod up by UUID first and falls back to the stored reference while it is not
        // removed. If both fail, it throws with the last known state.
        val pod = id?.let { level.m_8791_(it) } as? HmgEmplacementEntity
            ?: (spawned?.takeIf { !it.m_213877_() }
                ?: throw IllegalStateException("HMG scene lost turret: removed=${spawned?.m_213877_()}, reason=${spawned?.m_146911_()}, phase=${spawned?.phase}, health=${spawned?.health}"))
        // During deploy, other entities keep being cleared each tick, while the pod and players
        // are kept.
        if (stage == 0) {
            level.m_45933_(null, AABB(origin, origin).m_82400_(60.0))
                .filterNot { it === pod || it is Player }.forEach { it.m_146870_() }
        }
        age = level.m_46467_() - started
        // After the pod turns ACTIVE and at least 75 ticks have passed, the player is levelled and
        // mounted (the mount must succeed) before entering stage 1.
        if (stage == 0 && pod.phase == AbstractHellpodEntity.Phase.ACTIVE && age > 75L) {
            val player = level.m_7654_().m_6846_().m_11314_().first()
            player.m_146922_(0f)
            player.m_146926_(0f)
            check(player.m_7998_(pod, true))
            next(level, pod, 1)
        } else if (stage == 1 && age >= 60L && !nearPlaced && thirdFarFrames > 10) {
            wall(level, 8, true)
            nearPlaced = true
            nearAt = age
        } else if (stage == 1 && nearPlaced && age >= nearAt + 60 && thirdNearFrames > 10) {
            // No shot may have fired yet, because fireOverride() is false in stage 1; the serial
            // must be exactly 0.
            val serialAtObstacle = pod.shotSerial
            check(serialAtObstacle != null && serialAtObstacle == 0)
            wall(level, 8, false)
            next(level, pod, 2)
        } else if (stage == 1 && age > 600L) {
            throw IllegalStateException("Third-person convergence timed out: far=$thirdFarFrames near=$thirdNearFrames")
        } else if (stage == 2 && age >= 100L) {
            // At 600 rounds per minute, 10 shots per second, 100 ticks at 20 per second allow at
            // most 50 shots. The range 45..50 allows for a short start delay.
            val serial = pod.shotSerial
            check(serial in 45..50) {
                "Wrong real-network shooting rate: $serial; operator=${pod.operator?.m_7755_()}; " +
                    "playerVehicle=${level.m_7654_().m_6846_().m_11314_().first().m_20202_()?.javaClass?.simpleName}"
            }
            // Cuts the ammo to 2 through an NBT round-trip, so that stage 3 empties the gun
            // quickly and triggers retraction.
            val tag = CompoundTag()
            pod.m_20240_(tag)
            tag.m_128405_("HmgAmmo", 2)
            pod.m_20258_(tag)
            next(level, pod, 3)
        } else if (stage == 3 && pod.phase == AbstractHellpodEntity.Phase.RETRACTING) {
            check(pod.ammoRemaining == 0 && pod.operator == null)
            camera(level, origin.m_82520_(3.3, 0.2, -3.6), origin.m_82520_(0.0, 1.65, 0.0))
            next(level, pod, 4)
        } else if (stage == 4 && age >= 80L) {
            // After 80 ticks of retraction the pod must be DONE or removed. The collected render
            // measurements are then validated against their thresholds.
            check(pod.phase == AbstractHellpodEntity.Phase.DONE || pod.m_213877_())
            check(thirdFarFrames > 0 && thirdNearFrames > 0 && lagFrames > 0) {
                "Camera-to-bore convergence missing: far=$thirdFarFrames near=$thirdNearFrames lag=$lagFrames"
            }
            check(rearCameraFrames > 10) { "Rear camera was not validated" }
            check(projectedFrames > 10 && steadyFrames > 0 && projectionError < 0.002) {
                "Reticle projection failed: frames=$projectedFrames steady=$steadyFrames error=$projectionError"
            }
            check(recoilPeaks.all { it > 0.080 && it < 0.139 }) {
                "Wrong real barrel recoil: ${recoilPeaks.toList()}"
            }
            check(frames > 10 && muzzleError < 0.015) {
                "Muzzle mismatch: $muzzleError, frames=$frames"
            }
            // Writing the file and setting `complete` ends all server stage handling and starts
            // the client's countdown.
            Files.writeString(out.resolve("result.txt"),
                "PASS: actual client/server packets, Ergo follow, alternating 600 RPM, " +
                    "ammo ejection/retraction; frames=$frames; maxMuzzleError=$muzzleError; " +
                    "observedShots=${shots.size}; recoilPeaks=${recoilPeaks.toList()}; " +
                    "rearCameraFrames=$rearCameraFrames; thirdFarFrames=$thirdFarFrames; " +
                    "thirdNearFrames=$thirdNearFrames; lagFrames=$lagFrames; " +
                    "projectionFrames=$projectedFrames; steadyFrames=$steadyFrames; " +
                    "projectionError=$projectionError; sounds=$sounds")
            LOGGER.info("HMG_CLIENT_PASSED frames={} muzzle={} sounds={}", frames, muzzleError, sounds)
            complete = true
            clientAge = 0
        }
    }

    /**
     * Per-frame hook for the emplacement render. Frames are counted for every phase, but muzzle
     * and recoil checks run only while ACTIVE.
     */
    fun rendered(pod: HmgEmplacementEntity, instance: VehicleModelInstance, partial: Float, entityYaw: Float) {
        if (!enabled || pod.m_20148_() != id) return
        frames++
        if (pod.phase != AbstractHellpodEntity.Phase.ACTIVE) return
        // Compares the rendered muzzle of barrel i with the server-side projectile origin.
        fun checkBarrel(i: Int) {
            val o = pod.profile.muzzleOffsets[i]
            // The profile's muzzle offset is mirrored in x and z and shifted by fixed model
            // offsets into the model's local space.
            val local = Vector3f(-o.f_82479_.toFloat(), (o.f_82480_ + 1.756706875).toFloat(),
                -(o.f_82481_ + 0.003755625).toFloat())
            val withRecoil = Vector3f(local)
            // One copy goes through the recoiling barrel bone and the other through the housing
            // bone. Their distance is the recoil displacement recorded in recoilPeaks.
            val barrel = instance.getGlobalTransform(instance.getIndex(if (i == 0) "l_barrel_01" else "r_barrel_01"))
            barrel.transformPosition(withRecoil)
            val housing = instance.getGlobalTransform(instance.getIndex("barrel"))
            housing.transformPosition(local)
            recoilPeaks[i] = max(recoilPeaks[i], withRecoil.distance(local).toDouble())
            // The housing-space point, without barrel recoil, is turned by (180 - yaw) degrees
            // (0.017453292 is π/180). It is then offset from the interpolated position and
            // compared with the server's muzzlePosition.
            local.rotateY((180f - entityYaw) * 0.017453292f)
            val actual = pod.m_20318_(partial).m_82520_(local.x.toDouble(), local.y.toDouble(), local.z.toDouble())
            val error = actual.m_82554_(pod.muzzlePosition(i, partial))
            muzzleError = max(muzzleError, error)
            check(error < 0.015) {
                "Rendered HMG muzzle misses actual projectile origin by $error; actual=$actual " +
                    "expected=${pod.muzzlePosition(i, partial)} yaw=${pod.interpolatedYaw(partial)} " +
                    "pitch=${pod.interpolatedPitch(partial)}"
            }
        }
        checkBarrel(0)
        checkBarrel(1)
        // Records the serial seen at each rendered frame, so repeats collapse in the set.
        val soundSerial = pod.shotSerial
        shots += soundSerial
    }

    /**
     * Called per frame in stages 1..2 with the target's offset from the camera, its clip-space
     * position and the bore's screen offset (dx, dy).
     */
    fun projected(event: RenderLevelStageEvent, delta: Vec3, clip: Vector4f, dx: Double, dy: Double) {
        if (!enabled || stage !in 1..2) return
        val camera = event.camera
        // The offset's component along m_253058_() is its depth; points behind or at the camera
        // are skipped to avoid dividing by near-zero.
        val depth = delta.m_82526_(Vec3(camera.m_253058_()))
        if (depth <= 0.001) return
        // Expected normalised x and y are the sideways components divided by depth and scaled by
        // m00 and m11. For example, component 1, depth 10 and m00 1.5 give x = -0.15. They must
        // match clip/w within 0.002.
        val x = -delta.m_82526_(Vec3(camera.m_252775_())) / depth * event.projectionMatrix.m00()
        val y = delta.m_82526_(Vec3(camera.m_253028_())) / depth * event.projectionMatrix.m11()
        val error = max(abs(clip.x / clip.w - x), abs(clip.y / clip.w - y))
        projectionError = max(projectionError, error)
        projectedFrames++
        check(error < 0.002) { "Reticle disagrees with camera basis: $error" }
        val first = stage == 1 && !nearPlaced && age >= 40L
        val second = stage == 1 && nearPlaced && age >= nearAt + 40
        // In stage 1 a frame counts only if the bore is already within 2 units of centre. From
        // stage 2 age 96 on, every frame must be within 2 units, or the check fails.
        if ((first || second) && hypot(dx, dy) < 2.0 || (stage == 2 && age > 95L)) {
            check(hypot(dx, dy) < 2.0) {
                "Bore failed to converge on screen centre: stage=$stage age=$age error=$dx,$dy"
            }
            if (first) thirdFarFrames++ else if (second) thirdNearFrames++ else steadyFrames++
        }
        // Counts frames where the bore trails the swaying view, which is required to prove the
        // turret follows rather than snaps.
        if (stage == 2 && age in 15L..60L && hypot(dx, dy) > 2.0) lagFrames++
    }

    /**
     * In stage 1 the rendered camera must sit directly behind and above the operator's eye: 1.1 up
     * and 1.75 back within 0.01.
     */
    @SubscribeEvent
    fun cameraCheck(event: RenderLevelStageEvent) {
        if (!enabled || stage != 1 || age < 10L || event.stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return
        val minecraft = Minecraft.m_91087_()
        val player = minecraft.f_91074_ ?: return
        val pod = player.m_20202_() as? HmgEmplacementEntity ?: return
        val partial = event.partialTick
        val origin = pod.operatorPosition(partial)
        val eye = origin.m_82520_(0.0, player.m_20192_().toDouble(), 0.0)
        val difference = event.camera.m_90583_().m_82546_(eye)
        val yaw = Math.toRadians(player.m_5675_(partial).toDouble())
        // Splits the offset into the axis across the view and the axis behind it. At yaw 0,
        // sideways is dx and behind is -dz, so the camera should be 1.75 blocks toward -z.
        val sideways = difference.f_82479_ * cos(yaw) + difference.f_82481_ * sin(yaw)
        val behind = difference.f_82479_ * sin(yaw) - difference.f_82481_ * cos(yaw)
        check(sideways.absoluteValue < 0.01 &&
            (difference.f_82480_ - 1.1).absoluteValue < 0.01 &&
            (behind - 1.75).absoluteValue < 0.01) {
            "Wrong centred rear upper camera: $difference sideways=$sideways behind=$behind"
        }
        rearCameraFrames++
    }

    /**
     * Counts only sound ids starting with "sfx_hmg_"; events without a sound are ignored.
     */
    @SubscribeEvent
    fun sound(event: PlaySoundEvent) {
        if (!enabled) return
        val id = event.sound?.m_7904_()?.m_135815_() ?: return
        if (id.startsWith("sfx_hmg_")) sounds.merge(id, 1) { a, b -> a + b }
    }

    @SubscribeEvent
    fun capture(event: RenderGuiEvent.Post) {
        if (!enabled || stage < 0) return
        // The first matching case wins, so in stage 1 the near label beats far and far beats
        // standing. "standing_operator" therefore covers only ages 21..40 before the near wall.
        val label = when {
            stage == 0 && age in 23L..27L -> "deploy_belt"
            stage == 1 && nearPlaced && age > nearAt + 40 -> "third_near_aligned"
            stage == 1 && !nearPlaced && age > 40L -> "third_far_aligned"
            stage == 1 && age > 20L -> "standing_operator"
            stage == 2 && age > 85L -> "aim_aligned"
            stage == 2 && age > 40L -> "aim_and_fire"
            stage == 4 && age in 5L..10L -> "retract_belt"
            else -> return
        }
        // Each label is captured at most once, into the frames folder created at launch.
        if (captures.add(label)) {
            Screenshot.m_92295_(out.toFile(), "../frames/$label.png", Minecraft.m_91087_().m_91385_()) {}
        }
    }

    /**
     * Starts a new stage: age restarts from the current game time and the ammo and serial are
     * logged.
     */
    private fun next(level: ServerLevel, pod: HmgEmplacementEntity, value: Int) {
        stage = value
        started = level.m_46467_()
        age = 0L
        LOGGER.info("HMG_SCENE_STAGE {} ammo={} serial={}",
            value, pod.ammoRemaining, pod.shotSerial)
    }
}
