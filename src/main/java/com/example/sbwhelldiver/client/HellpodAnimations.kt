/*
 * Drives the client-side animation clips, sounds and jet particles of hellpod entities from a
 * per-tick call, keeping a remembered State for each entity in a weak map so that most work
 * happens only when the entity's flags differ from what was last applied. tick first starts or
 * cancels the descent audio, depending on whether the pod is falling before its impact deadline.
 * It then swaps clips on a phase change and runs the braking jet. Per-type effect clients and
 * sentry weapon handling follow, and SoundTimeline is advanced last. Without an animation context,
 * only the audio steps run.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.atsuishio.superbwarfare.client.animation.entity.VehicleAnimationContext
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import java.util.WeakHashMap

object HellpodAnimations {

    /**
     * Client-side memory for one pod; the boolean latches make one-shot sounds fire once, and jet
     * is 0 for no jet clip, 1 while IGNITE plays and 2 once the BURN loop runs.
     */
    private class State {
        var phase: AbstractHellpodEntity.Phase? = null
        var jet = 0
        var firing = false
        var spinning = false
        var reloading = false
        /**
         * Last shotSerial handled; it is seeded when the State is created so shots fired before
         * this client first saw the entity are not replayed.
         */
        var serial = 0
        var entryStopped = false
        var entryStarted = false
        var impactStarted = false
        var playerRetroStarted = false
        var playerRetroLoop = false
    }

    /**
     * Weak keys let an entry go once nothing else references its entity; clear empties it
     * explicitly.
     */
    private val states = WeakHashMap<AbstractHellpodEntity, State>()
    private const val IGNITE = "animation.hellpod.retro_ignite"
    private const val BURN = "animation.hellpod.retro_burn"
    private const val SHUTDOWN = "animation.hellpod.retro_shutdown"
    private const val DEPLOYED = "animation.helldiver.deployed"
    private const val DESTROYED = "animation.helldiver.destroyed"
    private const val RETRACTED = "animation.helldiver.retracted"

    fun tick(entity: AbstractHellpodEntity) {
        val state = states.getOrPut(entity) { State().apply { serial = entity.shotSerial } }
        // Scheduled flights use flightSampleTime unless it is NaN; every other case falls back to
        // the value read through the entity's m_9236_().
        val flightTime = if (entity.scheduledFlight && !entity.flightSampleTime.isNaN())
            entity.flightSampleTime else entity.m_9236_().m_46467_().toDouble()
        // For example, with impactDeadline 100 a scheduled pod at flightTime 99.5 can start, but
        // at 100 it cannot; unscheduled pods only need to be FALLING.
        val canStart = entity.phase == AbstractHellpodEntity.Phase.FALLING &&
            (!entity.scheduledFlight || flightTime < entity.impactDeadline)
        if (canStart && !state.entryStarted) {
            state.entryStarted = true
            // Other pods, including player pods owned by someone else, take the preview clip's
            // cues up to time 0.3, while the local player's pod uses its own entry cues; the
            // "entry" group lets stopDescentAudio cancel them.
            val entryCues = if (
                entity !is PlayerHellpodEntity ||
                !PlayerDropClient.belongsToLocalPlayer(entity)
            ) {
                SoundTimeline.cues(entity, "animation.hellpod.retro_landing_preview")
                    .filter { it.time <= 0.3 }
            } else {
                PlayerDropAudio.entryCues
            }
            SoundTimeline.schedule(entity, entryCues, entity.phaseAge, "entry", true)
        }
        // Latched so the stop runs once, even for a pod whose entry audio never started.
        if (!canStart && !state.entryStopped) {
            stopDescentAudio(entity); state.entryStopped = true
        }
        // A scheduled pod gets its impact sound as soon as the deadline passes, even while still
        // FALLING; impactStarted keeps the phase branch below from scheduling it again.
        if (state.entryStarted && entity.scheduledFlight && flightTime >= entity.impactDeadline &&
            !state.impactStarted
        ) { state.impactStarted = true; SoundTimeline.schedule(entity, "animation.hellpod.impact") }
        // Ignition cues are offset by brakeAge, and the loop start goes in the same "player_retro"
        // group so stopDescentAudio cancels both.
        if (canStart && entity.braking && entity is PlayerHellpodEntity) {
            if (!state.playerRetroStarted) {
                SoundTimeline.schedule(
                    entity, PlayerDropAudio.ignitionCues(entity),
                    entity.brakeAge, "player_retro", true
                )
                state.playerRetroStarted = true
            }
            if (!state.playerRetroLoop) {
                SoundTimeline.schedule(
                    entity, "animation.hellpod.audio_retro_loop_start", group = "player_retro"
                )
                state.playerRetroLoop = true
            }
        }
        val ctx = entity.animationInstance?.context
        // state.phase is left unchanged here, so the phase branch runs once a context appears,
        // with initial still true if it never ran before.
        if (ctx == null) { SoundTimeline.tick(entity); return }
        if (state.phase != entity.phase) {
            // catchUp is passed as false for the phase found on first sight and true for a
            // transition seen live.
            val initial = state.phase == null
            if (entity.phase != AbstractHellpodEntity.Phase.FALLING) {
                stopDescentAudio(entity)
                // Leaving FALLING straight for any phase but IMPACT would otherwise skip the
                // impact sound, which only the IMPACT branch schedules.
                if (state.phase == AbstractHellpodEntity.Phase.FALLING &&
                    entity.phase != AbstractHellpodEntity.Phase.IMPACT && !state.impactStarted
                ) { state.impactStarted = true; SoundTimeline.schedule(entity, "animation.hellpod.impact") }
            }
            // Every pod, spin and reload clip is stopped so that only the new phase's clip is left
            // playing.
            stopPod(ctx, entity)
            if (state.firing) stopFiring(entity, ctx, state)
            // Only the spin_down sound is scheduled here; its clip is stopped just after.
            if (state.spinning) ctx.animations.keys.firstOrNull { it.endsWith(".spin_down") }
                ?.let { SoundTimeline.schedule(entity, it) }
            ctx.stopAnimation("Main", 0); ctx.animations.keys.filter {
                it.endsWith(".reload") || it.endsWith(".spin_up") || it.endsWith(".spin_down")
            }.forEach { ctx.stopAnimation(it, 0) }
            state.reloading = false
            state.spinning = false
            when (entity.phase) {
                AbstractHellpodEntity.Phase.FALLING -> ctx.playAnimation(
                    entity.packedAnimation, AnimationPlayType.LOOP, 0
                )
                AbstractHellpodEntity.Phase.IMPACT -> {
                    ctx.playAnimation("animation.hellpod.impact", AnimationPlayType.PLAY_ONCE_HOLD, 0)
                    stopDescentAudio(entity)
                    if (!state.impactStarted) {
                        state.impactStarted = true
                        SoundTimeline.schedule(
                            entity, "animation.hellpod.impact", entity.phaseAge, catchUp = !initial
                        )
                    }
                }
                AbstractHellpodEntity.Phase.DEPLOYING -> {
                    AnimationTiming.play(
                        ctx, entity.deployAnimation, AnimationPlayType.PLAY_ONCE_HOLD, entity.phaseAge
                    )
                    SoundTimeline.schedule(
                        entity, entity.deployAnimation, entity.phaseAge, catchUp = !initial
                    )
                }
                AbstractHellpodEntity.Phase.ACTIVE -> {
                    if ((entity as? HmgEmplacementEntity)?.awaitingFirstMount == true) {
                        ctx.playAnimation("animation.hmg.waiting", AnimationPlayType.LOOP, 0)
                    } else {
                        ctx.playAnimation(DEPLOYED, AnimationPlayType.LOOP, 0)
                    }
                    // On first sight in ACTIVE, serial is synced so earlier shots are not replayed
                    // by weapon.
                    if (initial) state.serial = entity.shotSerial
                }
                AbstractHellpodEntity.Phase.RETRACTING -> {
                    AnimationTiming.play(
                        ctx, entity.retractAnimation, AnimationPlayType.PLAY_ONCE_HOLD, entity.phaseAge
                    )
                    SoundTimeline.schedule(
                        entity, entity.retractAnimation, entity.phaseAge, catchUp = !initial
                    )
                }
                AbstractHellpodEntity.Phase.DONE -> ctx.playAnimation(RETRACTED, AnimationPlayType.LOOP, 0)
                AbstractHellpodEntity.Phase.DESTROYED -> {
                    ctx.playAnimation(DEPLOYED, AnimationPlayType.LOOP, 0)
                }
                AbstractHellpodEntity.Phase.SPENT -> AnimationTiming.play(
                    ctx, DESTROYED, AnimationPlayType.PLAY_ONCE_HOLD, entity.phaseAge
                )
            }
            state.phase = entity.phase
            // Resetting jet makes the braking block pick a clip afresh after any phase change.
            state.jet = 0
        }
        // For example, braking found at brakeAge 4 plays IGNITE from offset 4 and sets jet 1, then
        // at brakeAge 9 it swaps to the BURN loop; found at 12, BURN starts directly.
        if (canStart && entity.braking) {
            if (state.jet == 0) {
                ctx.stopAnimation(entity.packedAnimation, 0)
                val clip = if (entity.brakeAge >= 9) BURN else IGNITE
                AnimationTiming.play(
                    ctx, clip,
                    if (clip == BURN) AnimationPlayType.LOOP else AnimationPlayType.PLAY_ONCE_HOLD,
                    if (clip == IGNITE) entity.brakeAge else 0
                )
                state.jet = if (clip == BURN) 2 else 1
            }
            if (state.jet == 1 && entity.brakeAge >= 9) {
                ctx.stopAnimation(IGNITE, 0); ctx.playAnimation(BURN, AnimationPlayType.LOOP, 0)
                state.jet = 2
            }
            // Player pods only emit exhaust once the brake has been running for a few ticks.
            if (entity !is PlayerHellpodEntity || entity.brakeAge >= 6) {
                // nozzleDirections is read at the same index, so it must hold at least as many
                // entries as nozzles; each nozzle emits three jet samples per tick and smoke on
                // even values of f_19797_.
                entity.profile.nozzles.forEachIndexed { i, nozzle ->
                    val flight = entity.profile.nozzleDirections[i]
                    for (sample in 0 until 3) {
                        HellpodJetParticle.emit(entity, nozzle, sample, flight)
                    }
                    if (entity.f_19797_ % 2 == 0) {
                        HellpodJetParticle.emitSmoke(entity, nozzle, flight)
                    }
                }
            }
        }
        if (entity is SentryHellpodEntity && entity.profile.isTesla)
            TeslaTowerClient.tick(entity)
        if (entity is SentryHellpodEntity && entity.profile.isLaser)
            LaserSentryClient.tick(entity)
        if (entity is SentryHellpodEntity && entity.profile.isFlame)
            FlameSentryClient.tick(entity)
        // Flame, laser and Tesla sentries are left to their own clients; only the other sentry
        // kinds go through weapon, and only while ACTIVE.
        if (entity.phase == AbstractHellpodEntity.Phase.ACTIVE && entity is SentryHellpodEntity &&
            !entity.profile.isFlame && !entity.profile.isLaser && !entity.profile.isTesla
        ) weapon(entity, ctx, state)
        if (entity is MineDispenserEntity)
            MineDispenserClient.tick(entity)
        if (entity is HmgEmplacementEntity)
            HmgClient.tickEffects(entity)
        SoundTimeline.tick(entity)
    }

    /**
     * Cancels both scheduled descent groups and stops playing sounds by name prefix, passing 2 for
     * player pods and 0 for others.
     */
    private fun stopDescentAudio(entity: AbstractHellpodEntity) {
        SoundTimeline.cancel(entity, "entry")
        SoundTimeline.cancel(entity, "player_retro")
        SoundTimeline.stopMatching(
            entity, if (entity is PlayerHellpodEntity) 2 else 0
        ) { it.startsWith("sfx_hellpod_entry_") || it.startsWith("sfx_hellpod_player_") ||
            it.startsWith("sfx_hellpod_retro") || it.startsWith("sfx_hellpod_thruster") }
    }

    private fun stopPod(ctx: VehicleAnimationContext<*>, entity: AbstractHellpodEntity) {
        listOf(
            entity.packedAnimation, entity.deployAnimation, entity.retractAnimation, IGNITE, BURN, SHUTDOWN,
            "animation.hellpod.impact", DEPLOYED, RETRACTED, DESTROYED,
            "animation.hmg.waiting", "animation.hmg.first_mount"
        ).forEach { ctx.stopAnimation(it, 0) }
    }

    /**
     * Applies reload, gatling spin and firing changes to the clips by comparing the sentry's flags
     * with state, matching clips by key suffix.
     */
    private fun weapon(
        entity: SentryHellpodEntity, ctx: VehicleAnimationContext<*>, state: State
    ) {
        val reload = ctx.animations.keys.firstOrNull { it.endsWith(".reload") }
        if (entity.reloading != state.reloading) {
            // Starting a reload ends any firing loop and the Main clip first, then plays the
            // reload clip offset by reloadAge.
            if (entity.reloading) {
                if (state.firing) stopFiring(entity, ctx, state)
                ctx.stopAnimation("Main", 0)
                if (reload != null) AnimationTiming.play(
                    ctx, reload, AnimationPlayType.PLAY_ONCE_HOLD, entity.reloadAge
                )
            } else reload?.let { ctx.stopAnimation(it, 0) }
            state.reloading = entity.reloading
        }
        if (entity.profile.isGatling && entity.spinning != state.spinning) {
            val up = ctx.animations.keys.firstOrNull { it.endsWith(".spin_up") }
            val down = ctx.animations.keys.firstOrNull { it.endsWith(".spin_down") }
            up?.let { ctx.stopAnimation(it, 0) }
            down?.let { ctx.stopAnimation(it, 0) }
            (if (entity.spinning) up else down)?.let {
                ctx.playAnimation(it, AnimationPlayType.PLAY_ONCE_STOP, 0)
                SoundTimeline.schedule(entity, it)
            }
            state.spinning = entity.spinning
        }
        if (entity.profile.isRocket || entity.profile.isCannon ||
            entity.profile.isMortar
        ) {
            // Shots since the last call are replayed one fire each, clamped to 0..4; a serial jump
            // from 10 to 17 gives four, and a drop gives none.
            var remaining = (entity.shotSerial - state.serial).coerceIn(0, 4)
            while (remaining-- > 0) {
                ctx.fire("Main", 0)
                SoundTimeline.schedule(entity, "animation.Main.fire")
            }
        } else if (entity.firingRecently != state.firing) {
            if (entity.firingRecently) {
                ctx.animations.keys.firstOrNull { it.endsWith(".fire_loop") }
                    ?.let { ctx.playAnimation(it, AnimationPlayType.LOOP, 0) }
                SoundTimeline.schedule(entity, "animation.sentry.audio_fire_start", group = "fire_start")
                state.firing = true
            } else stopFiring(entity, ctx, state)
        }
        // Updated on every call, so shots beyond the clamp of four are dropped rather than carried
        // over.
        state.serial = entity.shotSerial
    }

    /**
     * Cancels a pending start sound through its "fire_start" group before scheduling the stop
     * sound, so a short burst does not play the start sound after the stop.
     */
    private fun stopFiring(
        entity: AbstractHellpodEntity, ctx: VehicleAnimationContext<*>, state: State
    ) {
        ctx.animations.keys.filter { it.endsWith(".fire_loop") }.forEach { ctx.stopAnimation(it, 0) }
        SoundTimeline.cancel(entity, "fire_start")
        SoundTimeline.schedule(entity, "animation.sentry.audio_fire_stop")
        state.firing = false
    }

    /**
     * After this, every pod gets a fresh State on its next tick, which marks its phase as first
     * seen and reseeds serial.
     */
    fun clear() {
        states.clear(); SoundTimeline.clear(); FlameSentryClient.clear()
        LaserSentryClient.clear(); TeslaTowerClient.clear()
    }
}
