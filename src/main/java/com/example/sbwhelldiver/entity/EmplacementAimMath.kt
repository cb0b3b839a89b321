/*
 * Converts emplacement aim angles to direction vectors and back, and eases the current angle
 * toward a target with a minimum speed. It also clamps a desired direction into a cone around the
 * bore. Seeded hashing gives repeatable values for smooth sway and per-shot spread.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3

/** Aim smoothing, aim cone limits and seeded noise for emplacement weapons. */
object EmplacementAimMath {
    const val FOLLOW_RATE = 3.1400
    const val RANGE = 200.0

    /**
     * Eases exponentially, with a minimum step of 30·√scale·dt degrees, and never overshoots. At
     * the defaults the fraction is about 0.145 and the floor 1.5°, so a 10° gap moves 1.5° and a
     * 1° gap snaps shut.
     */
    fun follow(current: Float, target: Float, wrap: Boolean, dt: Double = 0.05, ergonomics: Double = 65.0): Float {
        val delta = if (wrap) Mth.m_14177_(target - current).toDouble() else (target - current).toDouble()
        if (dt <= 0.0) return current
        val scale = (ergonomics / 65.0).coerceIn(0.25, 2.0)
        val fraction = 1.0 - kotlin.math.exp(-FOLLOW_RATE * scale * dt)
        val catchupDegrees = 30.0 * sqrt(scale) * dt
        val step = max(abs(delta) * fraction, catchupDegrees).coerceAtMost(abs(delta))
        return current + (kotlin.math.sign(delta) * step).toFloat()
    }

    /**
     * Positive pitch points down; angles reverses this mapping.
     */
    fun direction(yaw: Float, pitch: Float): Vec3 {
        val y = Math.toRadians(yaw.toDouble()); val p = Math.toRadians(pitch.toDouble())
        return Vec3(-sin(y) * cos(p), -sin(p), cos(y) * cos(p))
    }

    fun angles(direction: Vec3): Vec2 =
        Vec2(
            Math.toDegrees(kotlin.math.atan2(-direction.f_82479_, direction.f_82481_)).toFloat(),
            Math.toDegrees(kotlin.math.atan2(-direction.f_82480_, hypot(direction.f_82479_, direction.f_82481_))).toFloat(),
        )

    /** Keeps the desired direction within limitDegrees of the bore axis. */
    fun constrain(desired: Vec3, bore: Vec3, limitDegrees: Double): Vec3 {
        val axis = if (bore.m_82556_() < 1.0E-12) Vec3(0.0, 0.0, 1.0) else bore.m_82541_()
        if (desired.m_82556_() < 1.0E-12) return axis
        val target = desired.m_82541_()
        val dot = axis.m_82526_(target).coerceIn(-1.0, 1.0)
        val limit = Math.toRadians(limitDegrees.coerceIn(0.0, 180.0))
        // Outside the cone, the result is the cone edge in the plane of bore and desired. When
        // desired is exactly opposite the bore, a perpendicular built from world up, or X when the
        // bore is near vertical, picks the side.
        if (dot >= cos(limit)) return target
        val lateral = target.m_82546_(axis.m_82490_(dot))
        val tangent = if (lateral.m_82556_() > 1.0E-12) lateral.m_82541_()
            else axis.m_82537_(if (abs(axis.f_82480_) < 0.9) Vec3(0.0, 1.0, 0.0) else Vec3(1.0, 0.0, 0.0)).m_82541_()
        return axis.m_82490_(cos(limit)).m_82549_(tangent.m_82490_(sin(limit))).m_82541_()
    }

    private fun random(seed: Long): Double {
        var value = seed xor (seed ushr 33)
        value *= -49064778989728563L
        value = value xor (value ushr 33)
        value *= -4265267296055464877L
        value = value xor (value ushr 33)
        // Keeps the top 53 bits and maps them into [−1, 1).
        return ((value ushr 11).toDouble() / (1L shl 53).toDouble()) * 2.0 - 1.0
    }

    fun noise(time: Double, seed: Long): Double {
        val cell = kotlin.math.floor(time).toLong(); val t = time - cell
        // The quintic fade blends the values hashed at the two neighbouring integer cells, so the
        // curve is continuous with zero slope at each integer. At t = 0.5 each value weighs half.
        val fade = t * t * t * (t * (t * 6 - 15) + 10)
        return random(seed + cell * 6364136223846793005L) * (1 - fade) + random(seed + (cell + 1) * 6364136223846793005L) * fade
    }

    /**
     * A given seed and serial always give the same offset, bounded by ±scale.
     */
    fun shotHorizontal(seed: Long, serial: Int, scale: Double): Float = (random(seed + serial * 1442695040888963407L) * scale).toFloat()
}
