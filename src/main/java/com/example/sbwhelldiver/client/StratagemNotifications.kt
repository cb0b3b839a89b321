/*
 * Drives client-side stratagem sound cues and a short "ready" reveal window. Each tick it compares
 * every loaded stratagem's current visual state with the previous tick's. It plays countdown
 * sounds for the last three seconds of an arriving or cooldown phase, and a ready sound when a
 * finished cooldown turns READY. Inbound countdown sounds are kept with the calls that started
 * them, so they fade out once those calls change. The renderer reads the recorded ready time
 * through visible and revealedArrows, and clear resets all state and stops any tracked inbound
 * sounds.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.stratagem.CallPhase
import com.example.sbwhelldiver.stratagem.StratagemDefinition
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.SoundManager
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import kotlin.math.ceil

object StratagemNotifications {
    private const val ARROW_TICKS = 3
    private const val READY_HOLD_TICKS = 20

    /**
     * Last tick's visual per stratagem id, used to detect the moment a cooldown that has already
     * ended becomes READY.
     */
    private val previous: LinkedHashMap<String, StratagemCooldownClient.Visual> = LinkedHashMap()
    /**
     * Time the ready transition was seen; the window lasts code.size * ARROW_TICKS +
     * READY_HOLD_TICKS, e.g. 4 arrows give 12 + 20 = 32 ticks.
     */
    private val completed: LinkedHashMap<String, Double> = LinkedHashMap()
    /**
     * Last announced ("phase:end", second) per id, so each countdown second plays once; a new end
     * time or phase makes a new key.
     */
    private val seconds: LinkedHashMap<String, Pair<String, Int>> = LinkedHashMap()
    internal val audioStarted: MutableMap<String, Int> = LinkedHashMap()
    internal val audioAllocated: MutableSet<String> = LinkedHashSet()
    internal val countedPhases: MutableSet<CallPhase> = LinkedHashSet()
    internal val countedSeconds: MutableMap<CallPhase, MutableSet<Int>> = LinkedHashMap()
    internal val audioFaded: MutableSet<String> = LinkedHashSet()
    /**
     * Tracks a started sound for up to 24 ticks to see whether the sound manager reports it
     * active.
     */
    private data class AudioProbe(val effect: String, val sound: UiSound, var ticks: Int = 0)
    private val probes: MutableList<AudioProbe> = mutableListOf()
    /**
     * calls maps each stratagem id to the arrival end time it had when the cue started.
     */
    private data class InboundCue(val sound: UiSound, val calls: Map<String, Long>)
    private val inbound: MutableList<InboundCue> = mutableListOf()

    fun clear() {
        inbound.forEach { it.sound.finish() }
        inbound.clear()
        previous.clear(); completed.clear(); seconds.clear(); probes.clear()
        audioStarted.clear(); audioAllocated.clear(); countedPhases.clear(); countedSeconds.clear(); audioFaded.clear()
    }

    fun tick(loadout: List<StratagemDefinition?>) {
        val mc = Minecraft.getInstance()
        // With no level loaded, the tick returns before touching any state.
        if (mc.level == null) return
        val time = StratagemCooldownClient.now()
        val ids = loadout.mapNotNull { it?.id }.toSet()
        // Forget state for stratagems no longer in the loadout.
        previous.keys.retainAll(ids); completed.keys.retainAll(ids); seconds.keys.retainAll(ids)
        var playReady = false
        val playCounts = linkedMapOf<String, MutableMap<String, Long>>()
        for (def in loadout.filterNotNull()) {
            val visual = StratagemCooldownClient.visual(def.id)
            val old = previous[def.id]
            if (old?.phase == CallPhase.COOLDOWN && old.end <= time && visual.phase == CallPhase.READY && !visual.blocked) {
                completed[def.id] = time; playReady = true
            }
            if (visual.phase != CallPhase.READY || visual.blocked) completed.remove(def.id)
            completed[def.id]?.let { if (time - it >= def.code.size * ARROW_TICKS + READY_HOLD_TICKS) completed.remove(def.id) }
            // Whole seconds left, rounded up: 41 ticks left gives ceil(2.05) = 3, and 61 gives 4,
            // which is outside the countdown.
            val left = ceil((visual.end - time) / 20.0).toInt()
            // Cooldown seconds count only while remaining is nonzero or the stratagem is rearming.
            val countdown = left in 1..3 &&
                (visual.phase == CallPhase.ARRIVING || visual.phase == CallPhase.COOLDOWN && (visual.remaining != 0 || visual.rearming))
            if (countdown && left > 0) {
                val key = "${visual.phase}:${visual.end}" to left
                // put returns the old pair, so this is true only when the id's key or second
                // changed.
                val unique = seconds.put(def.id, key) != key
                if (unique) {
                    val base = if (visual.phase == CallPhase.ARRIVING) "inbound" else "cooldown"
                    val countdownEffect = "stratagem_${base}_$left"
                    // Grouping by effect plays one sound per second, even when several stratagems
                    // hit the same second.
                    playCounts.getOrPut(countdownEffect) { linkedMapOf() }[def.id] = visual.end
                    if (java.lang.Boolean.getBoolean("sbw_helldiver.cooldownSmokeTest")) {
                        countedPhases += visual.phase
                        countedSeconds.getOrPut(visual.phase) { linkedSetOf() } += left
                    }
                }
            } else seconds.remove(def.id)
            previous[def.id] = visual
        }
        // Drop cues whose sound has ended or aged out; fade out those whose calls are no longer arriving.
        inbound.removeIf { cue ->
            if (cue.sound.isStopped || cue.sound.age > 60) return@removeIf true
            // A cue is replaced when none of its calls is still loaded and arriving with the same
            // end time.
            val replaced = cue.calls.none { (id, end) ->
                id in ids && StratagemCooldownClient.visual(id).let { it.phase == CallPhase.ARRIVING && it.end == end }
            }
            if (replaced) {
                // release fades the sound over two ticks instead of cutting it off.
                cue.sound.release()
                true
            } else false
        }
        playCounts.forEach { (effect, calls) ->
            val cue = play(effect)
            // Only inbound countdowns are tracked for later fading; cooldown sounds run to their
            // end.
            if (effect.startsWith("stratagem_inbound_")) inbound += InboundCue(cue, calls)
        }
        if (playReady) play("stratagem_ready")
        probes.forEach { probe:AudioProbe ->
            probe.ticks += 1
            // Counts the effect as allocated if the manager reports it active between its 2nd and
            // 20th tick.
            if (probe.ticks in 2..20 && mc.soundManager.isActive(probe.sound)) {
                audioAllocated += probe.effect
            }
        }
        probes.removeIf { it.ticks > 24 }
    }

    fun visible(def: StratagemDefinition, partial: Float): Boolean {
        val visual = StratagemCooldownClient.visual(def.id, partial)
        val time = StratagemCooldownClient.now(partial)
        if (StratagemCooldownClient.automaticNotice(def.id, partial)) return true
        if (visual.phase == CallPhase.COOLDOWN && !visual.rearming && (time - visual.start) in 0.0..60.0) return true
        return completed[def.id]?.let { time - it < def.code.size * ARROW_TICKS + READY_HOLD_TICKS } == true
    }

    /**
     * One arrow is revealed every ARROW_TICKS since the ready time, e.g. 7 ticks gives 2, capped
     * at the code length; null outside the window.
     */
    fun revealedArrows(def: StratagemDefinition, partial: Float = 0f): Int? =
        completed[def.id]?.let { ((StratagemCooldownClient.now(partial) - it) / ARROW_TICKS).toInt().coerceIn(0, def.code.size) }

    private fun play(effect: String): UiSound =
        UiSound(effect).also {
            val manager:SoundManager = Minecraft.getInstance().soundManager
            manager.play(it)
            if (java.lang.Boolean.getBoolean("sbw_helldiver.cooldownSmokeTest")) {
                audioStarted[effect] = (audioStarted[effect] ?: 0) + 1
                probes += AudioProbe(effect, it)
            }
        }

    /**
     * Plays as a relative sound with no attenuation, so volume does not depend on distance.
     */
    private class UiSound(private val effect: String) :
        AbstractTickableSoundInstance(
            SoundEvent.createVariableRangeEvent(AssetCatalog.sound(effect)),
            SoundSource.MASTER,
            RandomSource.create(),
        ) {

        init {
            this.relative = true
            this.attenuation = SoundInstance.Attenuation.NONE
            this.volume = 1f
            this.pitch = 1f
        }

        var age:Int = 0
            private set
        /**
         * -1 means not released, so repeated release calls do not restart the fade.
         */
        private var releaseLeft = -1

        fun release() {
            if (releaseLeft < 0) releaseLeft = 2
        }

        fun finish() {
            volume = 0f
            stop()
        }

        override fun tick() {
            age++
            if (releaseLeft > 0) {
                // Volume steps from 2 to 0.5 after the first tick, then to 0, when the sound is
                // finished.
                releaseLeft--; volume = releaseLeft / 2f
                if (releaseLeft == 0) {
                    finish()
                    if (java.lang.Boolean.getBoolean("sbw_helldiver.cooldownSmokeTest")) audioFaded += effect
                }
            }
            // Hard cap of 80 ticks; tick already drops inbound cues past age 60.
            if (age > 80) finish()
        }
    }
}
