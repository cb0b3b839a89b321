/*
 * Runs a laser sentry's firing cycle tick by tick as a state machine with heat. A target starts a
 * warmup, and firing begins once the sentry is warmed up and aligned. Heat builds while firing,
 * and reaching maximum heat locks the clock into an overload fuse. advance expects one call per
 * tick, since per-second rates are divided by 20; it returns true only on firing ticks and sets
 * damagePulse on the ticks that deal damage. stop cancels firing but never ends an overload, and
 * save and restore carry every field through NBT, clamping what is read back.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.config.TurretConfigs
import net.minecraft.nbt.CompoundTag

class LaserClock {
    enum class State {
        OFF,
        WARMING,
        FIRING,
        OVERLOADED
    }

    var state = State.OFF
        private set
    var heat = 0.0
        private set
    var warmupLeft = 0
        private set
    var fuseLeft = 0
        private set
    private var damageTick = 0.0
    var damagePulse = false
        private set

    /**
     * The warning threshold is 80% of max heat; the epsilon keeps float rounding from missing an
     * exact match.
     */
    val alarm: Boolean
        get() = heat >= WARNING_HEAT - 1e-6

    val destroyNow: Boolean
        get() = state == State.OVERLOADED && fuseLeft <= 0

    fun advance(hasTarget: Boolean, aligned: Boolean, coolingPerSecond: Double): Boolean {
        damagePulse = false
        // An overload ignores targets and cooling, and nothing in this class leaves it; the fuse
        // only counts down until destroyNow turns true.
        if (state == State.OVERLOADED) {
            fuseLeft--
            return false
        }
        if (!hasTarget) {
            state = State.OFF
            warmupLeft = 0
            damageTick = 0.0
            heat = (heat - coolingPerSecond / 20.0).coerceAtLeast(0.0)
            return false
        }
        if (state == State.OFF) {
            state = State.WARMING
            warmupLeft = WARMUP_TICKS
        }
        // Warmup ticks still cool: with coolingPerSecond 5.0, heat drops 0.25 per tick.
        if (warmupLeft > 0) {
            warmupLeft--
            heat = (heat - coolingPerSecond / 20.0).coerceAtLeast(0.0)
            return false
        }
        // Once firing, the beam keeps firing even if aim drifts, so alignment is needed only to
        // start.
        if (state == State.FIRING || aligned) {
            state = State.FIRING
            heat = (heat + HEAT_PER_SECOND / 20.0).coerceAtMost(MAX_HEAT)
            if (heat >= MAX_HEAT - 1e-6) {
                heat = MAX_HEAT
                state = State.OVERLOADED
                fuseLeft = FUSE_TICKS
                return false
            }
            // With rpm 240 the cooldown becomes 5, then steps 4, 3, 2, 1, 0, so a pulse lands on
            // every fifth firing tick.
            if (damageTick <= 1e-9) {
                damagePulse = true
                // 1200 ticks per minute divided by rounds per minute gives ticks between pulses.
                damageTick += 1200.0 / settings.rpm.get().toDouble()
            }
            damageTick -= 1.0
            return true
        }
        heat = (heat - coolingPerSecond / 20.0).coerceAtLeast(0.0)
        return false
    }

    fun stop() {
        if (state != State.OVERLOADED) {
            state = State.OFF
            warmupLeft = 0
            damageTick = 0.0
            damagePulse = false
        }
    }

    fun save(tag: CompoundTag) {
        tag.putInt("LaserState", state.ordinal)
        tag.putDouble("LaserHeat", heat)
        tag.putInt("LaserWarmup", warmupLeft)
        tag.putInt("LaserFuse", fuseLeft)
        tag.putDouble("LaserPulseCooldown", damageTick)
    }

    fun restore(tag: CompoundTag) {
        val states = State.entries
        state = states[tag.getInt("LaserState").coerceIn(0, states.lastIndex)]
        val restoredHeat = tag.getDouble("LaserHeat")
        heat = if (restoredHeat.isFinite()) restoredHeat.coerceIn(0.0, MAX_HEAT) else 0.0
        warmupLeft = tag.getInt("LaserWarmup").coerceIn(0, WARMUP_TICKS)
        fuseLeft = tag.getInt("LaserFuse").coerceIn(0, FUSE_TICKS)
        damageTick = if (tag.contains("LaserPulseCooldown")) {
            val raw = tag.getDouble("LaserPulseCooldown")
            (if (raw.isFinite()) raw else 0.0).coerceIn(-1.0, 1200.0)
        } else {
            // Older saves kept an integer tick counter instead of the cooldown.
            val legacy = tag.getInt("LaserDamageTick")
            // A saved counter of 2 becomes a cooldown of 3.0 ticks.
            if (legacy <= 0) 0.0 else (DAMAGE_INTERVAL_TICKS - legacy).toDouble().coerceIn(0.0, DAMAGE_INTERVAL_TICKS.toDouble())
        }
        // A save at max heat is forced into overload with a full fuse, which replaces any saved
        // fuse.
        if (heat >= MAX_HEAT - 1e-6 && state != State.OVERLOADED) {
            state = State.OVERLOADED
            fuseLeft = FUSE_TICKS
        }
    }

    companion object {
        /**
         * Each value here rereads the laser_sentry config on every access, so changed settings
         * apply to existing clocks.
         */
        private val settings get() = TurretConfigs.get("laser_sentry")
        val DIRECT_DAMAGE get() = settings.damage.get().toFloat()
        val MAX_HEAT get() = settings.maxHeat!!.get()
        val WARNING_HEAT get() = MAX_HEAT * 0.80
        val HEAT_PER_SECOND get() = settings.heatPerSecond!!.get()
        val SEEK_RANGE get() = settings.range!!.get()
        val BEAM_RANGE get() = settings.effectiveBeamRange()
        const val DAMAGE_INTERVAL_TICKS = 5
        const val WARMUP_TICKS = 10
        const val FUSE_TICKS = 20

        /**
         * Returns heat shed per second: the Nether or temperatures of 1.0 and above cool slowest
         * at 3.5, and temperatures of 0.15 and below cool fastest at 7.5.
         */
        fun coolingRate(nether: Boolean, temperature: Float): Double = when {
            nether || temperature >= 1.0f -> 3.5
            temperature <= 0.15f -> 7.5
            else -> 5.0
        }
    }
}
