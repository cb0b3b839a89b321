package com.example.sbwhelldiver.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Arc solver for mortar shells. Shells are launched with a constant speed and
 * per-tick gravity, so the solution is parameterised over flight time instead of launch angle.
 */
object MortarBallistics {
    const val SPEED = 4.0
    const val GRAVITY = 0.12
    const val SCATTER_RADIUS = 10.0

    data class Solution(val velocity: Vec3, val flightTicks: Double)

    fun scatterPoint(center: Vec3, radiusSample: Double, angleSample: Double, scatterRadius: Double = SCATTER_RADIUS): Vec3 {
        val radius = scatterRadius * sqrt(radiusSample.coerceIn(0.0, 1.0))
        val angle = angleSample * 2.0 * PI
        return center.add(cos(angle) * radius, 0.0, sin(angle) * radius)
    }

    /** Launch velocity that passes through [end] after [t] ticks. */
    fun velocity(start: Vec3, end: Vec3, t: Double): Vec3 {
        val delta = start.vectorTo(end)
        return Vec3(
            delta.x / t,
            delta.y / t + GRAVITY * (t - 1.0) / 2.0,
            delta.z / t,
        )
    }

    /** High-arc flight time whose launch speed matches [SPEED]. */
    fun solve(start: Vec3, end: Vec3): Solution? {
        // Only the x components are checked for NaN or infinity; a bad coordinate there makes the
        // search meaningless, so no solution is returned.
        if (start.x.isInfinite() || start.x.isNaN() || end.x.isInfinite() || end.x.isNaN()) return null

        var previousT = 1.0
        var previous = solveError(start, end, previousT)
        var t = 1.5
        while (t <= 180.0) {
            val current = solveError(start, end, t)
            // A sign change from non-positive to non-negative brackets the high-arc flight time
            // whose launch speed equals SPEED; the earlier change the other way is the flat arc.
            if (previous <= 0.0 && current >= 0.0) {
                var lowSpeed = previousT
                var highSpeed = t
                // Each step halves the bracket; 45 halvings shrink the 0.5-tick step to about
                // 1.4e-14 ticks.
                repeat(45) {
                    val mid = (highSpeed + lowSpeed) / 2.0
                    // A positive error means the speed is still above SPEED, so that time is on
                    // the high-speed side and becomes highSpeed's bound.
                    if (solveError(start, end, mid) > 0.0) highSpeed = mid else lowSpeed = mid
                }
                val flight = (highSpeed + lowSpeed) / 2.0
                return Solution(velocity(start, end, flight), flight)
            }
            previousT = t
            previous = current
            t += 0.5
        }
        return null
    }

    private fun solveError(start: Vec3, end: Vec3, t: Double): Double =
        velocity(start, end, t).lengthSqr() - SPEED * SPEED

    fun position(start: Vec3, velocity: Vec3, t: Int): Vec3 =
        start.add(velocity.scale(t.toDouble())).add(0.0, -GRAVITY * t * (t - 1) / 2.0, 0.0)

    fun clearPath(level: Level, owner: Entity, start: Vec3, velocity: Vec3, flight: Double): Boolean {
        var previous = start
        // The last whole tick is skipped so the final segment into the target block does not count
        // as a blocked path; at least one segment is always checked.
        for (t in 1..max(1, floor(flight).toInt() - 1)) {
            val next = position(start, velocity, t)
            val hit = level.clip(ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
            if (hit.type != HitResult.Type.MISS) return false
            previous = next
        }
        return true
    }
}
