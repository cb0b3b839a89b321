/*
 * Spins a rotor angle that speeds up and slows down, and counts the 120-degree slots it passes at
 * full speed.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.floor

class RotorClock {
    var angle = 0.0
    var speed = 0.0
    var lastSlotAngle = 0.0; private set

    /**
     * rpm 1200 gives max 120 per call, reached in 16 calls; each full-speed call then crosses one
     * slot.
     */
    fun advance(spin: Boolean, rpm: Int): Int {
        val maxSpeed = rpm.coerceIn(0, 4800) / 10.0
        speed = if (spin) (speed + maxSpeed / 16).coerceAtMost(maxSpeed)
        else (speed - maxSpeed / 12).coerceAtLeast(0.0)
        val before = floor((angle + 1.0e-8) / 120.0)
        angle += speed
        val after = floor((angle + 1.0e-8) / 120.0)
        lastSlotAngle = after * 120.0
        return if (spin && maxSpeed > 0.0 && speed >= maxSpeed - 1.0e-8) (after - before).toInt() else 0
    }
}
