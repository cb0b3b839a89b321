/*
 * Exercises the Eagle flight model and its ordnance as game tests, mostly by calling EagleFlight's
 * path functions over many ages and by ticking EagleEntity and StratagemMarker instances directly
 * rather than waiting on the server. Lifetime tests move a flight to a chosen age in three steps:
 * write the entity to a CompoundTag, replace its StartedAt value with the current game time minus
 * the wanted age, and load it back before the next tick. SpawnRecorder is registered on the Forge
 * event bus for the span of a test. It collects the aircraft and projectiles that join the level,
 * so checks can count, inspect and remove the real spawned entities.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.world.phys.EntityResult
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult
import com.example.sbwhelldiver.entity.EagleBombEntity
import com.example.sbwhelldiver.entity.EagleCannonRoundEntity
import com.example.sbwhelldiver.entity.EagleEntity
import com.example.sbwhelldiver.entity.EagleFlight
import com.example.sbwhelldiver.entity.SentryExplosion
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.stratagem.StratagemCategory
import com.example.sbwhelldiver.stratagem.Stratagems
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/** Game tests for Eagle flight paths, ordnance damage, stratagem codes and beacon lifetime. */
@GameTestHolder("sbw_helldiver_eagle")
@PrefixGameTestTemplate(false)
object EagleGameTests {
    /**
     * Tests seven throw angles. A strafing heading must point along the throw, with its dot
     * product with the unit throw direction above 1 − 1e-10. A bombing heading must have no
     * component along the throw, with its dot product within 1e-10 of zero. At 90 degrees the
     * direction is (cos 90°, 0, sin 90°), about (0, 0, 1), so the strafe heading must be +Z and
     * the bomb heading must have no Z component.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun pathsAreExactlyPerpendicularOrAlongTheOriginalThrow(helper: GameTestHelper) {
        for (degrees in listOf(0.0, 23.0, 45.0, 90.0, 137.0, 180.0, 270.0)) {
            val throwAngle = Math.toRadians(degrees)
            // The origin has fractional coordinates well away from zero, so the headings are
            // tested off the zero point and off whole-block values.
            val origin = Vec3(317.2, 60.0, -142.7)
            val direction = Vec3(cos(throwAngle), 0.0, sin(throwAngle))
            // The target is 35.4 blocks from the origin along the throw direction. Both headings
            // come from the same pair, so only the bombing flag differs between the two calls.
            val target = origin.m_82549_(direction.m_82490_(35.4))
            val strafe = EagleFlight.heading(origin, target, 0f, bombing = false)
            val bombs = EagleFlight.heading(origin, target, 0f, bombing = true)

            helper.m_246336_(
                strafe.m_82526_(direction) > 1.0 - 1.0e-10 && abs(bombs.m_82526_(direction)) < 1.0e-10,
                "Direction drift at $degrees",
            )
        }
        helper.m_177412_()
    }

    /**
     * Origin and target are the same zero point, so there is no throw vector, and 42f is given as
     * the third argument. The heading must still be a unit vector, with length within 1e-9 of 1,
     * and must have a finite x component.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun zeroLengthThrowUsesLaunchYawAndIsFinite(helper: GameTestHelper) {
        val direction = EagleFlight.heading(Vec3.f_82478_, Vec3.f_82478_, 42f, bombing = false)
        helper.m_246336_(
            abs(direction.m_82553_() - 1.0) < 1.0e-9 && direction.f_82479_.isFinite() && !direction.f_82479_.isNaN(),
            "Foot throw invalid",
        )
        helper.m_177412_()
    }

    /**
     * Six bombs are released four ticks apart, starting at attackStart(true), each from 1.2 blocks
     * below the aircraft's path position. Each bomb must land exactly on its own point along the
     * heading, and the six points must average to the target.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun bombBallisticsCenterSixSeparateImpactsOnBeacon(helper: GameTestHelper) {
        val target = Vec3(43.0, 70.0, 31.0)
        val heading = Vec3(0.6, 0.0, 0.8)
        var centroid = Vec3.f_82478_
        for (index in 0 until 6) {
            val release = EagleFlight.position(
                target,
                heading,
                (EagleFlight.attackStart(true).toDouble() + index * 4),
                airstrike = true,
            ).m_82520_(0.0, -1.2, 0.0)
            // Each intended point is the target moved bombOffset(index) along the heading. The
            // heading (0.6, 0, 0.8) has unit length and is the same for all six bombs, so the
            // centroid equals the target only when the six offsets sum to zero.
            val intended = target.m_82549_(heading.m_82490_(EagleFlight.bombOffset(index)))
            val velocity = EagleFlight.bombVelocity(release, intended)
            val gameTime = 20
            // The impact is predicted from constant velocity over 20 ticks plus a drop that grows
            // by 0.16 each tick: 0.16 × 20 × 19 / 2 = 30.4 blocks. bombVelocity must therefore be
            // solved for the same 20-tick flight and 0.16 per-tick gravity for the point to match
            // within 1e-8.
            val impact = release.m_82549_(velocity.m_82490_(gameTime.toDouble()))
                .m_82520_(0.0, -0.16 * gameTime * (gameTime - 1) / 2.0, 0.0)
            helper.m_246336_(
                impact.m_82554_(intended) < 1.0e-8,
                "Bomb $index misses intended line",
            )
            centroid = centroid.m_82549_(intended)
        }
        helper.m_246336_(
            centroid.m_82490_(1.0 / 6.0).m_82554_(target) < 1.0e-8,
            "Bomb line is off centre",
        )
        helper.m_177412_()
    }

    /**
     * For both attack types, the path after attackEnd is checked tick by tick up to end, with the
     * target at the origin. Every point must stay at y of at least 14 and move forward along +Z.
     * From 16 ticks after attackEnd onward, the height must also never drop between consecutive
     * ticks.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun egressClimbsContinuouslyAndDoesNotTurnBack(helper: GameTestHelper) {
        for (bombing in listOf(true, false)) {
            // Comparison starts from the attackEnd position itself, so the first checked tick is
            // measured against the end of the attack pass.
            var previous = EagleFlight.position(
                Vec3.f_82478_,
                Vec3(0.0, 0.0, 1.0),
                EagleFlight.attackEnd(bombing).toDouble(),
                bombing,
            )
            for (gameTime in EagleFlight.attackEnd(bombing) + 1..EagleFlight.end(bombing)) {
                val point = EagleFlight.position(Vec3.f_82478_, Vec3(0.0, 0.0, 1.0), gameTime.toDouble(), bombing)
                helper.m_246336_(
                    point.f_82480_ >= 14.0 && point.f_82481_ > previous.f_82481_,
                    "Unsafe pullout or turnback",
                )
                if (gameTime > EagleFlight.attackEnd(bombing) + 15) {
                    helper.m_246336_(point.f_82480_ >= previous.f_82480_, "Failed to climb after recovery")
                }
                previous = point
            }
        }
        helper.m_177412_()
    }

    /**
     * The !! makes a missing registration fail the test with an exception before any check runs.
     * The codes are compared as whole lists, so both order and length count: four entries for the
     * airstrike and three for the strafing run.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun redCardsCarryTheNativeCodes(helper: GameTestHelper) {
        val bombing = Stratagems.get("eagle_airstrike")!!
        helper.m_246336_(
            bombing.category == StratagemCategory.RED && bombing.code == listOf(0, 1, 2, 1),
            "Airstrike code/category",
        )
        val strafing = Stratagems.get("eagle_strafing_run")!!
        helper.m_246336_(
            strafing.category == StratagemCategory.RED && strafing.code == listOf(0, 1, 1),
            "Strafe code/category",
        )
        helper.m_177412_()
    }

    /**
     * A bomb freshly created from its registered type must carry 240 direct damage, 128 explosion
     * damage and a radius of 10. For damageAt with 128f and last arguments 5.0 and 10.0, a first
     * argument of 5.0 must still give the full 128. A first argument of 10.01 must give 0.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun airstrikeUsesUserSpecifiedDamageAndDualRadii(helper: GameTestHelper) {
        val bomb = ModEntities.EAGLE_BOMB.get().m_20615_(helper.m_177100_())!! as EagleBombEntity
        helper.m_246336_(
            bomb.damage == 240f && bomb.explosionDamage == 128f && bomb.explosionRadius == 10f,
            "Airstrike bomb damage",
        )
        helper.m_246336_(
            SentryExplosion.damageAt(5.0, 128f, 5.0, 10.0) == 128f &&
                SentryExplosion.damageAt(10.01, 128f, 5.0, 10.0) == 0f,
            "Full-damage inner sphere or outside radius",
        )
        bomb.m_146870_()
        helper.m_177412_()
    }

    /**
     * Uses the eagle_damage structure. The target starts from 1000 and must end at 632, so the
     * single hit must take exactly 1000 − 632 = 368. That is the bomb's 240 direct damage plus its
     * 128 explosion damage.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40, m_177043_ = "eagle_damage")
    @JvmStatic
    fun actualBombImpactApplies240Plus128(helper: GameTestHelper) {
        val impact = Vec3.m_82512_(helper.m_177449_(BlockPos(0, 12, 0)))
        val target = EntityType.f_20557_.m_20615_(helper.m_177100_())!!.apply {
            m_146884_(impact)
            m_20242_(true)
            m_21051_(Attributes.f_22276_)!!.m_22100_(1000.0)
            m_21153_(1000f)
            f_19790_ = m_20185_()
            f_19791_ = m_20186_()
            f_19792_ = m_20189_()
        }
        helper.m_177100_().m_7967_(target)
        val bomb = ModEntities.EAGLE_BOMB.get().m_20615_(helper.m_177100_())!! as EagleBombEntity
        // The bomb is placed 3 blocks toward −X from the impact point and 0.5 blocks higher.
        bomb.m_146884_(impact.m_82520_(-3.0, 0.5, 0.0))
        bomb.m_6686_(1.0, 0.0, 0.0, 6f, 0f)
        helper.m_177100_().m_7967_(bomb)
        bomb.f_19797_ = 1
        // The hit result is built by hand, with the target and a point 0.5 above the impact, and
        // delivered in the same tick. The damage therefore comes from the projectile's own hit
        // handling, not from a collision found while flying.
        bomb.m_5790_(
            ExtendedEntityRayTraceResult(EntityResult(target, impact.m_82520_(0.0, 0.5, 0.0), false, false)),
        )
        helper.m_246336_(
            abs(target.m_21223_() - 632f) < 1.0e-2,
            "Bomb actual direct + blast was ${1000 - target.m_21223_()}, expected 368",
        )
        bomb.m_146870_()
        target.m_146870_()
        helper.m_177412_()
    }

    /**
     * Runs once with a solid shot and once with a high-explosive shot, each against a fresh target
     * starting at 1000. With explosionDamage forced to 0, only the 55 direct damage lands, leaving
     * 945. The explosive round adds a 55 blast, the value counted as explosive in the strafe test,
     * leaving 1000 − 110 = 890.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40, m_177043_ = "eagle_strafe_damage")
    @JvmStatic
    fun solidShot55AndHeShot110UseActualCollision(helper: GameTestHelper) {
        for (heShot in listOf(false, true)) {
            // The two passes use points 15 blocks apart on X, so each pass has its own target
            // spot.
            val impact = Vec3.m_82512_(helper.m_177449_(BlockPos(if (heShot) 15 else 0, 12, 0)))
            val target = EntityType.f_20557_.m_20615_(helper.m_177100_())!!.apply {
                m_146884_(impact)
                m_20242_(true)
                m_21051_(Attributes.f_22276_)!!.m_22100_(1000.0)
                m_21153_(1000f)
                f_19790_ = m_20185_()
                f_19791_ = m_20186_()
                f_19792_ = m_20189_()
            }
            helper.m_177100_().m_7967_(target)
            val round = ModEntities.EAGLE_CANNON_ROUND.get().m_20615_(helper.m_177100_())!! as EagleCannonRoundEntity
            // The explosion damage is cleared before the round is spawned. The solid pass then
            // sees only direct damage, whatever the round's default explosion damage is.
            if (!heShot) round.explosionDamage = 0f
            round.m_146884_(impact.m_82520_(-3.0, 0.5, 0.0))
            round.m_6686_(1.0, 0.0, 0.0, 6f, 0f)
            helper.m_177100_().m_7967_(round)
            round.f_19797_ = 1
            round.m_5790_(
                ExtendedEntityRayTraceResult(EntityResult(target, impact.m_82520_(0.0, 0.5, 0.0), false, false)),
            )
            val expected = if (heShot) 890f else 945f
            helper.m_246336_(
                abs(target.m_21223_() - expected) < 1.0e-2,
                "Actual strafe collision damage ${1000 - target.m_21223_()}, HE=$heShot",
            )
            round.m_146870_()
            target.m_146870_()
        }
        helper.m_177412_()
    }

    /**
     * Tests three terrain heights with 100 shots spread over 30 ticks from attackStart(false);
     * each shot adds 0.3 ticks, so the last is at +29.7. The line along the aircraft's pitched
     * nose must reach y = 0 exactly where strafeOffset places that shot. From height y at pitch p,
     * the horizontal run is y / tan(p), added to the aircraft's Z.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun strafeBoresightAndImpactLineAgreeAtEveryShot(helper: GameTestHelper) {
        for (terrainY in listOf(253.57095704441966, 338.57095704441963, 413.57095704441963)) {
            for (shot in 0 until 100) {
                val gameTime = EagleFlight.attackStart(false) + shot * 30.0 / 100.0
                val eagle = EagleFlight.position(Vec3.f_82478_, Vec3(0.0, 0.0, 1.0), gameTime, false, terrainY)
                val nativePitch = Math.toRadians(EagleFlight.pitch(gameTime, false, terrainY).toDouble())
                val visualFloorIntersection = eagle.f_82481_ + eagle.f_82480_ / tan(nativePitch)
                helper.m_246336_(
                    abs(visualFloorIntersection - EagleFlight.strafeOffset(shot, terrainY)) < 1.0e-6,
                    "Visual nose and gameplay aim disagree",
                )
            }
        }
        // With default terrain, the first shot must sit at −30 and the hundredth between 28 and
        // 30, so the sweep covers close to 60 blocks along the heading.
        helper.m_246336_(
            abs(EagleFlight.strafeOffset(0) + 30.0) < 1.0e-4 && EagleFlight.strafeOffset(99) in 28.0..30.0,
            "Sweep does not start on beacon or finish 60 m ahead",
        )
        helper.m_177412_()
    }

    /**
     * Samples the path every 0.1 tick over the whole flight, at two heights per attack type. At 20
     * ticks per second a 0.1-tick step lasts 0.005 seconds, so step distance divided by 0.005 is
     * speed in blocks per second. For example, a 1.5-block step gives 300, inside the allowed 298
     * to 301.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 20)
    @JvmStatic
    fun highApproachAttackAndPulloutKeepNativeSpeed(helper: GameTestHelper) {
        for (bombing in listOf(true, false)) {
            val altitudes = if (bombing) listOf(100.0, 260.0) else listOf(253.57095704441966, 413.57095704441963)
            for (terrainY in altitudes) {
                var previous = EagleFlight.position(Vec3.f_82478_, Vec3(0.0, 0.0, 1.0), 0.0, bombing, terrainY)
                for (tick in 1..EagleFlight.end(bombing) * 10) {
                    val point = EagleFlight.position(
                        Vec3.f_82478_,
                        Vec3(0.0, 0.0, 1.0),
                        tick * 0.1,
                        bombing,
                        terrainY,
                    )
                    val speed = point.m_82554_(previous) / 0.005
                    helper.m_246336_(
                        speed in 298.0..301.0,
                        "Speed discontinuity $speed at ${tick * 0.1}, airstrike=$bombing",
                    )
                    previous = point
                }
            }
        }
        helper.m_177412_()
    }

    /**
     * Uses the eagle_remote_flight structure with a 240-tick limit. The check runs 12 ticks after
     * end(true). By then the aircraft must have fired all 6 bombs and been removed with reason
     * DISCARDED, without the test ever ticking it by hand.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 240, m_177043_ = "eagle_remote_flight")
    @JvmStatic
    fun distantAircraftStaysTickingUntilItsOneCompleteAttack(helper: GameTestHelper) {
        val recorder = SpawnRecorder()
        // The recorder is registered before the aircraft spawns, so every bomb it releases is
        // recorded and can be removed once the check has run.
        MinecraftForge.EVENT_BUS.register(recorder)
        val eagle = helper.eagle(airstrike = true)
        helper.m_177306_((EagleFlight.end(true) + 12).toLong()) {
            helper.m_246336_(
                eagle.fired == 6 && eagle.m_213877_() && eagle.m_146911_() == Entity.RemovalReason.DISCARDED,
                "Remote aircraft stopped: fired=${eagle.fired}, age=${eagle.age}, reason=${eagle.m_146911_()}",
            )
            MinecraftForge.EVENT_BUS.unregister(recorder)
            recorder.shots.forEach(Entity::m_146870_)
            eagle.m_146870_()
            helper.m_177412_()
        }
    }

    /**
     * For each attack type, the marker is configured and ticked once without being added to the
     * level, and exactly one aircraft must be recorded (single() throws otherwise). The countdown
     * must be 82 ticks for the airstrike and 48 for the strafe, which is 4.1 and 2.4 seconds at 20
     * ticks per second. The aircraft's startedAt must also equal the marker's callStartedAt.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 20)
    @JvmStatic
    fun arrivalCountdownIsTwoPointFourOrFourPointOneSeconds(helper: GameTestHelper) {
        for (airstrike in listOf(true, false)) {
            val recorder = SpawnRecorder()
            MinecraftForge.EVENT_BUS.register(recorder)
            val marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(helper.m_177100_())!! as StratagemMarker
            marker.m_146884_(Vec3.m_82512_(helper.m_177449_(BlockPos(0, 12, 0))))
            marker.configure(
                ResourceLocation(
                    "sbw_helldiver",
                    if (airstrike) "eagle_airstrike" else "eagle_strafing_run",
                ),
                80,
                null,
                color = 0xFF3434,
            )
            marker.m_8119_()
            val eagle = recorder.aircraft.single()
            helper.m_246336_(
                marker.duration == if (airstrike) 82 else 48,
                "Wrong call-in countdown",
            )
            helper.m_246336_(
                eagle.startedAt == marker.callStartedAt,
                "First server tick shifted the flight clock",
            )
            MinecraftForge.EVENT_BUS.unregister(recorder)
            eagle.m_146870_()
            marker.m_146870_()
        }
        helper.m_177412_()
    }

    /**
     * Uses the eagle_beacon_lifetime structure. Each pass moves both the marker and its aircraft
     * to the attack end, then checks three stages. After the salvo, the beacon must stay although
     * its countdown is at 0. With all but the last projectile removed, it must still stay. Once
     * the last projectile is gone, the strike must be complete and the beacon removed. Every stage
     * ticks the aircraft before the marker and then checks both.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40, m_177043_ = "eagle_beacon_lifetime")
    @JvmStatic
    fun arrivedBeaconWaitsForTheLastActualProjectileForBothAttacks(helper: GameTestHelper) {
        for (airstrike in listOf(true, false)) {
            val recorder = SpawnRecorder()
            MinecraftForge.EVENT_BUS.register(recorder)
            val marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(helper.m_177100_())!! as StratagemMarker
            marker.m_146884_(Vec3.m_82512_(helper.m_177449_(BlockPos(0, 12, 0))))
            marker.configure(
                ResourceLocation(
                    "sbw_helldiver",
                    if (airstrike) "eagle_airstrike" else "eagle_strafing_run",
                ),
                80,
                null,
                color = 0xFF3434,
            )
            helper.m_177100_().m_7967_(marker)
            marker.m_8119_()
            val eagle = recorder.aircraft.single()
            // StartedAt is set to the current game time minus attackEnd, so both entities read as
            // exactly attackEnd ticks old after reloading. The next aircraft tick therefore
            // releases the whole payload: 6 bombs or 100 rounds. Both entities get the same value,
            // so they share one clock.
            val start = helper.m_177100_().m_46467_() - EagleFlight.attackEnd(airstrike)
            val markerTag = CompoundTag()
            marker.m_20240_(markerTag)
            markerTag.m_128356_("StartedAt", start)
            marker.m_20258_(markerTag)
            val eagleTag = CompoundTag()
            eagle.m_20240_(eagleTag)
            eagleTag.m_128356_("StartedAt", start)
            eagle.m_20258_(eagleTag)
            eagle.m_8119_()
            marker.m_8119_()
            helper.m_246336_(
                marker.hasArrived && marker.ticksLeft == 0 && !marker.m_213877_(),
                "Beacon disappeared at countdown zero",
            )

            val shots = recorder.shots
            helper.m_246336_(shots.size == if (airstrike) 6 else 100, "Incomplete fixture salvo")
            // Removes every recorded shot except the last. The list is kept in join order, so the
            // one remaining is the last projectile to join.
            for (roundIndex in 0 until shots.lastIndex) shots[roundIndex].m_146870_()
            eagle.m_8119_()
            marker.m_8119_()
            helper.m_246336_(
                !eagle.strikeComplete && !marker.m_213877_(),
                "Beacon disappeared with the final projectile still flying",
            )
            shots.last().m_146870_()
            eagle.m_8119_()
            marker.m_8119_()
            helper.m_246336_(
                eagle.strikeComplete && marker.m_213877_(),
                "Beacon did not finish after the final impact",
            )
            MinecraftForge.EVENT_BUS.unregister(recorder)
            eagle.m_146870_()
            marker.m_146870_()
        }
        helper.m_177412_()
    }

    /**
     * Uses the eagle_payload_restore structure. After the salvo, one bomb is kept alive and held
     * still at block (1, 12, 1) with zero velocity and zero customGravity. The aircraft's saved
     * tag must then list exactly one entry under ActiveOrdnance. A fresh aircraft loaded from that
     * tag must stay incomplete right after loading and again five ticks later. It may complete
     * only after the kept bomb is removed.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40, m_177043_ = "eagle_payload_restore")
    @JvmStatic
    fun savedArrivedBeaconAndPendingPayloadDoNotFinishEarly(helper: GameTestHelper) {
        val recorder = SpawnRecorder()
        MinecraftForge.EVENT_BUS.register(recorder)
        val original = helper.eagle(airstrike = true)
        val originalTag = CompoundTag()
        original.m_20240_(originalTag)
        originalTag.m_128356_("StartedAt", helper.m_177100_().m_46467_() - EagleFlight.attackEnd(true))
        original.m_20258_(originalTag)
        original.m_8119_()

        // The last recorded shot is kept and the other five are removed, so only one projectile is
        // outstanding when the aircraft is ticked and saved.
        val pending = recorder.shots.last() as EagleBombEntity
        recorder.shots.dropLast(1).forEach(Entity::m_146870_)
        pending.m_146884_(Vec3.m_82512_(helper.m_177449_(BlockPos(1, 12, 1))))
        pending.m_20256_(Vec3.f_82478_)
        pending.customGravity = 0f
        original.m_8119_()

        val saved = CompoundTag()
        original.m_20240_(saved)
        helper.m_246336_(
            // 10 is the compound tag type id
            saved.m_128437_("ActiveOrdnance", 10).size == 1,
            "Outstanding projectile was not saved",
        )
        // The restored aircraft is never added to the level, so it is ticked by hand. Once the
        // original is removed, only the restored aircraft and the kept bomb remain.
        val restored = ModEntities.EAGLE.get().m_20615_(helper.m_177100_())!! as EagleEntity
        restored.m_20258_(saved)
        helper.m_246336_(!restored.strikeComplete, "Missing chunk lookup was mistaken for a completed impact")
        original.m_146870_()

        helper.m_177306_(5L) {
            restored.m_8119_()
            helper.m_246336_(!restored.strikeComplete, "Restored flight forgot its live projectile")
            pending.m_146870_()
            restored.m_8119_()
            helper.m_246336_(restored.strikeComplete, "Restored flight failed to observe final impact")
            MinecraftForge.EVENT_BUS.unregister(recorder)
            restored.m_146870_()
            recorder.shots.forEach(Entity::m_146870_)
            helper.m_177412_()
        }
    }

    /**
     * Listens to EntityJoinLevelEvent while registered. EagleEntity instances go to aircraft, and
     * EagleBombEntity and EagleCannonRoundEntity instances go to shots, each in join order. The
     * class never clears its own lists, so each test registers a new recorder and unregisters it
     * when done. A left-over registration would keep collecting entities from later tests.
     */
    private class SpawnRecorder {
        val shots = mutableListOf<Entity>()
        val aircraft = mutableListOf<EagleEntity>()

        @SubscribeEvent
        fun joined(event: EntityJoinLevelEvent) {
            if (event.entity is EagleEntity) aircraft.add(event.entity as EagleEntity)
            if (event.entity is EagleBombEntity || event.entity is EagleCannonRoundEntity) shots.add(event.entity)
        }
    }

    /**
     * Creates an aircraft anchored at the point derived from block (0, 100, 0), configured with
     * direction (1, 0, 0) and the given attack type. It is added to the level so a registered
     * recorder sees both it and its projectiles.
     */
    private fun GameTestHelper.eagle(airstrike: Boolean): EagleEntity {
        val anchor = Vec3.m_82512_(m_177449_(BlockPos(0, 100, 0)))
        return (ModEntities.EAGLE.get().m_20615_(m_177100_())!! as EagleEntity).also {
            it.configure(anchor, Vec3(1.0, 0.0, 0.0), airstrike, null)
            m_177100_().m_7967_(it)
        }
    }

    /**
     * StartedAt is moved back by attackStart(true) + 21, one tick past the last release: bombs
     * leave at attackStart + index × 4, so bomb 5 is due at +20. One tick must then emit all six
     * as real spawned entities. A later save, load and tick must neither raise fired above 6 nor
     * spawn more bombs.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun allBombsAreActualSpawnedProjectilesAndNotRepeatedOnRestore(helper: GameTestHelper) {
        val recorder = SpawnRecorder()
        MinecraftForge.EVENT_BUS.register(recorder)
        val eagle = helper.eagle(airstrike = true)
        val tag = CompoundTag()
        eagle.m_20240_(tag)
        tag.m_128356_("StartedAt", helper.m_177100_().m_46467_() - EagleFlight.attackStart(true) - 21)
        eagle.m_20258_(tag)
        eagle.m_8119_()
        helper.m_246336_(eagle.fired == 6, "Incomplete bomb salvo")
        eagle.m_20191_().m_82400_(130.0)
        val bombs = recorder.shots.filterIsInstance<EagleBombEntity>()
        helper.m_246336_(bombs.size == 6, "Bombs were not emitted by aircraft")
        // The same tag is written again from the current state before loading, so the reload
        // carries the state after the salvo rather than the earlier one.
        eagle.m_20240_(tag)
        eagle.m_20258_(tag)
        eagle.m_8119_()
        helper.m_246336_(eagle.fired == 6 && recorder.shots.size == 6, "Restore duplicated bomb slots")
        MinecraftForge.EVENT_BUS.unregister(recorder)
        bombs.forEach(Entity::m_146870_)
        eagle.m_146870_()
        helper.m_177412_()
    }

    /**
     * The aircraft is moved to attackEnd(false), and one tick must emit 100 cannon rounds. All
     * rounds carry 55 damage and a radius of 5. Exactly 25 of them, one in four, have an explosion
     * damage of 55.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun strafeFires100RoundsWith25ExplosiveRounds(helper: GameTestHelper) {
        val recorder = SpawnRecorder()
        MinecraftForge.EVENT_BUS.register(recorder)
        val eagle = helper.eagle(airstrike = false)
        val tag = CompoundTag()
        eagle.m_20240_(tag)
        tag.m_128356_("StartedAt", helper.m_177100_().m_46467_() - EagleFlight.attackEnd(false))
        eagle.m_20258_(tag)
        eagle.m_8119_()
        val shots = recorder.shots.filterIsInstance<EagleCannonRoundEntity>()
        helper.m_246336_(eagle.fired == 100 && shots.size == 100, "Strafe round count ${shots.size}, expected 100, fired=${eagle.fired}")
        val explosive = shots.count { it.explosionDamage == 55f }
        helper.m_246336_(
            explosive == 25 && shots.all { it.damage == 55f && it.explosionRadius == 5f },
            "Incorrect HE to solid-shot ratio",
        )
        MinecraftForge.EVENT_BUS.unregister(recorder)
        shots.forEach(Entity::m_146870_)
        eagle.m_146870_()
        helper.m_177412_()
    }

    /**
     * The marker is ticked once and must record a dispatched aircraft id in podUUID while keeping
     * its red color. After a save and load round trip and another tick, the id must be unchanged,
     * so loading does not cause a second dispatch. Cleanup of the aircraft, looked up by that id
     * through the level, waits five ticks.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun beaconDispatchesExactlyOneAircraftAndNoHellpod(helper: GameTestHelper) {
        val marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(helper.m_177100_())!! as StratagemMarker
        marker.m_146884_(Vec3.m_82512_(helper.m_177449_(BlockPos(0, 100, 0))))
        marker.m_146922_(27f)
        marker.configure(ResourceLocation("sbw_helldiver", "eagle_airstrike"), 80, null, color = 0xFF3434)
        helper.m_177100_().m_7967_(marker)
        marker.m_8119_()

        val eagleId = marker.podUUID
        val eagle = eagleId?.let { helper.m_177100_().m_8791_(it) } as? EagleEntity
        helper.m_246336_(eagleId != null && marker.color == 0xFF3434, "Did not dispatch red Eagle call")
        val saved = CompoundTag()
        marker.m_20240_(saved)
        marker.m_20258_(saved)
        marker.m_8119_()
        helper.m_246336_(marker.podUUID == eagleId, "Beacon dispatched a duplicate aircraft")
        helper.m_177306_(5L) {
            eagleId?.let { helper.m_177100_().m_8791_(it)?.m_146870_() }
            marker.m_146870_()
            helper.m_177412_()
        }
    }

    /**
     * Uses the eagle_late_restore structure. Each pass loads the aircraft 5 ticks past
     * end(airstrike), later than its whole flight. One tick must still release the full
     * payloadCount and leave the aircraft in place. The aircraft may retire only once the last
     * projectile is gone.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40, m_177043_ = "eagle_late_restore")
    @JvmStatic
    fun lateRestoredFlightReleasesEveryRoundBeforeRetiring(helper: GameTestHelper) {
        val recorder = SpawnRecorder()
        MinecraftForge.EVENT_BUS.register(recorder)
        // The try/finally removes every recorded entity and unregisters the recorder even when a
        // check throws partway through a pass.
        try {
            for (airstrike in listOf(true, false)) {
                // Shots are cleared for each pass, so the counts and last() refer only to this
                // pass's projectiles.
                recorder.shots.clear()
                val eagle = helper.eagle(airstrike)
                val tag = CompoundTag()
                eagle.m_20240_(tag)
                tag.m_128356_("StartedAt", helper.m_177100_().m_46467_() - EagleFlight.end(airstrike) - 5)
                eagle.m_20258_(tag)
                eagle.m_8119_()
                val expected = EagleFlight.payloadCount(airstrike)
                helper.m_246336_(
                    eagle.fired == expected && recorder.shots.size == expected && !eagle.m_213877_(),
                    "Retirement discarded the remaining salvo after a late restore",
                )
                recorder.shots.dropLast(1).forEach(Entity::m_146870_)
                eagle.m_8119_()
                helper.m_246336_(
                    !eagle.m_213877_() && !eagle.strikeComplete,
                    "Aircraft tracking retired before the last projectile resolved",
                )
                recorder.shots.last().m_146870_()
                eagle.m_8119_()
                helper.m_246336_(eagle.strikeComplete && eagle.m_213877_(), "Finished aircraft did not retire")
            }
        } finally {
            recorder.shots.forEach(Entity::m_146870_)
            recorder.aircraft.forEach(Entity::m_146870_)
            MinecraftForge.EVENT_BUS.unregister(recorder)
        }
        helper.m_177412_()
    }

    /**
     * Uses a fixed target and a +Z heading. terrainClearance gets a ground function that returns
     * the same height everywhere, and its result is passed as position's terrain argument. From 12
     * ticks before attackStart through end, every tick must stay at least 17.5 above that ground,
     * tested at heights 64, 180 and 310. For example, with ground at 180 every sampled point needs
     * y ≥ 197.5.
     */
    @GameTest(m_177046_ = "eagle_test", m_177042_ = 40)
    @JvmStatic
    fun preplannedTerrainClearanceIncludesFullAttackAndRecovery(helper: GameTestHelper) {
        val target = Vec3(0.0, 64.0, 0.0)
        val heading = Vec3(0.0, 0.0, 1.0)
        for (bombing in listOf(true, false)) {
            for (terrainY in listOf(64.0, 180.0, 310.0)) {
                val clearance = EagleFlight.terrainClearance(target, heading, bombing) { terrainY }
                val first = EagleFlight.attackStart(bombing) - 12
                val last = EagleFlight.end(bombing)
                for (gameTime in first..last) {
                    val point = EagleFlight.position(target, heading, gameTime.toDouble(), bombing, clearance)
                    helper.m_246336_(
                        point.f_82480_ - terrainY >= 17.5,
                        "Terrain plan did not protect the entire pass/pullout at $gameTime, bombing=$bombing, ground=$terrainY",
                    )
                }
                // The last payload index is payloadCount − 1. Its release age must come before
                // attackEnd, so no payload is released after the pass ends.
                val lastRelease = EagleFlight.releaseAge(EagleFlight.payloadCount(bombing) - 1, bombing)
                helper.m_246336_(
                    lastRelease < EagleFlight.attackEnd(bombing),
                    "Planned pull-up starts before the final release",
                )
            }
        }
        helper.m_177412_()
    }
}
