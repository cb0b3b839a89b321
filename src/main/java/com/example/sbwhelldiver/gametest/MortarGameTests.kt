/*
 * Game tests that hold the mortar sentry to its ballistic, fire-rate and scatter rules and to a
 * full salvo against a target behind a wall. The first two tests check MortarBallistics,
 * BurstClock and the catalog profile directly, with no entities. The third spawns a pod and an
 * enemy, then a Forge join-event listener records each fired shell's launch state. A per-tick
 * block compares every live shell against the solver's own trajectory and waits for four impacts
 * and the pod's DONE phase. The listener is registered on the global event bus, so both the
 * success path and the timeout path unregister it.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.BurstClock
import com.example.sbwhelldiver.entity.MortarBallistics
import com.example.sbwhelldiver.entity.MortarShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import java.util.Random
import java.util.function.Consumer
import kotlin.math.abs
import kotlin.math.floor
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/** Arc, fire-rate, scatter-geometry, and full salvo behavior for the Helldiver mortar. */
@GameTestHolder("sbw_helldiver")
@PrefixGameTestTemplate(false)
object MortarGameTests {

    /** Static impact scenarios still solve a valid native high arc to each target. */
    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10)
    @JvmStatic
    fun highArcSolvesNativeGravityAtAllRanges(helper: GameTestHelper) {
        // Each range is paired with a target below, level with, and above the ground, giving
        // twelve solves from a muzzle three blocks up.
        val muzzle = Vec3(0.0, 3.0, 0.0)
        for (range in listOf(5.0, 25.0, 75.0, 125.0)) {
            for (targetY in listOf(-2.0, 0.0, 8.0)) {
                val target = Vec3(range, targetY, 0.0)
                // A null solution means the target is out of reach; every listed range and height
                // must be reachable.
                val solution = MortarBallistics.solve(muzzle, target)
                    ?: throw IllegalStateException("Missing mortar arc $range/$targetY")
                // The solver may pick the launch direction but must keep the speed fixed at
                // exactly 4.0.
                helper.m_246336_(
                    Math.abs(solution.velocity.m_82553_() - 4.0) < 1.0E-7,
                    "Mortar speed solver changed muzzle velocity",
                )
                // Flight time is fractional, so the point at impact is found by blending the
                // positions at baseTick and baseTick + 1 by the leftover fraction. For example,
                // 31.4 ticks blends ticks 31 and 32 at 0.4.
                val baseTick = floor(solution.flightTicks).toInt()
                val fraction = solution.flightTicks - baseTick
                val beforeImpact = MortarBallistics.position(muzzle, solution.velocity, baseTick)
                    .m_165921_(MortarBallistics.position(muzzle, solution.velocity, baseTick + 1), fraction)
                helper.m_246336_(
                    beforeImpact.m_82554_(target) < 0.02,
                    "Discrete native arc misses target: $beforeImpact/$target",
                )
                // Of the two arcs to one target, the check wants the one whose upward component
                // exceeds the vector's m_165924_ value.
                helper.m_246336_(
                    solution.velocity.f_82480_ > solution.velocity.m_165924_(),
                    "Low arc selected instead of high arc",
                )
            }
        }
        // At the fixed speed of 4.0, a target 250 blocks out lies beyond reach, so solve must
        // return null.
        helper.m_246336_(
            MortarBallistics.solve(muzzle, Vec3(250.0, 0.0, 0.0)) == null,
            "Impossible mortar shot accepted",
        )
        helper.m_177412_()
    }

    /** Four shots use 15-tick intervals and compensating recovery to average 32 RPM. */
    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10)
    @JvmStatic
    fun requestedMortarRateAndScatterDisk(helper: GameTestHelper) {
        // getValue throws if the catalog has no "mortar_sentry" profile.
        val profile = AssetCatalog.profiles.getValue("mortar_sentry")
        helper.m_246336_(
            profile.totalAmmo == 54 && profile.burstSize == 4,
            "Mortar capacity or four-round volley changed",
        )

        val cadence = BurstClock()
        // Collects every tick in three minutes (3,600 ticks) at which the clock reports a shot.
        val shots = buildList {
            for (tick in 0 until 3_600) {
                if (cadence.advance(profile.burstSize, profile.burstInterval, profile.burstPause, tick.toLong()) > 0) add(tick)
            }
        }
        // Shots come at 0, 15, 30 and 45, then the next volley starts at 150, so one cycle is 150
        // ticks. 3,600 / 150 = 24 cycles, and 24 × 4 = 96 shots over 180 seconds, which is 32 per
        // minute.
        helper.m_246336_(shots.size == 96, "Mortar must average 32 RPM across volley boundaries")
        helper.m_246336_(
            shots.take(8) == listOf(0, 15, 30, 45, 150, 165, 180, 195),
            "Mortar lost its rapid four-shot volley and compensating cooldown",
        )

        val center = Vec3(100.0, 200.0, 100.0)
        // The fixed seed makes the 10,000 samples the same on every run.
        val random = Random(23L)
        val quadrants = IntArray(4)
        var meanSquare = 0.0
        repeat(10_000) {
            // Each pair of uniform numbers is mapped to a point around center, then turned into an
            // offset from it.
            val impact = MortarBallistics.scatterPoint(center, random.nextDouble(), random.nextDouble())
                .m_82546_(center)
            // Scatter must stay on the center's height and within 10 blocks by the m_165924_
            // measure.
            helper.m_246336_(
                impact.f_82480_ == 0.0 && impact.m_165924_() <= 10.0,
                "Scatter escaped its horizontal radius",
            )
            meanSquare += impact.m_165925_()
            // Encodes the signs of x and z as an index from 0 to 3, one for each quadrant.
            val quadrant = (if (impact.f_82479_ < 0.0) 2 else 0) + (if (impact.f_82481_ < 0.0) 1 else 0)
            ++quadrants[quadrant]
        }
        meanSquare /= 10_000.0
        // For points uniform over a disk of radius 10, the mean of m_165925_ is 10² / 2 = 50. Each
        // quadrant should hold about 10,000 / 4 = 2,500, and 49–51 and 2,250–2,750 are the
        // accepted bands.
        val uniformDisk = meanSquare in 49.0..51.0 && quadrants.all { it in 2_250..2_750 }
        helper.m_246336_(uniformDisk, "Scatter is not uniform over the disk")
        helper.m_177412_()
    }

    /** A mortar that cannot see its wall target locks one scattered disk, flies the wall, and retracts. */
    @GameTest(m_177046_ = "sentry_test", m_177042_ = 650)
    @JvmStatic
    fun mortarShootsOverWallKeepsScatteredSalvoAndRetracts(helper: GameTestHelper) {
        // Lays a 49 × 49 floor at y = 120 for the pod, the enemy and the wall to stand on.
        for (x in 0..48) for (z in 0..48) helper.m_177245_(BlockPos(x, 120, z), Blocks.f_50752_)
        val pad = helper.m_177449_(BlockPos(15, 121, 15))
        // Inside apply, profile resolves to the pod's own profile. The pod starts 24 blocks plus
        // its podHeight above the pad, centred on the block.
        val pod = (ModEntities.MORTAR_SENTRY.get().m_20615_(helper.m_177100_())!! as SentryHellpodEntity).apply {
            m_20331_(true)
            m_7678_(pad.m_123341_() + 0.5, pad.m_123342_() + 24.0 + profile.podHeight, pad.m_123343_() + 0.5, 0F, 0F)
        }
        helper.m_177100_().m_7967_(pod)
        // The enemy stands 20 blocks along +z from the pad, so the wall built at z = 25 lies
        // between them.
        val enemy = (EntityType.f_20458_.m_20615_(helper.m_177100_())!!).apply {
            m_21557_(true)
            m_20331_(true)
            m_7678_(pad.m_123341_() + 0.5, pad.m_123342_().toDouble(), pad.m_123343_() + 20.5, 0F, 0F)
        }
        helper.m_177100_().m_7967_(enemy)
        val center = enemy.m_20191_().m_82399_()
        for (x in 10..20) for (y in 121..125) helper.m_177245_(BlockPos(x, y, 25), Blocks.f_50752_)

        val shells = ArrayList<MortarShellEntity>()
        // Keyed by shell entity id, holding each shell's position and velocity as it joined, for
        // replaying the trajectory later.
        val fixedLaunches = LinkedHashMap<Int, Pair<Vec3, Vec3>>()
        val launchTicks = ArrayList<Long>()
        var closeIssued = false
        var enemyKilled = false
        var retractionObserved = false
        var fixedYaw = 0F
        var fixedPitch = 0F
        var fixedMuzzle: Vec3? = null
        // Ignores shells in other levels or with a different owner, so only this pod's rounds are
        // recorded and checked.
        val joinListener = Consumer<EntityJoinLevelEvent> { event ->
            val shell = event.entity as? MortarShellEntity ?: return@Consumer
            if (event.level != helper.m_177100_() || shell.m_19749_() !== pod) return@Consumer
            helper.m_246336_(
                shell.m_20182_().m_82554_(pod.getShootPos("Main", 1.0F)) < 1.0E-5,
                "Shell does not originate at the bore",
            )
            // The first shell fixes the barrel yaw, pitch and muzzle point that every later shell
            // in the volley must match.
            if (shells.isEmpty()) {
                fixedYaw = pod.turretYRot
                fixedPitch = pod.turretXRot
                fixedMuzzle = pod.getShootPos("Main", 1.0F)
            }
            helper.m_246336_(
                abs(pod.turretYRot - fixedYaw) < 1.0E-5 && abs(pod.turretXRot - fixedPitch) < 1.0E-5,
                "Mortar moved its barrel between rounds of one volley",
            )
            helper.m_246336_(
                shell.m_20182_().m_82554_(fixedMuzzle!!) < 1.0E-5,
                "Fixed barrel changed its launch point during the volley",
            )
            // The pod's saved state exposes its locked target center and this round's sampled shot
            // point.
            val state = CompoundTag().also { pod.m_20240_(it) }
            val storedCenter = Vec3(
                state.m_128459_("MortarTargetX"),
                state.m_128459_("MortarTargetY"),
                state.m_128459_("MortarTargetZ"),
            )
            // Checked only from the second shell on, after the enemy has been removed, so it shows
            // the center stays locked without a live target.
            if (shells.isNotEmpty()) helper.m_246336_(
                storedCenter.m_82554_(center) < 1.0E-5,
                "Four-shot salvo changed its locked center: $storedCenter / $center",
            )
            // The shot point stored for this round must lie within the 10-block disk around the
            // locked center.
            val storedOffset = Vec3(
                state.m_128459_("MortarShotX"),
                state.m_128459_("MortarShotY"),
                state.m_128459_("MortarShotZ"),
            ).m_82546_(center)
            helper.m_246336_(
                storedOffset.m_165924_() <= 10.0,
                "Sampled mortar impact exceeded its 10m disk",
            )
            shells += shell
            fixedLaunches[shell.m_19879_()] = shell.m_20182_() to shell.m_20184_()
            launchTicks += helper.m_177100_().m_46467_()
        }
        MinecraftForge.EVENT_BUS.addListener(joinListener)

        helper.m_177423_ {
            // Runs once, on the first tick the pod is ACTIVE, before any ammo is cut.
            if (!closeIssued && pod.phase === AbstractHellpodEntity.Phase.ACTIVE) {
                helper.m_246336_(
                    pod.clipRemaining == 54 && pod.reserveRemaining == 0,
                    "Wrong mortar capacity",
                )
                // Limit the magazine to a single four-round volley; the wall blocks line of sight, so
                // targeting must not depend on it.
                pod.modifyGunData("Main") { data -> data.ammo.set(4) }
                closeIssued = true
                helper.m_246336_(pod.validTarget(enemy), "Mortar wrongly requires direct line of sight through the wall")
            }
            if (!enemyKilled && shells.isNotEmpty()) {
                // Removing the target mid-salvo must not cancel the salvo or alter its locked direction.
                enemy.m_146870_()
                enemyKilled = true
            }
            // While one to three shells have fired, the volley is unfinished, so the barrel pose
            // must stay frozen.
            if (shells.size in 1..3) helper.m_246336_(
                abs(pod.turretYRot - fixedYaw) < 1.0E-5 && abs(pod.turretXRot - fixedPitch) < 1.0E-5,
                "Mortar aimed between shots instead of freezing its four-shot barrel pose",
            )
            // Replays each live shell from its recorded launch state. The tick passed to position
            // is read from f_19797_, and shells past 60 or removed are skipped.
            for (shell in shells.filter { !it.m_213877_() && it.f_19797_ in 1..60 }) {
                val (launch, launchVelocity) = fixedLaunches.getValue(shell.m_19879_())
                val expected = MortarBallistics.position(launch, launchVelocity, shell.f_19797_)
                helper.m_246336_(
                    shell.m_20182_().m_82554_(expected) < 0.005,
                    "Mortar homed or diverged from its native trajectory: ${shell.m_20182_()}/$expected",
                )
            }
            if (pod.phase === AbstractHellpodEntity.Phase.RETRACTING) retractionObserved = true
            // The final checks wait until all four shells have impact positions and the pod
            // reaches DONE.
            if (shells.size == 4 && shells.all { it.impactPosition != null }) {
                if (pod.phase === AbstractHellpodEntity.Phase.DONE) {
                    helper.m_246336_(
                        launchTicks.zipWithNext().all { it.second - it.first == 15L },
                        "Mortar four-round volley must fire every 0.75 seconds: $launchTicks",
                    )
                    // Impacts may lie up to 10.15 from the locked center, a margin of 0.15 past
                    // the sampled 10-block disk.
                    helper.m_246336_(
                        shells.all { it.impactPosition!!.m_82546_(center).m_165924_() <= 10.15 },
                        "Salvo impact exceeded its 10m locked-center scatter: ${shells.map { it.impactPosition }}",
                    )
                    helper.m_246336_(
                        shells.indices.all { first -> (0 until first).all { second ->
                            shells[first].impactPosition!!.m_82554_(shells[second].impactPosition!!) > 0.01
                        } },
                        "Mortar salvo failed to produce four distinct random impact points",
                    )
                    // A fixed barrel pose still needs a different launch velocity per round,
                    // because each round aims at its own sampled point.
                    helper.m_246336_(
                        fixedLaunches.values.map { it.second }.distinct().size == 4,
                        "Four fixed-barrel rounds reused one flight velocity",
                    )
                    helper.m_246336_(
                        retractionObserved && !pod.isWreck && !pod.reloading,
                        "Empty mortar failed its normal retirement",
                    )
                    // Unregistered here so the listener does not outlive this test on the global
                    // bus.
                    MinecraftForge.EVENT_BUS.unregister(joinListener)
                    // Waits 202 ticks, just over ten seconds at 20 ticks per second, before
                    // checking that the pod has been removed.
                    helper.m_177306_(202L) {
                        helper.m_246336_(pod.m_213877_(), "Mortar pod did not expire ten seconds after closing")
                        helper.m_177412_()
                    }
                }
            }
        }
        // Runs at tick 645, just inside the 650-tick limit, to unregister the listener and report
        // the pod's phase, shot count, pitch, impacts and aim.
        helper.m_177127_(645L) {
            MinecraftForge.EVENT_BUS.unregister(joinListener)
            helper.m_177284_(
                "Mortar stalled: phase=${pod.phase}, shots=${pod.shotSerial}, pitch=" +
                    "${pod.turretAimPitch}/${pod.turretXRot}, rounds=${shells.map { it.impactPosition }}, " +
                    "direction=${pod.getShootVec("Main", 1.0F)}",
            )
        }
    }
}
