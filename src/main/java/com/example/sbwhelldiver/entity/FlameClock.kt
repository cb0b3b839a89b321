/*
 * Tick-driven state machine for the flame sentry: advance is called with the current tick and
 * returns true on each tick a jet should fire. A target starts a 20-tick ignition, after which
 * jets follow at the configured rate, while short ammo or 240 target-free ticks send it back to
 * OFF. save and restore keep times relative to now, so remaining delays survive a reload.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.config.TurretConfigs
import net.minecraft.nbt.CompoundTag

// Ignition, idle and jet timing of the flame sentry, in server ticks.
class FlameClock {
    enum class State { OFF, IGNITING, READY, SPRAYING }

    var state = State.OFF
        private set
    private var readyAt = 0L
    private var lastCombat = 0L
    private var nextJet = 0.0

    companion object {
        const val IGNITION_TICKS = 20
        const val IDLE_TICKS = 240   // 12 s without a target stops preheating
        const val AMMO_PER_JET = 2
        // Read from the flame_sentry config on every access.
        val JET_INTERVAL: Double get() = 1_200.0 / TurretConfigs.get("flame_sentry").rpm.get()
        val DIRECT_DAMAGE_PER_JET: Float get() = TurretConfigs.get("flame_sentry").damage.get().toFloat()
        val RANGE get() = TurretConfigs.get("flame_sentry").range!!.get()
    }

    fun advance(now: Long, hasTarget: Boolean, aligned: Boolean, ammo: Int): Boolean {
        if (ammo < AMMO_PER_JET) {
            reset()
            return false
        }
        if (state == State.OFF) {
            if (!hasTarget) return false
            state = State.IGNITING
            readyAt = now + IGNITION_TICKS
            nextJet = readyAt.toDouble()
            lastCombat = now
        }
        if (hasTarget) lastCombat = now
        if (!hasTarget && now - lastCombat >= IDLE_TICKS) {
            reset()
            return false
        }
        if (now < readyAt) {
            state = State.IGNITING
            return false
        }
        // Alignment is needed only to start spraying; once SPRAYING, the jet keeps going while any
        // target remains even if the aim drifts.
        state = if (hasTarget && (aligned || state == State.SPRAYING)) State.SPRAYING else State.READY
        if (state != State.SPRAYING || now < nextJet) return false
        val overflow = now - nextJet
        // Skip missed jets after a stutter instead of synchronously catching
        // up many impact passes in one server tick.
        nextJet = now + JET_INTERVAL - if (overflow in 0.0..<1.0) overflow else 0.0
        return true
    }

    fun reset() {
        state = State.OFF
        readyAt = 0L
        lastCombat = 0L
        nextJet = 0.0
    }

    fun save(tag: CompoundTag, now: Long) {
        tag.putInt("FlameState", state.ordinal)
        tag.putLong("FlameWarmupLeft", (readyAt - now).coerceIn(0, IGNITION_TICKS.toLong()))
        tag.putLong("FlameIdleAge", (now - lastCombat).coerceIn(0, IDLE_TICKS.toLong()))
        tag.putDouble("FlameJetLeft", (nextJet - now).coerceIn(0.0, 1_200.0))
    }

    fun restore(tag: CompoundTag, now: Long) {
        state = State.entries[tag.getInt("FlameState").coerceIn(0, State.entries.lastIndex)]
        readyAt = now + tag.getLong("FlameWarmupLeft").coerceIn(0, IGNITION_TICKS.toLong())
        lastCombat = now - tag.getLong("FlameIdleAge").coerceIn(0, IDLE_TICKS.toLong())
        nextJet = now + (tag.getDouble("FlameJetLeft").takeIf(Double::isFinite) ?: 0.0)
            .coerceIn(0.0, 1_200.0)
    }
}
