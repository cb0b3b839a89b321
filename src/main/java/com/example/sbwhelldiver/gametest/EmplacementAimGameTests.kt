/*
 * Game tests that spawn HMG and anti-tank emplacements at relative height 240, already active and
 * mounted, and check their aim, recoil, firing cone, obstruction, camera and packet behaviour.
 * Each test calls setup, then usually mount to seat a fake player, and most then feed acceptInput
 * every tick through onEachTick and assert at chosen tick counts. The two emplacement kinds are
 * compared side by side by placing the second 50 blocks along x. Every test discards the entities
 * it created before succeed, so they do not linger into later batches.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementShellEntity
import com.example.sbwhelldiver.entity.EmplacementAimMath
import com.example.sbwhelldiver.entity.EmplacementAimTrace
import com.example.sbwhelldiver.entity.EmplacementRecoil
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.network.HmgInputPacket
import com.mojang.authlib.GameProfile

import io.netty.buffer.Unpooled

import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/**
 * Deterministic checks for independent virtual handling, real turret motion,
 * recoil impulses, and the exact emplacement firing cone.
 */
@GameTestHolder("sbw_helldiver_hmg")
@PrefixGameTestTemplate(false)
object EmplacementAimGameTests {
    /**
     * Spawns an emplacement at relative (8 + offset, 240, 8). The anti-tank type is cast to
     * HmgEmplacementEntity, so its created entity must be that class or a subclass, or the cast
     * throws. The chunk is fetched first so the position is loaded before the entity is added.
     */
    private fun setup(h: GameTestHelper, at: Boolean = false, offset: Int = 0): HmgEmplacementEntity {
        val origin = h.absolutePos(BlockPos(8 + offset, 240, 8))
        h.level.getChunk(origin)
        val entity =
            if (at) ModEntities.ANTI_TANK_EMPLACEMENT.get().create(h.level) as HmgEmplacementEntity
            else ModEntities.HMG_EMPLACEMENT.get().create(h.level) as HmgEmplacementEntity
        // The +0.5 on x and z puts the entity at the horizontal centre of the origin block.
        entity.setPos(origin.x + 0.5, origin.y.toDouble(), origin.z + 0.5)
        // Round-trips the entity through NBT so it loads with phase ACTIVE, the mounted flag set
        // and its rest height equal to its current y. The later tests rely on this state instead
        // of a drop sequence.
        val tag = CompoundTag()
        entity.saveWithoutId(tag)
        tag.putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
        tag.putBoolean("HmgHasBeenMounted", true)
        tag.putDouble("HellpodRestY", entity.y)
        entity.load(tag)
        h.level.addFreshEntity(entity)
        return entity
    }

    /**
     * Each call uses a fresh random UUID, so the two riders mounted in one test get distinct
     * profiles. The player is moved onto the emplacement before startRiding, and the true argument
     * forces the mount.
     */
    private fun mount(h: GameTestHelper, entity: HmgEmplacementEntity, name: String): FakePlayer {
        val player = FakePlayerFactory.get(
            h.level,
            GameProfile(UUID.randomUUID(), name),
        )
        player.setPos(entity.position())
        h.level.addFreshEntity(player)
        player.startRiding(entity, true)
        return player
    }

    /**
     * Both emplacements get the same 90° yaw request every tick, and everything is checked at tick
     * 22 inside the 35-tick timeout. Handling yaw must lag on the AT, and AT handling must sit
     * between 70° and 76° while staying more than 1° from its weaponYaw. That shows the handling
     * and the mechanical turret are separate values. Mechanical yaw must also differ between the
     * two kinds, and ergonomics must be exactly 65.0 and 32.5.
     */
    @GameTest(template = "sentry_test", batch = "aim_independent", timeoutTicks = 35)
    @JvmStatic
    fun halfErgoSlowsAtHandlingIndependentlyOfMotor(helper: GameTestHelper) {
        val hmg = setup(helper)
        val at = setup(helper, at = true, offset = 50)
        val hmgPlayer = mount(helper, hmg, "AimHmg")
        val atPlayer = mount(helper, at, "AimAt")
        var ticks = 0

        helper.onEachTick {
            hmg.acceptInput(hmgPlayer, 90f, 0f, false)
            at.acceptInput(atPlayer, 90f, 0f, false)
            ticks++
            if (ticks == 22) {
                helper.assertTrue(
                    hmg.handlingYaw - at.handlingYaw > 10f,
                    "AT half-Ergo handling is not slower than HMG",
                )
                helper.assertTrue(
                    at.handlingYaw in 70f..76f &&
                        kotlin.math.abs(at.handlingYaw - at.weaponYaw) > 1f,
                    "AT handling failed its slower independent response: " +
                        "${at.handlingYaw}/${at.weaponYaw}",
                )
                helper.assertTrue(
                    hmg.weaponYaw - at.weaponYaw > 5f,
                    "Independent mechanical speed difference was lost",
                )
                helper.assertTrue(
                    hmg.getErgonomics() == 65.0 && at.getErgonomics() == 32.5,
                    "AT gameplay Ergo must be half of HMG",
                )
                hmgPlayer.discard()
                atPlayer.discard()
                hmg.discard()
                at.discard()
                helper.succeed()
            }
        }
    }

    /**
     * Requests yaw 5° and pitch -5°. On every tick neither handling axis may pass its target, with
     * 1e-5 slack. From tick 8, which is 0.4 s at 20 ticks per second, both axes must be within
     * 1e-4 of the target and the gameplay direction within 1e-6 of direction(5, -5). At tick 25
     * the test also checks EmplacementAimMath.follow directly.
     */
    @GameTest(template = "sentry_test", batch = "aim_final_convergence", timeoutTicks = 35)
    @JvmStatic
    fun smallCorrectionSettlesPromptlyAndStaysStill(helper: GameTestHelper) {
        val hmg = setup(helper)
        val at = setup(helper, at = true, offset = 50)
        val hmgPlayer = mount(helper, hmg, "CloseHmg")
        val atPlayer = mount(helper, at, "CloseAt")
        val expectedAim = EmplacementAimMath.direction(5f, -5f)
        var ticks = 0

        helper.onEachTick {
            hmg.acceptInput(hmgPlayer, 5f, -5f, false)
            at.acceptInput(atPlayer, 5f, -5f, false)
            ticks++
            listOf(hmg, at).forEach { candidate ->
                helper.assertTrue(
                    candidate.handlingYaw in 0f..5.00001f &&
                        candidate.handlingPitch in -5.00001f..0f,
                    "Final correction overshot its target",
                )
                if (ticks >= 8) {
                    helper.assertTrue(
                        kotlin.math.abs(candidate.handlingYaw - 5f) < 1e-4 &&
                            kotlin.math.abs(candidate.handlingPitch + 5f) < 1e-4,
                        "Five-degree correction still crawls after 0.4 seconds: " +
                            "${candidate.handlingYaw}/${candidate.handlingPitch}",
                    )
                    helper.assertTrue(
                        candidate.gameplayAimDirection().distanceTo(expectedAim) < 1e-6,
                        "Stationary occupied emplacement keeps drifting after alignment",
                    )
                }
            }
            if (ticks == 25) {
                // From 179° toward -179°, the short way is +2° through the seam, so the result
                // must land in (179, 181]. Here 181 is -179 expressed without wrapping.
                val nearSeam = EmplacementAimMath.follow(179f, -179f, true, ergonomics = 32.5)
                helper.assertTrue(
                    nearSeam > 179f && nearSeam <= 181f,
                    "Small correction crossed the yaw seam in the wrong direction",
                )
                // Passing 0.0 as the fourth argument must return the current value 5 unchanged,
                // even though the target is 10.
                helper.assertTrue(
                    EmplacementAimMath.follow(5f, 10f, false, 0.0) == 5f,
                    "Zero elapsed time moved the aim",
                )
                hmgPlayer.discard()
                atPlayer.discard()
                hmg.discard()
                at.discard()
                helper.succeed()
            }
        }
    }

    /**
     * The target sits 100 blocks along +x at the weapon pivot height. The loaded tag sets handling
     * to yaw -90°, which faces +x in Minecraft, so handling already points at the target.
     */
    @GameTest(template = "sentry_test", batch = "aim_real_shot", timeoutTicks = 15)
    @JvmStatic
    fun realShellAndCircleRespectNativeFiveDegreeCone(helper: GameTestHelper) {
        val at = setup(helper, at = true) as AntiTankEmplacementEntity
        val atPlayer = mount(helper, at, "AimCone")
        val target = at.position().add(100.0, at.weaponPivot.y, 0.0)
        val tag = CompoundTag()
        at.saveWithoutId(tag)
        tag.putFloat("HandlingYaw", -90f)
        tag.putFloat("HandlingPitch", 0f)
        tag.putFloat("AimDistance", 100f)
        at.load(tag)

        helper.onEachTick {
            // The trigger is held only while shotSerial is 0, so exactly one shell is fired.
            // Assertions run on the first tick after it.
            at.acceptInput(atPlayer, -90f, 0f, at.shotSerial == 0, target)
            if (at.shotSerial > 0) {
                // weaponYaw must still be within 15° of 0 while handling asks for -90°. The
                // request is therefore at least 75° off the bore, far outside the 5° cone, so both
                // the shell and the solution are expected at the cone edge.
                helper.assertTrue(
                    kotlin.math.abs(at.weaponYaw) < 15f,
                    "Mechanical turret had already caught up",
                )
                // The shell is found by owner identity with the mounted fake player, within a box
                // inflated 200 blocks around the emplacement.
                val shell = helper.level
                    .getEntitiesOfClass(
                        AntiTankEmplacementShellEntity::class.java,
                        at.boundingBox.inflate(200.0),
                    ) { it.owner === atPlayer }
                    .firstOrNull()
                helper.assertTrue(shell != null, "Real shell was not spawned")
                shell!!
                // The dot product is clamped to [-1, 1] before acos because rounding can push it
                // slightly past 1, and acos of that is NaN.
                val shellAngle = Math.toDegrees(
                    kotlin.math.acos(
                        shell.deltaMovement.normalize()
                            .dot(at.boreDirection())
                            .coerceIn(-1.0, 1.0),
                    ),
                )
                val solutionAngle = Math.toDegrees(
                    kotlin.math.acos(
                        at.firingDirection()
                            .dot(at.boreDirection())
                            .coerceIn(-1.0, 1.0),
                    ),
                )
                // The shell velocity is allowed 4.8° to 5.05° from the bore. The computed firing
                // direction must be within 0.01° of exactly 5°.
                helper.assertTrue(
                    shellAngle in 4.8..5.05,
                    "Real round violated or ignored the 5 degree cone: $shellAngle",
                )
                helper.assertTrue(
                    solutionAngle in 4.99..5.01,
                    "Circle does not obey the same 5 degree cone: $solutionAngle",
                )
                shell.discard()
                atPlayer.discard()
                at.discard()
                helper.succeed()
            }
        }
    }

    @GameTest(template = "sentry_test", batch = "aim_cone_geometry", timeoutTicks = 10)
    @JvmStatic
    fun firingConeHandlesDiagonalAndOppositeDirections(helper: GameTestHelper) {
        // Uses a bore near the yaw seam at a steep pitch. It feeds constrain a direction about 20°
        // away in yaw, the exact opposite vector and the zero vector. Each result must be finite,
        // unit length within 1e-9 and no more than 5.00001° from the bore.
        val bore = EmplacementAimMath.direction(179f, 70f)
        listOf(
            EmplacementAimMath.direction(-160f, 50f),
            bore.scale(-1.0),
            Vec3.ZERO,
        ).forEach { corrupt ->
            val safe = EmplacementAimMath.constrain(corrupt, bore, 5.0)
            val angle = Math.toDegrees(kotlin.math.acos(safe.dot(bore).coerceIn(-1.0, 1.0)))
            helper.assertTrue(
                safe.x.isFinite() &&
                    kotlin.math.abs(safe.length() - 1.0) < 1e-9 &&
                    angle <= 5.00001,
                "Diagonal/opposite firing direction escaped the spherical cone: $angle",
            )
        }
        // Same yaw as the bore and pitch 68° instead of 70°, so it is exactly 2° off the bore.
        // That is inside the 5° cone and must come back unchanged.
        val exactlyAllowed = EmplacementAimMath.direction(179f, 68f)
        helper.assertTrue(
            EmplacementAimMath.constrain(exactlyAllowed, bore, 5.0)
                .distanceTo(exactlyAllowed) < 1e-9,
            "Allowed small aim correction was removed",
        )

        val hmg = setup(helper)
        helper.assertTrue(
            hmg.getFireNodePoseLimitDegrees() == 5.0,
            "HMG native pose limit is missing",
        )
        hmg.discard()
        helper.succeed()
    }

    /**
     * Builds a stone wall 5 blocks wide and 3 high in the x-y plane, starting 2 blocks in +z from
     * the muzzle. Flag 2 sends the block changes to clients.
     */
    @GameTest(template = "sentry_test", batch = "aim_obstruction", timeoutTicks = 10)
    @JvmStatic
    fun muzzleCoverStopsSolutionDespiteClearCameraLine(helper: GameTestHelper) {
        val at = setup(helper, at = true)
        val muzzle = at.muzzlePosition(0)
        val wallCenter = BlockPos.containing(muzzle.add(0.0, 0.0, 2.0))
        for (dx in -2..2) for (dy in -1..1) {
            helper.level.setBlock(wallCenter.offset(dx, dy, 0), Blocks.STONE.defaultBlockState(), 2)
        }
        // The reference camera is 4.5 blocks above and 2 behind the muzzle, aiming 20 blocks
        // ahead. Over those 22 blocks the ray drops about 0.82 by the time it reaches the wall
        // plane 4 blocks on. It passes the wall at roughly 3.7 blocks above the muzzle, so the
        // trace must reach the requested point.
        val requested = muzzle.add(0.0, 0.0, 20.0)
        val proposedCamera = muzzle.add(0.0, 4.5, -2.0)
        val unobstructedRay = requested.subtract(proposedCamera)
        val unobstructedCamera = EmplacementAimTrace.trace(
            at,
            proposedCamera,
            unobstructedRay,
            proposedCamera.distanceTo(requested),
        )
        helper.assertTrue(
            unobstructedCamera.distanceTo(requested) < 1e-3,
            "Reference camera was not above the obstruction",
        )
        // A BlockPos z is the block's minimum z, which is the wall face nearest the muzzle. The
        // effective target must lie on that face within 0.002 and within 3.5 blocks of the muzzle.
        val target = at.effectiveAimTarget(0)
        helper.assertTrue(
            target.distanceTo(muzzle) < 3.5 &&
                kotlin.math.abs(target.z - wallCenter.z) < 0.002,
            "Ring did not land on the muzzle obstruction: $target",
        )
        // Even with the solution blocked, the launch direction must stay a unit vector, as
        // lengthSqr above 0.999 checks.
        val shotDirection = at.firingDirection(0)
        helper.assertTrue(
            shotDirection.lengthSqr() > 0.999,
            "Obstructed solution created an invalid launch direction",
        )
        at.discard()
        helper.succeed()
    }

    /**
     * The HMG trigger is held for ticks 1–15, while the AT fires once. Each first-kick check runs
     * on the first tick its shotSerial becomes positive.
     */
    @GameTest(template = "sentry_test", batch = "aim_recoil", timeoutTicks = 50)
    @JvmStatic
    fun hmgRecoilAccumulatesAtKickIsLargerAndBothRecover(helper: GameTestHelper) {
        val hmg = setup(helper)
        val at = setup(helper, at = true, offset = 50)
        val hmgPlayer = mount(helper, hmg, "KickHmg")
        val atPlayer = mount(helper, at, "KickAt")
        var ticks = 0
        var sawHmg = false
        var sawAt = false

        helper.onEachTick {
            ticks++
            hmg.acceptInput(hmgPlayer, 0f, 0f, ticks < 16)
            at.acceptInput(atPlayer, 0f, 0f, at.shotSerial == 0)

            // Capture the actual high-frequency impulse at its peak; later
            // sampling deliberately observes the eased recovery.
            if (!sawHmg && hmg.shotSerial > 0) {
                val hmgKick = kotlin.math.abs(hmg.recoilPitch)
                helper.assertTrue(
                    hmgKick in 0.23f..0.4f,
                    "HMG first kick is not small",
                )
                sawHmg = true
            }
            if (!sawAt && at.shotSerial > 0) {
                val atKick = kotlin.math.abs(at.recoilPitch)
                helper.assertTrue(
                    atKick in 4.3f..4.6f,
                    "AT single-shot kick is not larger",
                )
                sawAt = true
            }
            // Pitch below -0.5, which is upward in Minecraft's convention, shows that HMG kicks
            // stack. The AT must have fired once and be nearly recovered. Mechanical weaponPitch
            // on both must stay at 0, so recoil lives only in recoilPitch.
            if (ticks == 15) {
                helper.assertTrue(
                    hmg.recoilPitch < -0.5f,
                    "HMG rapid impulses did not accumulate",
                )
                helper.assertTrue(
                    at.shotSerial == 1 && kotlin.math.abs(at.recoilPitch) < 0.12,
                    "AT single kick did not recover promptly",
                )
                helper.assertTrue(
                    kotlin.math.abs(hmg.weaponPitch) < 1e-3 &&
                        kotlin.math.abs(at.weaponPitch) < 1e-3,
                    "Gameplay recoil changed the mechanical pitch",
                )
            }
            // By this tick the HMG trigger has been released for 23 ticks. Both recoil pitches
            // must be back under 0.005, and both first kicks must have been observed.
            if (ticks == 38) {
                helper.assertTrue(
                    sawHmg &&
                        sawAt &&
                        kotlin.math.abs(hmg.recoilPitch) < 0.005f &&
                        kotlin.math.abs(at.recoilPitch) < 0.005f,
                    "Aim did not recover after release",
                )
                hmgPlayer.discard()
                atPlayer.discard()
                hmg.discard()
                at.discard()
                helper.succeed()
            }
        }
    }

    @GameTest(template = "sentry_test", batch = "at_camera_impact", timeoutTicks = 25)
    @JvmStatic
    fun shotViewImpactIsBriefAndLeavesPlayerInputUnchanged(helper: GameTestHelper) {
        val at = setup(helper, at = true)
        val atPlayer = mount(helper, at, "AtCameraKick")
        var firedAt = -1L
        var sawKick = false
        // Current and previous rotations are all zeroed, so view rotation at partial tick 1 is
        // exactly 0. Any offset then comes only from the emplacement camera.
        atPlayer.setYRot(0f)
        atPlayer.yRotO = 0f
        atPlayer.xRot = 0f
        atPlayer.xRotO = 0f

        helper.onEachTick {
            at.acceptInput(atPlayer, 0f, 0f, firedAt < 0L)
            // Records the game time of the first tick on which a shot exists. Settling is measured
            // from that time.
            if (firedAt < 0L && at.shotSerial > 0) firedAt = helper.level.gameTime
            if (firedAt >= 0L) {
                val elapsed = helper.level.gameTime - firedAt
                val camera = at.getCameraRotation(1f, atPlayer, false, false)
                // The offsets are the camera rotation minus the player's own view. The player's
                // xRot and yRot must remain 0 throughout, so the impact is never written into
                // input.
                val yawOffset = camera.x - atPlayer.getViewYRot(1f)
                val pitchOffset = camera.y - atPlayer.getViewXRot(1f)
                helper.assertTrue(
                    atPlayer.xRot == 0f && atPlayer.yRot == 0f,
                    "Camera impact permanently modified player mouse input",
                )

                if (!sawKick) {
                    val age = at.reloadAge
                    // The kick is sampled once, while reloadAge is 1 or 2. Pitch must rise between
                    // 0.3° and 1.25° with under 0.35° of yaw, and the aiming ray must point
                    // upward.
                    if (age in 1..2) {
                        helper.assertTrue(
                            pitchOffset in -1.25f..-0.3f && kotlin.math.abs(yawOffset) < 0.35f,
                            "Camera lacks a short restrained upward impact: " +
                                "yaw=${camera.x}, pitch=${camera.y}, shotAge=${at.reloadAge}, elapsed=$elapsed",
                        )
                        helper.assertTrue(
                            at.cameraAimDirection(1f, atPlayer, false).y > 0.0,
                            "Central aiming ray did not follow the actual camera impact",
                        )
                        sawKick = true
                    }
                }
                // From 10 ticks after the shot both offsets must be below 1e-5. The kick must
                // already have been seen, so a missed sample fails here.
                if (elapsed >= 10L) {
                    helper.assertTrue(
                        sawKick &&
                            kotlin.math.abs(yawOffset) < 1e-5 &&
                            kotlin.math.abs(pitchOffset) < 1e-5,
                        "Camera failed to settle after its brief impact",
                    )
                    atPlayer.discard()
                    at.discard()
                    helper.succeed()
                }
            }
        }
    }

    @GameTest(template = "sentry_test", batch = "at_recoil_profile", timeoutTicks = 10)
    @JvmStatic
    fun cannonImpulseHasFastPeakAndFiniteRecovery(helper: GameTestHelper) {
        // The envelope must stay above 0.999 at both 0.025 and 0.065, so a peak that spans those
        // points cannot fall between two ticks. It must still be above 0.70 at 0.13 and below 0.11
        // at 0.34.
        helper.assertTrue(
            EmplacementRecoil.aimEnvelope(0.025) > 0.999 &&
                EmplacementRecoil.aimEnvelope(0.065) > 0.999,
            "Cannon peak is lost between server ticks",
        )
        helper.assertTrue(
            EmplacementRecoil.aimEnvelope(0.13) > 0.70 &&
                EmplacementRecoil.aimEnvelope(0.34) < 0.11,
            "Cannon failed to snap up and recover in stages",
        )
        // Negative, zero, 0.5 and larger values, NaN and infinity must all give exactly 0.0.
        listOf(-1.0, 0.0, 0.5, 3.0, Double.NaN, Double.POSITIVE_INFINITY).forEach {
            helper.assertTrue(
                EmplacementRecoil.aimEnvelope(it) == 0.0,
                "Cannon retained stale/invalid recoil",
            )
        }

        // A y below -0.8 at 0.05, and an x difference of more than 0.08 between 0.05 and 0.10,
        // together show a lateral wobble on top of the lift. At 0.42 the kick must be exactly
        // Vec2.ZERO.
        val early = EmplacementRecoil.cameraKick(0.05, 0.10)
        val later = EmplacementRecoil.cameraKick(0.10, 0.10)
        helper.assertTrue(
            early.y < -0.8 && kotlin.math.abs(early.x - later.x) > 0.08,
            "Camera impact has no visible vibration",
        )
        helper.assertTrue(
            EmplacementRecoil.cameraKick(0.42, 0.10) == Vec2.ZERO,
            "View shake outlived its impulse",
        )

        // Loads an AT with shot serial 1 and cooldown 19. At partial tick 0.5 the gameplay aim
        // must lean more than 4° from the bore. The firing direction must stay within 5.001° of
        // it.
        val at = setup(helper, at = true)
        val tag = CompoundTag()
        at.saveWithoutId(tag)
        tag.putInt("HellpodShotSerial", 1)
        tag.putInt("HmgShotCooldown", 19)
        at.load(tag)
        val half = at.gameplayAimDirection(0.5f)
        val bore = at.boreDirection(0.5f)
        helper.assertTrue(
            kotlin.math.acos(
                half.normalize().dot(bore).coerceIn(-1.0, 1.0)
            ) > Math.toRadians(4.0),
            "Frame interpolation suppressed the cannon kick",
        )
        val shot = at.firingDirection(0, 0.5f)
        helper.assertTrue(
            kotlin.math.acos(shot.dot(bore).coerceIn(-1.0, 1.0)) <=
                Math.toRadians(5.001),
            "New recoil exceeded the native firing cone",
        )
        at.discard()
        helper.succeed()
    }

    @GameTest(template = "sentry_test", batch = "aim_packet", timeoutTicks = 10)
    @JvmStatic
    fun targetPacketRoundTripsAndInvalidPointsCannotFire(helper: GameTestHelper) {
        val hmg = setup(helper)
        val player = mount(helper, hmg, "AimPacket")
        val target = hmg.position().add(20.0, 3.0, 35.0)
        val packet = HmgInputPacket(
            hmg.id,
            37f,
            -12f,
            true,
            target,
        )
        // Unpooled buffers are reference-counted, so the finally block releases it even if the
        // assertion throws. The comparison uses ==, which passes only if the packet's equals
        // compares its field values, including the target vector.
        val buffer = FriendlyByteBuf(Unpooled.buffer())
        try {
            packet.encode(buffer)
            helper.assertTrue(
                packet == HmgInputPacket.decode(buffer),
                "Input lost its world-space camera aim target",
            )
        } finally {
            buffer.release()
        }

        // A NaN target and a target 10,000 blocks away are each sent with the trigger held, and
        // tick() runs the entity at once. Afterwards no round may have fired and both handling
        // angles must be finite.
        hmg.acceptInput(player, 0f, 0f, true, Vec3(Double.NaN, 0.0, 0.0))
        hmg.tick()
        hmg.acceptInput(player, 0f, 0f, true, hmg.position().add(10_000.0, 0.0, 0.0))
        hmg.tick()
        helper.assertTrue(
            hmg.shotSerial == 0 &&
                hmg.handlingYaw.isFinite() &&
                hmg.handlingPitch.isFinite(),
            "Bad camera target contaminated handling or fired a round",
        )

        player.discard()
        hmg.discard()
        helper.succeed()
    }
}
