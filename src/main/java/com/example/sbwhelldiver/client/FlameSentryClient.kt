/*
 * Drives a flame sentry's client effects each tick by comparing its flame phase with the one
 * stored for it. On each change it schedules sound cues, it spawns smoke while igniting, and it
 * counts samples in three public counters. Phase counts as OFF unless the sentry is ACTIVE. States
 * are held weakly per entity, and clear() forgets them all.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModParticles
import net.minecraft.client.Minecraft
import java.util.WeakHashMap

object FlameSentryClient {
    private class State {
        var phase: FlameClock.State = FlameClock.State.OFF
    }

    private val states = WeakHashMap<SentryHellpodEntity, State>()
    var smokeSamples = 0
        private set
    var flameSamples = 0
        private set
    var sootSamples = 0
        private set

    private fun cue(sentry: SentryHellpodEntity, event: String) {
        SoundTimeline.schedule(sentry, "animation.flame.$event", group = "flame_$event")
    }

    /**
     * A newly seen sentry starts from OFF, so one first met while spraying still gets
     * cooldown_stop and fire_start.
     */
    fun tick(sentry: SentryHellpodEntity) {
        val phase = if (sentry.phase == AbstractHellpodEntity.Phase.ACTIVE) sentry.flameState else FlameClock.State.OFF
        val state = states.getOrPut(sentry) { State() }
        val previous = state.phase
        state.phase = phase
        if (phase != previous) {
            if (previous == FlameClock.State.SPRAYING) {
                // Same group as the fire_start cue, dropping any part of it still pending.
                SoundTimeline.cancel(sentry, "flame_fire_start")
                cue(sentry, "fire_stop")
                cue(sentry, "cooldown_start")
            }
            if (phase == FlameClock.State.IGNITING) cue(sentry, "ignition")
            if (phase == FlameClock.State.SPRAYING) {
                cue(sentry, "cooldown_stop")
                cue(sentry, "fire_start")
            }
            if (phase == FlameClock.State.OFF) cue(sentry, "cooldown_stop")
        }
        // Runs on every call, before the phase-based returns.
        sootSamples += FlameJetVisual.tick(sentry)
        if (phase == FlameClock.State.SPRAYING) {
            flameSamples++
            return
        }
        if (phase != FlameClock.State.IGNITING) return
        val origin = sentry.getShootPos("Main", 1.0f)
        val forward = sentry.getShootVec("Main", 1.0f).normalize()
        // Puffs at 0, 0.12, 0.24 and 0.36 along the aim, drifting forward with a slight rise;
        // smokeSamples grows by 4 per igniting tick.
        repeat(4) { index ->
            val point = origin.add(forward.scale(index * 0.12))
            val vel = forward.scale(0.12).add(0.0, 0.005, 0.0)
            Minecraft.getInstance().particleEngine.createParticle(ModParticles.IGNITION_SMOKE.get(), point.x, point.y, point.z, vel.x, vel.y, vel.z)
            smokeSamples++
        }
    }

    fun clear() = states.clear()
}
