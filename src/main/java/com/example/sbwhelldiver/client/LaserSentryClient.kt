package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import java.util.WeakHashMap
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Client-only presentation for laser sentries: edge-triggered sound cues,
 * overheat visuals and endpoint particles. Per-entity state is kept in a
 * WeakHashMap that clear() empties.
 */
object LaserSentryClient {

    /**
     * Last values seen per sentry, so each cue fires only on a change rather than every tick.
     */
    private class State {
        var phase = LaserClock.State.OFF
        var alarm = false
        var hotFiring = false
        var exploded = false
    }

    private val states = WeakHashMap<SentryHellpodEntity, State>()

    /** Schedule the sound cue for a laser animation event. */
    private fun cue(sentry: SentryHellpodEntity, event: String) {
        SoundTimeline.schedule(sentry, "animation.laser.$event", group = "laser_$event")
    }

    fun tick(sentry: SentryHellpodEntity) {
        val s = states.getOrPut(sentry) { State() }
        // Outside the active phase the laser counts as off, so leaving active sends the stop cues
        // for whatever was running.
        val phase = if (sentry.phase == AbstractHellpodEntity.Phase.ACTIVE) sentry.laserState
                    else LaserClock.State.OFF

        if (phase != s.phase) {
            // The stop cues for the old phase go out before the start cue of the new one, and the
            // pending start cue is cancelled so it cannot sound after its stop.
            if (s.phase == LaserClock.State.FIRING) {
                SoundTimeline.cancel(sentry, "laser_fire_start")
                cue(sentry, "fire_stop")
            }
            if (s.phase == LaserClock.State.WARMING) {
                SoundTimeline.cancel(sentry, "laser_warmup")
                cue(sentry, "warmup_stop")
            }
            when (phase) {
                LaserClock.State.WARMING -> cue(sentry, "warmup")
                LaserClock.State.FIRING -> cue(sentry, "fire_start")
                LaserClock.State.OVERLOADED -> {
                    cue(sentry, "overheat")
                    sentry.animationInstance?.context?.playAnimation(
                        "animation.laser.overheat", AnimationPlayType.PLAY_ONCE_HOLD, 0
                    )
                }
                else -> {}
            }
            // Self-destruct: the overloaded sentry has gone spent.
            if (s.phase == LaserClock.State.OVERLOADED && sentry.phase == AbstractHellpodEntity.Phase.SPENT && !s.exploded) {
                cue(sentry, "self_destruct")
                s.exploded = true
            }
            s.phase = phase
        }

        // Alarm cue follows the sentry's laser alarm while it is active.
        val alarm = sentry.phase == AbstractHellpodEntity.Phase.ACTIVE && sentry.laserAlarm
        if (alarm != s.alarm) {
            // Leaving the alarm cancels a still-scheduled start cue before the stop cue, so the
            // two never overlap.
            if (alarm) cue(sentry, "alarm_start") else { SoundTimeline.cancel(sentry, "laser_alarm_start"); cue(sentry, "alarm_stop") }
            s.alarm = alarm
        }
        // Hot firing: the laser fires while the alarm is up.
        val hotFiring = alarm && phase == LaserClock.State.FIRING
        if (hotFiring != s.hotFiring) {
            if (hotFiring) cue(sentry, "heat_fire_start") else { SoundTimeline.cancel(sentry, "laser_heat_fire_start"); cue(sentry, "heat_fire_stop") }
            s.hotFiring = hotFiring
        }
        // Overheat visual while the alarm is up, stronger when overloaded.
        if (alarm) {
            // The overheat strength is 5 while overloaded and 2 otherwise.
            LaserPostVisual.overheat(sentry, if (phase == LaserClock.State.OVERLOADED) 5 else 2)
        }

        // Every other tick while firing, one particle at the beam end when the beam is short of full length.
        if (phase == LaserClock.State.FIRING && sentry.beamLength < 199f && sentry.f_19797_ % 2 == 0) {
            val eye = beamOrigin(sentry, 1f)
            val end = eye.m_82549_(sentry.getShootVec("Main", 1f).m_82541_().m_82490_(sentry.beamLength.toDouble()))
            sentry.m_9236_().m_7106_(ParticleTypes.f_123810_, end.f_82479_, end.f_82480_, end.f_82481_, 0.0, 0.01, 0.0)
        }
    }

    /** World-space start of the laser beam: the main shoot position, pulled back
     *  along the shoot direction by the laser backoff. */
    fun beamOrigin(sentry: SentryHellpodEntity, partial: Float): Vec3 =
        sentry.getShootPos("Main", partial)
            .m_82546_(sentry.getShootVec("Main", partial).m_82541_().m_82490_(sentry.laserBackoff.toDouble()))

    /**
     * Null unless the sentry is active, firing and has a positive beam length; the box is the
     * beam's bounding box grown by 0.18 on every side.
     */
    fun beamBounds(sentry: SentryHellpodEntity, partial: Float): AABB? {
        if (sentry.phase != AbstractHellpodEntity.Phase.ACTIVE || sentry.laserState != LaserClock.State.FIRING || sentry.beamLength <= 0f) return null
        val start = beamOrigin(sentry, partial)
        val end = start.m_82549_(sentry.getShootVec("Main", partial).m_82541_().m_82490_(sentry.beamLength.toDouble()))
        return AABB(start, end).m_82400_(0.18)
    }

    /**
     * Drops all per-sentry state; the next tick of each sentry starts again from off with no
     * alarm.
     */
    fun clear() { states.clear() }
}
