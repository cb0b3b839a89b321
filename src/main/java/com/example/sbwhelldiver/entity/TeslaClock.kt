/*
 * Tick-driven cycle for the tesla tower through IDLE, CHARGING and COOLDOWN, reporting when a
 * charge completes. advance is meant to be called once per tick with whether a target exists, and
 * it returns true only on the tick a charge finishes. Each phase lasts 600/rpm ticks, so at 20
 * ticks per second a charge and a cooldown together give rpm discharges a minute. Fractional phase
 * lengths are handled by carrying leftovers between phases, and all three fields round-trip
 * through NBT.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.config.TurretConfigs
import net.minecraft.nbt.CompoundTag
import kotlin.math.ceil

class TeslaClock {
    enum class State { IDLE, CHARGING, COOLDOWN }

    var state = State.IDLE
        private set
    var age = 0
        private set
    /**
     * Part of a tick already used by the previous phase's overshoot, kept in [0, 1).
     */
    private var cadenceError = 0.0

    /**
     * For example, rpm 80 gives 7.5 ticks.
     */
    private val phaseDuration: Double
        get() = 600.0 / TurretConfigs["tesla_tower"].rpm.get().toDouble()

    // Carries the fractional overshoot of a phase into the next one to keep the cadence exact
    private fun phaseComplete(): Boolean {
        age += 1
        // With 7.5-tick phases and no carry, a phase ends at age 8 and carries 0.5. The next ends
        // at age 7 with carry 0, so phases alternate 8 and 7 ticks. The 1e-9 keeps floating-point
        // error from missing an exact hit.
        if (age + cadenceError + 1.0e-9 < phaseDuration) return false
        cadenceError = (age + cadenceError - phaseDuration).coerceIn(0.0, 1.0 - 1.0e-9)
        return true
    }

    /** Returns true when a discharge boundary is reached. */
    fun advance(hasTarget: Boolean): Boolean {
        when (state) {
            // Entering CHARGING makes no progress on this tick; counting starts on the next call.
            State.IDLE -> if (hasTarget) {
                state = State.CHARGING
                age = 0
            }

            State.CHARGING -> {
                // Losing the target mid-charge aborts the charge and drops the carried fraction.
                if (!hasTarget) {
                    reset()
                    return false
                }
                if (phaseComplete()) {
                    state = State.COOLDOWN
                    age = 0
                    return true
                }
            }

            // Cooldown runs out whether or not a target exists, then recharges at once if one is
            // present.
            State.COOLDOWN -> if (phaseComplete()) {
                state = if (hasTarget) State.CHARGING else State.IDLE
                age = 0
            }
        }
        return false
    }

    fun reset() {
        state = State.IDLE
        age = 0
        cadenceError = 0.0
    }

    fun save(tag: CompoundTag) {
        tag.putInt("TeslaState", state.ordinal)
        tag.putInt("TeslaAge", age)
        tag.putDouble("TeslaCadenceError", cadenceError)
    }

    fun restore(tag: CompoundTag) {
        state = State.entries[tag.getInt("TeslaState").coerceIn(0, 2)]
        // Age is clamped below the longest phase, in whole ticks, under the current config.
        age = tag.getInt("TeslaAge").coerceIn(0, maxOf(CHARGE_TICKS, COOLDOWN_TICKS) - 1)
        cadenceError = tag.getDouble("TeslaCadenceError").let {
            // NaN or infinite values reset the carry to zero.
            if (it.isFinite()) it.coerceIn(0.0, 1.0 - 1.0e-9) else 0.0
        }
    }

    companion object {
        val CHARGE_TICKS: Int
            get() = ceil(600.0 / TurretConfigs["tesla_tower"].rpm.get().toDouble()).toInt().coerceAtLeast(1)

        val COOLDOWN_TICKS: Int
            get() = CHARGE_TICKS

        val MAIN_RANGE
            get() = TurretConfigs["tesla_tower"].range!!.get()

        val JUMP_RANGE
            get() = TurretConfigs["tesla_tower"].jumpRange!!.get()

        val MAX_VICTIMS
            get() = TurretConfigs["tesla_tower"].maxVictims!!.get()

        val DAMAGE: Float
            get() = TurretConfigs["tesla_tower"].damage.get().toFloat()

        const val STUN_TICKS = 2
    }
}
