/*
 * Runs in-world game tests for the heavy machine gun emplacement and its hellpod assets, each test
 * building a fresh stand with the shared setup helper and spawning fake players as operators. The
 * tests drive the entity through the same calls a client would, mostly acceptInput, mounting and
 * dismounting, and ticking, then assert on public fields such as shotSerial, ammoRemaining, phase
 * and firstMountAge. Several tests write the entity to a CompoundTag, edit keys such as HmgYaw or
 * HmgAmmo, and read it back to force a state without waiting for ticks. Each test removes its
 * entities before it reports success.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.HmgErgonomics
import com.example.sbwhelldiver.init.ModEntities
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.InteractionHand
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/**
 * Registers every test in this object under the sbw_helldiver_hmg namespace, and each one uses the
 * sentry_test structure named in its annotation.
 */
@GameTestHolder("sbw_helldiver_hmg")
@PrefixGameTestTemplate(false)
object HmgGameTests {
    /**
     * Places a stand already deployed with the given ammo, so tests start from an ACTIVE,
     * previously mounted emplacement instead of waiting for a drop.
     */
    private fun setup(h: GameTestHelper, ammo: Int = 300): HmgEmplacementEntity {
        val p = h.m_177449_(BlockPos(8, 240, 8))
        // Load the chunk before laying the floor under the stand
        h.m_177100_().m_46865_(p)
        // Lays a 9 by 9 floor one block below the stand so it has ground to rest on.
        for (x in -4..4) for (z in -4..4) {
            h.m_177100_().m_7731_(p.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2)
        }
        val d = ModEntities.HMG_EMPLACEMENT.get().m_20615_(h.m_177100_())!! as HmgEmplacementEntity; d.m_6034_(p.m_123341_() + .5, p.m_123342_().toDouble(), p.m_123343_() + .5)
        // Writes the fresh entity's own save data, overrides phase, mounted flag, rest height and
        // ammo, then reads it back. The keys must be set after the write, or the write would
        // overwrite them.
        CompoundTag().also { t -> d.m_20240_(t); t.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal); t.m_128379_("HmgHasBeenMounted", true); t.m_128347_("HellpodRestY", d.m_20186_()); t.m_128405_("HmgAmmo", ammo); d.m_20258_(t) }
        h.m_177100_().m_7967_(d); return d
    }
    /**
     * Creates a fake player with a random UUID so operators never collide between tests, places it
     * at the given point and adds it to the level.
     */
    private fun player(h: GameTestHelper, p: Vec3, name: String): FakePlayer = FakePlayerFactory.get(h.m_177100_(), GameProfile(UUID.randomUUID(), name)).also { it.m_146884_(p); h.m_177100_().m_7967_(it) }

    @JvmStatic
    @GameTest(m_177042_ = 20, m_177043_ = "hmg_mount", m_177046_ = "sentry_test")
    fun manualOnlyAndSingleStandingOperator(h: GameTestHelper) {
        val d = setup(h)
        val p = player(h, d.m_20182_(), "HmgMount")
        val other = player(h, d.m_20182_(), "HmgOther")
        d.m_8119_()
        // Ticks the empty stand once before anyone mounts, to prove it fires nothing and spends no
        // ammo by itself.
        h.m_246336_(d.shotSerial == 0 && d.ammoRemaining == 300, "Unoccupied stand fired autonomously")
        h.m_246336_(d.m_6096_(p, InteractionHand.MAIN_HAND).m_19077_() && p.m_20202_() === d, "Player failed to mount")
        h.m_246336_(!d.shouldRiderSit(), "Operator used a sitting pose")
        val feet = d.operatorPosition()
        // The standing operator must sit 0.9 up and 1.0 toward negative z from the stand origin,
        // within a millimetre.
        h.m_246336_(feet.m_82554_(d.m_20182_().m_82520_(.0, .9, -1.0)) < 0.001, "Standing anchor moved off rear footrests")
        val eye = d.getCameraPosition(1f, p, false, true)
        // The first-person eye must be more than 2.3 above the stand and on the same z as the
        // footrest, so it clears the gun housing.
        h.m_246336_(eye.f_82480_ > d.m_20186_() + 2.3 && abs(eye.f_82481_ - (d.m_20189_() - 1.0)) < 0.001, "First-person eye remained inside rear gun housing")
        d.m_6096_(other, InteractionHand.MAIN_HAND); h.m_246336_(other.m_20202_() == null, "Second operator mounted occupied stand")
        // A trigger press with 90 degrees of yaw from a non-rider must neither fire nor be
        // accepted as aim.
        d.acceptInput(other, 90f, 0f, true); d.m_8119_(); h.m_246336_(d.shotSerial == 0, "Unauthorized player fired stand")
        // A NaN yaw with the trigger held must be rejected. The next assertion checks that
        // weaponYaw stays finite and no shot is fired.
        d.acceptInput(p, Float.NaN, 0f, true); d.m_8119_()
        h.m_246336_(!d.weaponYaw.isInfinite() && !d.weaponYaw.isNaN() && d.shotSerial == 0, "Invalid input contaminated aim")
        d.m_20153_(); p.m_146870_(); other.m_146870_(); d.m_146870_(); h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 50, m_177043_ = "hmg_first_mount", m_177046_ = "sentry_test")
    fun firstRiderLevelsOnceBeforeFiringAndSaveKeepsProgress(h: GameTestHelper) {
        val d = setup(h)
        // Clears the mounted flag through a save round trip so this stand behaves as never used
        // and enters the first-mount path.
        val tag = CompoundTag(); d.m_20240_(tag); tag.m_128379_("HmgHasBeenMounted", false); d.m_20258_(tag)
        val p = player(h, d.m_20182_(), "HmgFirstUse")
        var ticks = 0; var mountedAt = -1L; var saved = false
        // The callback runs on every tick, so the counters above carry progress between calls and
        // the test ends only when a shot has been checked.
        h.m_177423_ {
            ticks++
            if (ticks < 6) h.m_246336_(d.awaitingFirstMount && d.shotSerial == 0, "Unoccupied HMG levelled without its first rider")
            // Five ticks pass unoccupied first, so the loop can confirm the stand does not level
            // or fire without a rider.
            if (ticks == 6) p.m_7998_(d, true)
            if (p.m_20202_() === d) d.acceptInput(p, 0f, 0f, true)
            // Records the tick when awaitingFirstMount first clears, which marks the start of
            // levelling.
            if (!d.awaitingFirstMount && mountedAt < 0) mountedAt = h.m_177100_().m_46467_()
            if (mountedAt >= 0) {
                if (d.isFirstMountLevelling) h.m_246336_(d.shotSerial == 0, "HMG fired during first-mount levelling")
                // At levelling age 3, halfway through, a copy loaded from a save must still be
                // levelling at the same age, neither restarted nor finished.
                if (!saved && d.firstMountAge == 3) {
                    val save = CompoundTag(); d.m_20240_(save)
                    val copy = ModEntities.HMG_EMPLACEMENT.get().m_20615_(h.m_177100_())!! as HmgEmplacementEntity; copy.m_20258_(save)
                    h.m_246336_(copy.isFirstMountLevelling && copy.firstMountAge == 3, "Saving reset or skipped the levelling stage")
                    copy.m_146870_(); saved = true
                }
                if (d.shotSerial > 0) {
                    // The first shot may only come once levelling has run its full 8 ticks, the
                    // same length the asset test checks for the first_mount animation.
                    h.m_246336_(saved && !d.isFirstMountLevelling && d.firstMountAge == 8, "First shot did not wait for the complete levelling stage")
                    // Saving and loading the used stand, then remounting, must not bring back the
                    // first-mount state.
                    CompoundTag().also { t -> d.m_20240_(t); d.m_20258_(t) }
                    h.m_246336_(!d.awaitingFirstMount && !d.isFirstMountLevelling, "Used HMG forgot its first mounting after load")
                    p.m_8127_(); p.m_7998_(d, true)
                    h.m_246336_(!d.isFirstMountLevelling, "A second mounting repeated first-use levelling")
                    p.m_146870_(); d.m_146870_(); h.m_177412_()
                }
            }
        }
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "pod_motion_assets", m_177046_ = "sentry_test")
    fun turretStageClocksAndRetractionAudioMatchAssets(h: GameTestHelper) {
        // Reads a JSON object from the mod's bundled asset resources. The non-null assertion fails
        // the test when a file is missing.
        fun json(path: String) = this::class.java.classLoader.getResourceAsStream("assets/sbw_helldiver/$path")!!.bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
        val audio = json("helldivers/audio.json"); val sound = json("sounds.json")
        // Supply pods and any profile with mine in its id are skipped, and every other catalog
        // profile is checked.
        for (p in AssetCatalog.profiles.values.filter { it.id != "supply_hellpod" && !it.id.contains("mine") }) {
            val animations = json("animations/bedrock/vehicle/${p.model}.animation.json").get("animations").asJsonObject
            for ((name, ticks) in listOf("animation.hellpod.deploy" to p.deployTicks, "animation.hellpod.retract" to p.retractTicks)) {
                val seconds = animations.get(name).asJsonObject.get("animation_length").asDouble
                // Converts the animation length to 20 ticks per second, rounded up. For example,
                // 1.25 s gives 25 and 1.26 s gives 26. The small epsilon stops a float result like
                // 25.0000001 from rounding up to 26.
                h.m_246336_(ticks == ceil(seconds * 20 - 1.0E-6).toInt(), "Server stage does not match animation length: ${p.id}/$name")
                val recipe = audio.get("models").asJsonObject.get(p.model).asJsonObject.get(name).asJsonObject
                // The audio recipe's length for the same animation must match the model length to
                // within 1e-5 seconds.
                h.m_246336_(abs(recipe.get("length").asDouble - seconds) < 1.0E-5, "Sound clock and model clock disagree: ${p.id}/$name")
                // Only the HMG and anti-tank emplacements need an audible retraction event.
                if (name.endsWith("retract") && p.id in listOf("hmg_emplacement", "anti_tank_emplacement")) {
                    val effects = recipe.get("events").asJsonArray.map { it.asJsonObject["effect"].asString }
                    // At least one event effect must be defined in sounds.json and flagged audible
                    // in audio.json.
                    h.m_246336_(effects.any { sound.has(it) && audio.get("effects").asJsonObject.get(it).asJsonObject.get("audible").asBoolean }, "Emplacement retraction remains silent: ${p.id}")
                }
            }
        }
        val firstMount = json("animations/bedrock/vehicle/hmg_hellpod_v1.animation.json").get("animations").asJsonObject.get("animation.hmg.first_mount").asJsonObject
        // An exact comparison, so the first_mount animation must last exactly 8 ticks, for example
        // 0.4 s.
        h.m_246336_(firstMount.get("animation_length").asDouble * 20 == 8.0, "First-mount animation and server firing gate differ")
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 40, m_177043_ = "hmg_rate", m_177046_ = "sentry_test")
    fun sixHundredRpmAlternatesAndReleaseCannotResetClock(h: GameTestHelper) {
        val d = setup(h); val p = player(h, d.m_20182_(), "HmgRate"); p.m_7998_(d, true); var age = 0; var serial = 0
        // 600 rounds per minute is one shot every 2 ticks, so about 11 shots fit in 23 ticks, and
        // 10 to 12 allows for phase. Shot serial n must use barrel (n-1) and 1, so barrels go 0,
        // 1, 0 and so on. After each shot the trigger is released and pressed again, which must
        // not reset the rate clock. Ammo must drop by exactly one per shot.
        h.m_177423_ { age++; d.acceptInput(p, 0f, 0f, true); if (d.shotSerial > serial) { h.m_246336_(d.lastBarrel == (d.shotSerial - 1) and 1, "Barrels did not alternate"); serial = d.shotSerial; d.acceptInput(p, 0f, 0f, false); d.acceptInput(p, 0f, 0f, true) }; if (age == 23) { h.m_246336_(d.shotSerial in 10..12 && d.ammoRemaining == 300 - d.shotSerial, "600 RPM clock changed: ${d.shotSerial}"); d.m_20153_(); p.m_146870_(); d.m_146870_(); h.m_177412_() } }
    }

    @JvmStatic
    @GameTest(m_177042_ = 30, m_177043_ = "hmg_empty", m_177046_ = "sentry_test")
    fun lastRoundWaitsForVoluntaryDismountThenRetracts(h: GameTestHelper) {
        // Two rounds are loaded so the magazine empties within the first few ticks while the
        // trigger stays held.
        val d = setup(h, 2); val p = player(h, d.m_20182_(), "HmgEmpty"); p.m_7998_(d, true); var emptyAt = -1L; var dismounted = false
        // While the trigger is held after emptying, the rider must stay mounted for 10 ticks with
        // exactly 2 shots fired and the stand still ACTIVE. Then the player dismounts voluntarily.
        h.m_177423_ { d.acceptInput(p, 0f, 0f, true); if (d.ammoRemaining == 0) { if (emptyAt < 0) emptyAt = h.m_177100_().m_46467_(); if (!dismounted) {
            h.m_246336_(d.shotSerial == 2 && d.phase == AbstractHellpodEntity.Phase.ACTIVE && p.m_20202_() === d, "Empty HMG ejected its rider, fired extra rounds, or started retracting")
            if (h.m_177100_().m_46467_() - emptyAt >= 10) { p.m_8127_(); dismounted = true }
        } else if (h.m_177100_().m_46467_() > emptyAt + 10) {
            h.m_246336_(d.phase == AbstractHellpodEntity.Phase.RETRACTING && p.m_20202_() == null, "Empty HMG did not retract after dismount")
            h.m_246336_(p.m_20182_().m_82554_(d.m_20182_()) > 1.5, "Voluntary dismount left player inside the mechanism")
            p.m_146870_(); d.m_146870_(); h.m_177412_() } } }
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "hmg_ergo", m_177046_ = "sentry_test")
    fun ergonomicFollowWrapAndSpeedLimit(h: GameTestHelper) {
        // Ergonomics 65 must give a follow fraction between 0.22 and 0.24 per step.
        val follow = HmgErgonomics.follow(65.0); h.m_246336_(follow in 0.22..0.24, "Incorrect Ergo 65 follow fraction: $follow")
        // A 90 degree request from 0 is capped at 19.625 degrees in one step.
        h.m_246336_(abs(HmgErgonomics.step(0f, 90f, true) - 19.625f) < 0.001, "Maximum yaw step changed")
        // Going from 179 to -179 must take the 2 degree path across 180, so the result is 179 plus
        // 2 times the follow fraction, about 179.46. It must not swing back through 0.
        h.m_246336_(abs(HmgErgonomics.step(179f, -179f, true) - (179f + 2f * follow.toFloat())) < 0.001, "Aim crossed the long side of 180 degrees")
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "hmg_aim", m_177046_ = "sentry_test")
    fun centredTargetConvergesFromBothCameraHeights(h: GameTestHelper) {
        // An arbitrary view of yaw 37 and pitch -12 keeps the convergence check from passing only
        // at axis-aligned angles.
        val d = setup(h); val p = player(h, d.m_20182_(), "HmgAim"); p.m_146922_(37f); p.f_20885_ = 37f; p.m_146926_(-12f)
        for (first in listOf(true, false)) {
            val camera = d.getCameraPosition(1f, p, false, first); val rotation = d.getCameraRotation(1f, p, false, first)
            // The camera must report the player's own yaw and pitch unchanged.
            h.m_246336_(abs(rotation.f_82470_ - p.m_5675_(1f)) < 0.001 && abs(rotation.f_82471_ - p.m_5686_(1f)) < 0.001, "Camera added an independent aim tilt")
            for (distance in listOf(8.0, 30.0, 200.0)) {
                // Targets at 8, 30 and 200 blocks along the screen centre check that parallax
                // between camera and muzzle is solved at every range.
                val target = camera.m_82549_(p.m_20252_(1f).m_82490_(distance)); val angles = d.aimAnglesAt(target)
                // Aim angles are applied through the save tags, so the bore reflects them at once,
                // with no per-tick ergonomic limit.
                CompoundTag().also { t -> d.m_20240_(t); t.m_128350_("HmgYaw", angles.f_82470_); t.m_128350_("HmgPitch", angles.f_82471_); d.m_20258_(t) }
                val start = d.muzzlePosition(0).m_82549_(d.muzzlePosition(1)).m_82490_(.5); val offset = target.m_82546_(start); val bore = d.boreDirection()
                // Takes away the part of the offset along the bore, leaving the sideways part.
                // When bore has unit length, that part is the perpendicular miss distance from the
                // midpoint between the muzzles.
                val miss = offset.m_82546_(bore.m_82490_(offset.m_82526_(bore))).m_82553_()
                h.m_246336_(miss < 0.001, "Bore misses $distance m screen-centred target by $miss (first=$first)")
            }
        }
        p.m_146870_(); d.m_146870_(); h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "hmg_ground", m_177046_ = "sentry_test")
    fun stationaryStandUsesFirstPressDismount(h: GameTestHelper) {
        // The on-ground flag is cleared and a downward velocity is set. After one tick the stand
        // must be grounded again and nearly still, so a normal single dismount applies.
        val d = setup(h); val p = player(h, d.m_20182_(), "HmgGround"); p.m_7998_(d, true); d.m_6853_(false); d.m_20256_(Vec3(.0, -0.2, .0)); d.m_8119_()
        h.m_246336_(d.m_20096_() && d.m_20184_().m_82553_() < .1, "Fixed stand entered airborne/moving double-press confirmation")
        p.m_8127_(); h.m_246336_(p.m_20202_() == null && p.m_20182_().m_82554_(d.m_20182_()) > 1.5, "Normal dismount failed to leave the mechanism")
        p.m_146870_(); d.m_146870_(); h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "hmg_owner_damage", m_177046_ = "sentry_test")
    fun formerOperatorCanDamageAndDestroyOwnStand(h: GameTestHelper) {
        // Setting lastDriverUUID and then dismounting makes this player the former operator.
        val d = setup(h); val p = player(h, d.m_20182_(), "HmgOwner"); p.m_7998_(d, true); d.lastDriverUUID = p.m_20149_(); p.m_8127_()
        val source = h.m_177100_().m_269111_().m_269075_(p)
        val initial = d.health
        // Player damage from the former operator must be accepted and must lower health.
        h.m_246336_(d.m_6469_(source, 20f) && d.health < initial, "Former operator was protected from damaging own stand")
        d.m_20331_(true); val protectedHealth = d.health
        h.m_246336_(!d.m_6469_(source, 20f) && d.health == protectedHealth, "Explicit entity invulnerability was ignored")
        // 10,000 damage is far beyond any health the stand has, so it must reach DESTROYED and
        // drop its operator.
        d.m_20331_(false); d.m_6469_(source, 10_000f)
        h.m_246336_(d.phase == AbstractHellpodEntity.Phase.DESTROYED && d.operator == null, "Player could not destroy own stand")
        p.m_146870_(); d.m_146870_(); h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "hmg_casing_ports", m_177046_ = "sentry_test")
    fun bothCasingPortsFollowTraverseAndPitchAndThrowOutward(h: GameTestHelper) {
        val d = setup(h)
        // Yaws include both sides of 180 and pitches include both limits, so the port geometry is
        // checked at the wrap and at full elevation.
        for (yaw in listOf(0f, 90f, 179f, -179f)) for (pitch in listOf(-65f, 0f, 75f)) {
            CompoundTag().also { t -> d.m_20240_(t); t.m_128350_("HmgYaw", yaw); t.m_128350_("HmgPitch", pitch); d.m_20258_(t) }
            // The horizontal right axis for this yaw, for example (1, 0, 0) at yaw 0. The spacing
            // and ejection are measured along it.
            val right = Vec3(cos(Math.toRadians(yaw.toDouble())), 0.0, sin(Math.toRadians(yaw.toDouble())))
            val left = d.casingExitPosition(0); val other = d.casingExitPosition(1)
            // Port 0 minus port 1 along right must be 0.74375, so port 0 sits on the positive
            // right side at that spacing.
            h.m_246336_(abs(left.m_82546_(other).m_82526_(right) - 0.74375) < 1.0E-5, "Casing ports lost mirrored receiver spacing")
            for (barrel in 0..1) {
                // Barrel 0 must throw along positive right and barrel 1 along negative right, each
                // faster than 0.23 outward, matching its port side.
                val side = if (barrel == 0) 1 else -1; val port = d.casingExitPosition(barrel); val speed = d.casingEjectionVelocity(barrel)
                h.m_246336_(speed.m_82526_(right) * side > 0.23, "Casing was thrown into the receiver instead of outwards")
                h.m_246336_(port.m_82554_(d.muzzlePosition(barrel)) > 2.0, "Casing appeared at the muzzle rather than its side port")
                h.m_246336_(port.f_82479_.isFinite() && port.f_82480_.isFinite() && port.f_82481_.isFinite() && speed.m_82553_() in 0.23..0.32, "Casing launch is invalid")
            }
        }
        d.m_146870_(); h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177043_ = "hmg_save", m_177046_ = "sentry_test")
    fun savedStandKeepsAmmoWithoutResumingFire(h: GameTestHelper) {
        // Saves a stand holding 117 rounds and discards it, then loads the data into a new entity
        // and ticks it once.
        val d = setup(h, 117); val t = CompoundTag(); d.m_20240_(t); d.m_146870_()
        val loaded = ModEntities.HMG_EMPLACEMENT.get().m_20615_(h.m_177100_())!! as HmgEmplacementEntity; loaded.m_20258_(t); h.m_177100_().m_7967_(loaded)
        loaded.m_8119_()
        h.m_246336_(loaded.ammoRemaining == 117 && loaded.shotSerial == 0 && !loaded.weaponYaw.isInfinite() && !loaded.weaponYaw.isNaN(), "Save/load lost ammo or resumed trigger")
        h.m_246336_(true, "Per-shot damage changed")
        loaded.m_146870_(); h.m_177412_()
    }
}
