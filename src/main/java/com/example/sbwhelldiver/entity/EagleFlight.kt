/*
 * Computes the path of an aircraft pass as a forward offset and height relative to a target, then
 * places it in the world along a horizontal heading. Before the attack window the craft follows a
 * cached cubic Bézier approach, sampled by arc length. During the 30-tick window it flies level
 * when bombing, or dives while easing from the entry pitch to a bisected exit pitch when strafing.
 * After that it pulls up at a fixed rate into a capped climb. Pitch, release timing, impact
 * offsets, bomb velocity and terrain clearance are all derived from this same local path.
 */
package com.example.sbwhelldiver.entity

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

import net.minecraft.world.phys.Vec3

/** Eagle flight path: a curved approach, the attack run, then a pull-up into a capped climb. */
object EagleFlight {
    const val AIRSTRIKE_START = 82
    const val STRAFE_START = 48
    const val SPEED = 15.0
    const val HEIGHT = 100.0
    const val STRAFE_HEIGHT = 253.57095704441966
    const val ENTRY_PITCH = 25.0
    const val PULL_UP_DEGREES_PER_TICK = 1.8
    const val MAX_CLIMB_DEGREES = 35.0
    const val BOMB_COUNT = 6
    const val BOMB_INTERVAL = 4
    const val BOMB_FLIGHT = 20
    const val BOMB_GRAVITY = 0.08 * 2.0
    const val STRAFE_ROUNDS = 100

    /**
     * The attack window lasts 30 ticks and the exit phase 58, so an airstrike runs 82→112→170 and
     * a strafe runs 48→78→136.
     */
    fun attackStart(airstrike: Boolean) = if (airstrike) 82 else 48
    fun attackEnd(airstrike: Boolean) = attackStart(airstrike) + 30
    fun end(airstrike: Boolean) = attackEnd(airstrike) + 58
    private fun rad(degrees: Double) = Math.toRadians(degrees)
    /**
     * Takes the horizontal offset toward target, falling back to the yaw direction when m_82556_
     * of it is under 1e-8. For bombing the result is turned a quarter turn about the vertical.
     */
    fun heading(throwPoint: Vec3, target: Vec3, yaw: Float, bombing: Boolean): Vec3 {
        val raw = target.m_82546_(throwPoint).m_82542_(1.0, 0.0, 1.0)
        val horizontal = if (raw.m_82556_() < 1.0E-8) Vec3(-sin(rad(yaw.toDouble())), 0.0, cos(rad(yaw.toDouble()))) else raw.m_82541_()
        return if (bombing) Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_) else horizontal
    }

    private data class Approach(val points: List<Pair<Double, Double>>, val distances: DoubleArray)
    /**
     * Both caches are keyed by height, so each distinct clearance produced by terrainClearance
     * adds new entries.
     */
    private val terminalAngles = ConcurrentHashMap<Double, Double>()
    private val approaches = ConcurrentHashMap<Pair<Boolean, Double>, Approach>()

    /** Displacement (forward, vertical) after flying at constant speed while the angle turns at a fixed rate. */
    private fun arc(startAngle: Double, rate: Double, seconds: Double): Pair<Double, Double> {
        /**
         * Angle is positive nose-down, so a zero rate is straight flight: 30 ticks at 25° gives
         * about 407.8 forward and −190.2 vertical. Otherwise the closed form integrates cos and
         * −sin of a linearly changing angle.
         */
        if (abs(rate) < 1.0E-12) return (SPEED * cos(startAngle) * seconds) to (-SPEED * sin(startAngle) * seconds)
        val endS = startAngle + rate * seconds
        return (SPEED / rate * (sin(endS) - sin(startAngle))) to (SPEED / rate * (cos(endS) - cos(startAngle)))
    }

    /**
     * Bisects 40 times between 2° and 25° for the exit pitch. A dive starts on the 25° line
     * through the target at this height, and the exit pitch is the one at which the line continued
     * from the end of the 30-tick turn meets target level 60 units past the target. A steeper exit
     * lands nearer, so an impact beyond 60 raises the lower bound.
     */
    fun exitPitch(height: Double): Double = terminalAngles.computeIfAbsent(height) {
        val entry = rad(ENTRY_PITCH)
        var lo = rad(2.0); var hi = entry
        repeat(40) {
            val mid = (lo + hi) / 2.0
            val a = arc(entry, (mid - entry) / 30.0, 30.0)
            val impact = -height / tan(entry) + a.first + (height + a.second) / tan(mid)
            if (impact > 60.0) lo = mid else hi = mid
        }
        (lo + hi) / 2.0
    }

    private fun approach(bombing: Boolean, carrierHeight: Double, attackS: Double, elapsed: Double): Pair<Double, Double> {
        val curve = approaches.computeIfAbsent(bombing to carrierHeight) {
            // Starts at least 400 units before attackS and high up (1200 bombing, 800 strafing,
            // plus any height raised above the default). Ends exactly at the attack start point.
            val startS = min(if (bombing) -800.0 else -1000.0, attackS - 400.0)
            val startY = (if (bombing) 1200.0 else 800.0) + max(0.0, carrierHeight - if (bombing) HEIGHT else STRAFE_HEIGHT)
            val tangentAngle = if (bombing) 0.0 else rad(ENTRY_PITCH)
            // The third control point sits 120 units back along the entry direction, so the curve
            // arrives level for bombing and at the 25° dive for strafing.
            val points = (0..400).map { step ->
                val u = step / 400.0; val inverse = 1.0 - u
                val dForward = inverse * inverse * inverse * startS + 3.0 * inverse * inverse * u * (startS + 35.0) +
                    3.0 * inverse * u * u * (attackS - 120.0 * cos(tangentAngle)) + u * u * u * attackS
                val y = inverse * inverse * inverse * startY + 3.0 * inverse * inverse * u * (startY - 250.0) +
                    3.0 * inverse * u * u * (carrierHeight + 120.0 * sin(tangentAngle)) + u * u * u * carrierHeight
                dForward to y
            }
            val lengths = DoubleArray(points.size)
            // Cumulative polyline lengths, so the last entry is the whole curve length used for
            // constant-speed travel.
            for (index in 1 until points.size) lengths[index] = lengths[index - 1] + hypot(points[index].first - points[index - 1].first, points[index].second - points[index - 1].second)
            Approach(points, lengths)
        }
        // elapsed is negative here, so the craft sits elapsed·SPEED short of the curve end; 10
        // ticks early is 150 units back. Distances at or below zero extrapolate along the first
        // segment.
        val distance = curve.distances.last() + elapsed * SPEED
        if (distance <= 0.0) {
            val a = curve.points[0]; val b = curve.points[1]
            val scale = distance / hypot(b.first - a.first, b.second - a.second)
            return (a.first + (b.first - a.first) * scale) to (a.second + (b.second - a.second) * scale)
        }
        // A missed binarySearch encodes the insertion point as −i−1. The clamp guarantees a
        // previous sample to interpolate from.
        var index = curve.distances.binarySearch(distance).let { if (it >= 0) it else -it - 1 }.coerceIn(1, curve.points.lastIndex)
        val previous = index - 1
        val u = (distance - curve.distances[previous]) / (curve.distances[index] - curve.distances[previous])
        val a = curve.points[previous]; val b = curve.points[index]
        return (a.first + (b.first - a.first) * u) to (a.second + (b.second - a.second) * u)
    }

    private fun local(age: Double, bombing: Boolean, carrierHeight: Double): Pair<Double, Double> {
        val entryAngle = rad(ENTRY_PITCH)
        // A strafe starts on the 25° line reaching ground level 30 units short of the target,
        // which is about −573.8 at the default 253.57 height. Bombing starts level 330 units
        // before the target.
        val attackS = if (bombing) -330.0 else -30.0 - carrierHeight / tan(entryAngle)
        val attackStart = attackStart(bombing)
        if (age < attackStart) return approach(bombing, carrierHeight, attackS, age - attackStart)
        // Attack displacement stops growing after 30 ticks and climb time is zero until then, so
        // one sum covers every age from the attack start on.
        val attackElapsed = (age - attackStart).coerceAtMost(30.0)
        val exitAngle = if (bombing) 0.0 else exitPitch(carrierHeight)
        val attack = if (bombing) (SPEED * attackElapsed) to 0.0 else arc(entryAngle, (exitAngle - entryAngle) / 30.0, attackElapsed)

        val climbElapsed = (age - (attackStart + 30)).coerceAtLeast(0.0)
        val climbRate = -rad(PULL_UP_DEGREES_PER_TICK)
        // Time to swing from the exit angle to 35° nose-up at 1.8° per tick, for example 35/1.8 ≈
        // 19.4 ticks after a level bombing run. After that the craft holds a straight 35° climb.
        val climbTime = ((exitAngle + rad(MAX_CLIMB_DEGREES)) / -climbRate).coerceAtLeast(0.0)
        val curved = arc(exitAngle, climbRate, min(climbElapsed, climbTime))
        val steady = arc(-rad(MAX_CLIMB_DEGREES), 0.0, (climbElapsed - climbTime).coerceAtLeast(0.0))
        return (attackS + attack.first + curved.first + steady.first) to (carrierHeight + attack.second + curved.second + steady.second)
    }

    fun position(target: Vec3, forward: Vec3, age: Double, airstrike: Boolean, clearance: Double = if (airstrike) HEIGHT else STRAFE_HEIGHT): Vec3 {
        val p = local(age, airstrike, clearance)
        return target.m_82549_(forward.m_82490_(p.first)).m_82520_(0.0, p.second, 0.0)
    }

    fun pitch(age: Double, airstrike: Boolean = true, height: Double = if (airstrike) HEIGHT else STRAFE_HEIGHT): Float {
        // Before the attack, pitch comes from a 0.01-tick finite difference of the approach path,
        // positive meaning nose down.
        if (age < attackStart(airstrike)) {
            val a = position(Vec3.f_82478_, Vec3(0.0, 0.0, 1.0), age, airstrike, height)
            val b = position(Vec3.f_82478_, Vec3(0.0, 0.0, 1.0), age + 0.01, airstrike, height)
            return Math.toDegrees(atan2(a.f_82480_ - b.f_82480_, b.f_82481_ - a.f_82481_)).toFloat()
        }
        val exitAngle = if (airstrike) 0.0 else Math.toDegrees(exitPitch(height))
        if (age <= attackEnd(airstrike)) {
            // Strafe pitch eases linearly from 25° to the exit pitch over the 30 ticks. Afterwards
            // it drops 1.8° per tick and stops at −35°, matching the climb in local.
            return if (airstrike) 0f else (ENTRY_PITCH + (exitAngle - ENTRY_PITCH) * (age - attackStart(airstrike)) / 30.0).toFloat()
        }
        val nose = exitAngle - PULL_UP_DEGREES_PER_TICK * (age - attackEnd(airstrike))
        return nose.coerceAtLeast(-MAX_CLIMB_DEGREES).toFloat()
    }

    /**
     * Up to four passes sample every 2 ticks from 12 before the attack to the end, on the centre
     * lane and 9 units to each side, requiring 18 units above groundAt. Each pass raises the
     * height by the worst shortfall plus 2. After the fourth raise the height is returned without
     * a recheck.
     */
    fun terrainClearance(target: Vec3, forward: Vec3, bombing: Boolean, groundAt: (Vec3) -> Double): Double {
        var carrierHeight = if (bombing) HEIGHT else STRAFE_HEIGHT
        val across = Vec3(-forward.f_82481_, 0.0, forward.f_82479_)
        repeat(4) {
            var climb = 0.0
            var age = attackStart(bombing) - 12
            while (age <= end(bombing)) {
                val p = position(target, forward, age.toDouble(), bombing, carrierHeight)
                for (side in listOf(-9.0, 0.0, 9.0)) {
                    val sample = p.m_82549_(across.m_82490_(side))
                    climb = maxOf(climb, groundAt(sample) + 18.0 - p.f_82480_)
                }
                age += 2
            }
            if (climb <= 0.01) return carrierHeight
            carrierHeight += climb + 2.0
        }
        return carrierHeight
    }

    fun payloadCount(airstrike: Boolean) = if (airstrike) BOMB_COUNT else STRAFE_ROUNDS
    /**
     * Bombs drop every 4 ticks (82, 86 … 102 for six). Strafe rounds are spread 0.3 ticks apart
     * across the 30-tick run.
     */
    fun releaseAge(index: Int, airstrike: Boolean) = attackStart(airstrike) + if (airstrike) index.toDouble() * BOMB_INTERVAL else index.toDouble() * 30.0 / STRAFE_ROUNDS
    fun bombOffset(index: Int) = -30.0 + index * 12.0
    /**
     * Follows the round's current pitch line from its firing point down to target level and
     * returns where it lands relative to the target.
     */
    fun strafeOffset(index: Int, height: Double = STRAFE_HEIGHT): Double {
        val age = attackStart(false) + index.toDouble() * 30.0 / STRAFE_ROUNDS
        val p = local(age, false, height)
        return p.first + p.second / tan(rad(pitch(age, false, height).toDouble()))
    }

    /**
     * Gives the average velocity needed to cover the offset in 20 steps, plus 0.16·19/2 = 1.52
     * upward. That is the per-step share of a total drop of 0.16·(0+1+…+19).
     */
    fun bombVelocity(start: Vec3, end: Vec3): Vec3 {
        val flight = BOMB_FLIGHT.toDouble()
        return end.m_82546_(start).m_82490_(1.0 / flight).m_82520_(0.0, BOMB_GRAVITY * (flight - 1.0) / 2.0, 0.0)
    }
}
