package com.example.sbwhelldiver.entity

import net.minecraft.world.phys.Vec2
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

// Recoil envelopes: the aim offset follows a keyframed curve over AIM_END_SECONDS,
// the camera kick recovers by CAMERA_END_SECONDS.
object EmplacementRecoil {
    const val AIM_END_SECONDS = 0.50
    const val CAMERA_END_SECONDS = 0.42
    private const val CAMERA_ATTACK_SECONDS = 0.025

    private val times = doubleArrayOf(0.000, 0.025, 0.065, 0.130, 0.220, 0.340, 0.500)
    private val amounts = doubleArrayOf(0.000, 1.000, 1.000, 0.760, 0.380, 0.100, 0.000)

    fun aimEnvelope(age: Double): Double {
        if (!age.isFinite() || age <= 0.0 || age >= AIM_END_SECONDS) return 0.0
        // This never yields -1 here, because age is below 0.5, the last key time. For example, age
        // 0.1 gives index 2, the 0.065..0.130 segment.
        val index = times.indexOfFirst { it > age } - 1
        val phase = ((age - times[index]) / (times[index + 1] - times[index])).coerceIn(0.0, 1.0)
        // Smoothstep eases each segment. At age 0.0975 the phase is 0.5, giving 1.0 + (0.76 - 1.0)
        // * 0.5 = 0.88.
        val smooth = phase * phase * (3 - 2 * phase)
        return amounts[index] + (amounts[index + 1] - amounts[index]) * smooth
    }

    // A smoothstep attack followed by a cubic recovery, plus a damped 10 Hz
    // wobble that is gated in during the attack and faded out by the end.
    fun cameraKick(age: Double, side: Double): Vec2 {
        if (!age.isFinite() || !side.isFinite() || age <= 0.0 || age >= CAMERA_END_SECONDS) return Vec2.ZERO
        val impact = if (age < CAMERA_ATTACK_SECONDS) {
            val phase = age / CAMERA_ATTACK_SECONDS
            phase * phase * (3 - 2 * phase)
        } else {
            // The phase runs from 1 at the end of the attack down to 0 at 0.42 s. Cubing it makes
            // the kick drop fast at first.
            val phase = (CAMERA_END_SECONDS - age) / (CAMERA_END_SECONDS - CAMERA_ATTACK_SECONDS)
            phase * phase * phase
        }
        val gate = (age / CAMERA_ATTACK_SECONDS).coerceAtMost(1.0)
        val residual =
            sin((age - CAMERA_ATTACK_SECONDS) * 2 * PI * 10.0) * exp(-age * 9.0) *
                gate * ((CAMERA_END_SECONDS - age) / CAMERA_END_SECONDS).coerceIn(0.0, 1.0)
        // The vertical kick is negative, up to 1.1 at full impact. The side value sets the
        // horizontal amount and its sign.
        return Vec2(
            (side * impact + residual * 0.22).toFloat(),
            (-1.1 * impact + residual * 0.15).toFloat(),
        )
    }
}
