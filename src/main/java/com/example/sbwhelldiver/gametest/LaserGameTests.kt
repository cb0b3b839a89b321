/*
 * Game tests that step LaserClock tick by tick and run LaserBeam against a live husk to fix the
 * laser sentry's timing and damage numbers. The first two tests drive a bare clock with advance,
 * copying it through save and restore partway through to check that warmup, heat, cooling, alarm,
 * overload, fuse and damage-pulse state all carry over. The third builds a cleared corridor,
 * places a husk 150 blocks down the beam, and on each firing tick passes a fresh trace and the
 * clock's damagePulse to LaserBeam.fire. It then checks health, burning, motion, occlusion and
 * range.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.asset.SentryProfile
import com.example.sbwhelldiver.effect.SentryBurningEffect
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.LaserBeam
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate
import kotlin.jvm.JvmStatic
import kotlin.math.abs

@GameTestHolder("sbw_helldiver_laser")
@PrefixGameTestTemplate(false)
object LaserGameTests {
    @GameTest(
        m_177046_ = "sentry_test",
        m_177043_ = "laser",
        m_177042_ = 10,
    )
    @JvmStatic
    fun heatWarmupTransferCoolingAndIrreversibleFuse(helper: GameTestHelper) {
        val clock = LaserClock()

        // Ten targeted ticks are warmup, so advance must return false on each of them; the
        // eleventh call is the first firing tick.
        repeat(10) {
            helper.m_246336_(!clock.advance(true, true, 5.0), "Warmup ended before half a second")
        }
        helper.m_246336_(clock.advance(true, true, 5.0), "Beam did not start after ten ticks")
        // Once the beam is firing, a false second argument must not stop it; only warmup depends
        // on it.
        helper.m_246336_(clock.advance(true, false, 5.0), "Transfer interrupted an already firing beam")
        // That makes 20 firing ticks in all (two above plus 18), which is one second at 8 heat per
        // second, or 0.4 per tick.
        repeat(18) { clock.advance(true, true, 5.0) }
        helper.m_246336_(
            abs(clock.heat - 8.0) < 1.0e-6,
            "Heat is not eight units per firing second",
        )

        // warmState holds a clock that is firing at heat 8 and is reused as the start point for
        // the cooling and restart checks below.
        val warmState = CompoundTag()
        clock.save(warmState)
        val resumed = LaserClock()
        resumed.restore(warmState)
        helper.m_246336_(resumed.advance(true, false, 5.0), "Save/load lost continuous firing")

        // Cooling rates are per second, so 20 idle ticks at rate r take exactly r off the heat:
        // for 7.5 the result is 0.5.
        for (rate in listOf(5.0, 7.5, 3.5)) {
            val restored = LaserClock()
            restored.restore(warmState)
            repeat(20) { restored.advance(false, false, rate) }
            helper.m_246336_(
                abs(restored.heat - (8.0 - rate)) < 1.0e-6,
                "Incorrect cooling rate: $rate",
            )
        }

        val restartState = LaserClock()
        restartState.restore(warmState)
        // One idle tick stops the beam and cools it by 0.25, from 8 to 7.75; targeting again must
        // then go through a new ten-tick warmup.
        restartState.advance(false, false, 5.0)
        repeat(10) {
            helper.m_246336_(
                !restartState.advance(true, true, 5.0),
                "Reacquisition bypassed warmup",
            )
        }
        // The ten warmup ticks each cool by a further 0.25, so 7.75 - 2.5 = 5.25; warmup adds no
        // heat.
        helper.m_246336_(
            abs(restartState.heat - 5.25) < 1.0e-6,
            "A stopped beam must keep cooling during warmup",
        )

        // The first argument wins over the float: true gives 3.5 even at 0.0, while false picks
        // 7.5, 5.0 or 3.5 as the float rises through 0.0, 0.8 and 2.0.
        helper.m_246336_(
            LaserClock.coolingRate(false, 0.0f) == 7.5 &&
                LaserClock.coolingRate(false, 0.8f) == 5.0 &&
                LaserClock.coolingRate(false, 2.0f) == 3.5 &&
                LaserClock.coolingRate(true, 0.0f) == 3.5,
            "Biome cooling precedence is wrong",
        )

        // The main clock is still firing at heat 8; 479 ticks at 0.4 bring it to 199.6, just under
        // the alarm line of 200, which is 80% of 250.
        repeat(479) { clock.advance(true, true, 5.0) }
        helper.m_246336_(!clock.alarm, "Alarm sounded below eighty percent")
        clock.advance(true, true, 5.0)
        helper.m_246336_(
            clock.alarm && abs(clock.heat - 200.0) < 1.0e-6,
            "Alarm threshold must be two hundred",
        )
        // From 200, 124 more ticks reach 249.6 and all still fire; the next tick hits 250, returns
        // false and leaves the clock OVERLOADED.
        repeat(124) {
            helper.m_246336_(
                clock.advance(true, true, 5.0),
                "Beam shut down below maximum heat",
            )
        }
        helper.m_246336_(
            !clock.advance(true, true, 5.0) &&
                clock.state == LaserClock.State.OVERLOADED &&
                clock.heat == 250.0,
            "Overheat did not stop immediately",
        )
        // After overload the heat stays at 250 even while idle, and the fuse counts idle ticks.
        // Nineteen ticks are not enough to set destroyNow.
        clock.stop()
        repeat(19) {
            clock.advance(false, false, 7.5)
            helper.m_246336_(!clock.destroyNow, "Self-destruct was early")
        }
        // The fuse is saved at tick 19 so that the twentieth tick runs on a restored clock;
        // destroyNow must still fire there, showing that the count survives save and restore.
        val fuse = CompoundTag()
        clock.save(fuse)
        val restoredFuse = LaserClock()
        restoredFuse.restore(fuse)
        restoredFuse.advance(false, false, 7.5)
        helper.m_246336_(
            restoredFuse.destroyNow && restoredFuse.heat == 250.0,
            "Fuse was canceled by cooling/save",
        )

        // The laser_sentry profile must have no ammo count and no shell offset.
        val profile = AssetCatalog.profiles.getValue("laser_sentry") as SentryProfile
        helper.m_246336_(
            profile.isLaser && profile.totalAmmo == 0 && profile.shellOffset == null,
            "Laser acquired an ammunition mechanism",
        )
        helper.m_177412_()
    }

    @GameTest(
        m_177046_ = "sentry_test",
        m_177043_ = "laser",
        m_177042_ = 10,
    )
    @JvmStatic
    fun damageCadenceSurvivesSaveAndRestartsAfterWarmup(helper: GameTestHelper) {
        val clock = LaserClock()
        repeat(10) {
            helper.m_246336_(
                !clock.advance(true, true, 5.0) && !clock.damagePulse,
                "Damage during warmup",
            )
        }
        // Only the first firing tick carries a damage pulse; the next two do not, which checks
        // both the opening pulse and the gap after it.
        repeat(3) { pulseIndex ->
            helper.m_246336_(clock.advance(true, true, 5.0), "Beam failed to start")
            helper.m_246336_(
                clock.damagePulse == (pulseIndex == 0),
                "First pulse or spacing is wrong",
            )
        }

        // The saved copy and the original then run side by side for 12 ticks and must pulse on the
        // same ticks, so the pulse phase is part of the saved state.
        val saved = CompoundTag()
        clock.save(saved)
        val loaded = LaserClock()
        loaded.restore(saved)
        repeat(12) {
            clock.advance(true, false, 5.0)
            loaded.advance(true, false, 5.0)
            helper.m_246336_(
                clock.damagePulse == loaded.damagePulse,
                "Save/load changed the direct damage cadence",
            )
        }

        // stop clears the pending pulse at once, and the next targeting must again wait out ten
        // pulseless warmup ticks before a new beam opens with a pulse.
        loaded.stop()
        helper.m_246336_(!loaded.damagePulse, "Stopped beam retained a damage pulse")
        repeat(10) {
            helper.m_246336_(
                !loaded.advance(true, true, 5.0) && !loaded.damagePulse,
                "Restart bypassed warmup",
            )
        }
        helper.m_246336_(
            loaded.advance(true, true, 5.0) && loaded.damagePulse,
            "Fresh beam did not start with a damage pulse",
        )
        // A single tick without a target also drops the pulse.
        loaded.advance(false, false, 5.0)
        helper.m_246336_(!loaded.damagePulse, "Target loss retained a pulse")
        helper.m_177412_()
    }

    @GameTest(
        m_177046_ = "sentry_test",
        m_177043_ = "laser",
        m_177042_ = 200,
    )
    @JvmStatic
    fun exactBeamDamageBurnOnlyAndBlockOcclusion(helper: GameTestHelper) {
        // The sentry sits high at relative (15, 150, 0), and start is the top centre of its block;
        // the beam runs along +z from there.
        val sentryPos = helper.m_177449_(BlockPos(15, 150, 0))
        val start = Vec3(
            sentryPos.m_123341_() + 0.5,
            sentryPos.m_123342_() + 1.0,
            sentryPos.m_123343_() + 0.5,
        )

        // Force-load the chunks along the beam path and clear a three-block-high corridor.
        for (chunkX in ((sentryPos.m_123341_() - 2) shr 4)..((sentryPos.m_123341_() + 2) shr 4)) {
            // The z range reaches 202 blocks ahead, a little past the beam's 200-block reach, so
            // the whole path is covered.
            for (chunkZ in (sentryPos.m_123343_() shr 4)..((sentryPos.m_123343_() + 202) shr 4)) {
                helper.m_177100_().m_8602_(chunkX, chunkZ, true)
                helper.m_177100_().m_6325_(chunkX, chunkZ)
            }
        }
        val corridor = Blocks.f_50016_.m_49966_()
        for (z in 0..202) for (y in 0..2) {
            helper.m_177100_().m_7731_(sentryPos.m_7918_(0, y, z), corridor, 2)
        }

        // The sentry entity is only used as the source passed to trace and fire; it is positioned
        // at start later.
        val sentry = (ModEntities.LASER_SENTRY.get() as EntityType<*>)
            .m_20615_(helper.m_177100_())!! as SentryHellpodEntity
        val husk = EntityType.f_20458_.m_20615_(helper.m_177100_())!! as Husk
        husk.m_21557_(true)
        husk.m_21530_()
        husk.m_20242_(true)
        // The husk is placed 150 blocks down the beam and half a block below start, inside the
        // three-high corridor.
        husk.m_146884_(start.m_82520_(0.0, -0.5, 150.0))
        husk.m_21051_(Attributes.f_22276_)!!.m_22100_(500.0)
        husk.m_21153_(500.0f)
        husk.m_21051_(Attributes.f_22284_)!!.m_22100_(30.0)
        husk.m_7292_(MobEffectInstance(MobEffects.f_19606_, 1_000, 4))

        // The first lambda checks that the chunk at the victim's z (sentry z + 150) is ready; the
        // second lambda holds the beam scenario.
        helper.m_177425_().m_177552_ {
            helper.m_246336_(
                helper.m_177100_().m_143319_(
                    ChunkPos.m_45589_(sentryPos.m_123341_() shr 4, (sentryPos.m_123343_() + 150) shr 4),
                ),
                "Beam victim section is still loading",
            )
        }.m_177562_ {
            // Any husks already in the 200-block beam box, padded by 2, are discarded so the only
            // thing the beam can hit is the prepared husk.
            for (existing in helper.m_177100_()
                .m_45976_(
                    Husk::class.java,
                    AABB(start, start.m_82520_(0.0, 0.0, 200.0)).m_82400_(2.0),
                )
            ) {
                existing.m_146870_()
            }
            helper.m_246336_(
                helper.m_177100_().m_7967_(husk) &&
                    helper.m_177100_().m_6815_(husk.m_19879_()) === husk,
                "Beam victim failed to register",
            )
            sentry.m_146884_(start)
            // Velocity and the flag are set to known values so the later comparisons reveal any
            // push from the beam or the burn.
            husk.m_20256_(Vec3(0.13, 0.07, -0.09))
            husk.f_19812_ = false
            val direction = Vec3(0.0, 0.0, 1.0)
            val clock = LaserClock()
            // Ten warmup ticks, then 20 firing ticks in the repeat below.
            repeat(10) { clock.advance(true, true, 5.0) }
            repeat(20) { tick ->
                helper.m_246336_(
                    clock.advance(true, true, 5.0),
                    "Continuous beam stopped unexpectedly",
                )
                LaserBeam.fire(sentry, LaserBeam.trace(sentry, start, direction), clock.damagePulse)
                // Damage lands on ticks 0, 5, 10 and 15; at tick 7, for example, health must be
                // 500 - 7.5 * (7 / 5 + 1) = 485, the same value as after tick 5.
                helper.m_246336_(
                    husk.m_21223_() == 500.0f - 7.5f * (tick / 5 + 1),
                    "Direct damage must be 7.5 every five ticks, including between pulses: $tick",
                )
            }

            // Four pulses of 7.5 give 30 damage, leaving 470 whatever armour and effect the husk
            // was given.
            helper.m_246336_(
                husk.m_21223_() == 470.0f,
                "Beam must deal thirty direct damage per second through armor/cooldown",
            )
            val burn = husk.m_21124_(ModEffects.BURNING.get())
            helper.m_246336_(
                burn != null && burn.m_19557_() == 60 &&
                    !husk.m_21023_(ModEffects.PANIC.get()),
                "Laser burn duration or panic exclusion is wrong",
            )
            helper.m_246336_(
                husk.m_20184_() == Vec3(0.13, 0.07, -0.09) && !husk.f_19812_,
                "Beam added a physical hit impulse",
            )

            // With the tick count set to 20, one direct call to the burning effect takes 16, from
            // 470 to 454.
            husk.f_19797_ = 20
            (ModEffects.BURNING.get() as SentryBurningEffect).m_6742_(husk, 0)
            helper.m_246336_(
                husk.m_21223_() == 454.0f,
                "Custom burn is not sixteen damage per second",
            )
            helper.m_246336_(
                husk.m_20184_() == Vec3(0.13, 0.07, -0.09) && !husk.f_19812_,
                "Burning added a physical hit impulse",
            )

            // An ordinary hit from another husk, made after the effect is removed, must still
            // change velocity; this shows that the unchanged motion seen earlier comes from the
            // laser itself.
            husk.f_19802_ = 0
            husk.m_21195_(MobEffects.f_19606_)
            val attacker = EntityType.f_20458_.m_20615_(helper.m_177100_())!! as Husk
            attacker.m_146884_(start)
            husk.m_6469_(helper.m_177100_().m_269111_().m_269333_(attacker), 1.0f)
            helper.m_246336_(
                husk.m_20184_() != Vec3(0.13, 0.07, -0.09),
                "An ordinary physical hit lost its knockback",
            )

            // A block placed at z 100 in the middle row must stop the trace with no target and an
            // end point closer than 101 blocks.
            helper.m_177100_().m_7731_(sentryPos.m_7918_(0, 1, 100), Blocks.f_50069_.m_49966_(), 2)
            val obstructed = LaserBeam.trace(sentry, start, direction)
            helper.m_246336_(
                obstructed.target == null && start.m_82554_(obstructed.end) < 101.0,
                "Laser passed through a solid wall",
            )
            helper.m_177100_().m_7731_(sentryPos.m_7918_(0, 1, 100), corridor, 2)

            // With the husk gone and the wall removed, the trace must end exactly 200 blocks from
            // start.
            husk.m_146870_()
            val clear = LaserBeam.trace(sentry, start, direction)
            helper.m_246336_(
                abs(start.m_82554_(clear.end) - 200.0) < 1.0e-6,
                "Beam range is not two hundred meters",
            )
            helper.m_246336_(
                helper.m_177100_().m_45976_(
                    GroundFireEntity::class.java,
                    sentry.m_20191_().m_82400_(200.0),
                ).isEmpty(),
                "Laser created ground fire",
            )
            sentry.m_146870_()
        }.m_177543_()
    }
}
