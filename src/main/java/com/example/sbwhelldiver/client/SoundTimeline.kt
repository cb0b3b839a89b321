/*
 * Plays timed sound cues for hellpod entities from a JSON timeline that is read again on every
 * resource reload. The reload turns effect timings from seconds into ticks and groups cue lists by
 * model and animation. schedule turns cues into Pending entries keyed to the entity's f_19797_
 * counter, and tick plays the ones that are due. Playing an effect first releases the effects it
 * stops, then starts a NodeSound that follows the entity and fades itself each tick. Per-entity
 * State lives in a WeakHashMap, while start counts and allocated channels are global and are only
 * filled under smoke-test system properties.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.google.gson.JsonParser
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.ceil
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.Vec3

object SoundTimeline : ResourceManagerReloadListener {
    data class Cue(val time: Double, val effect: String, val locator: String)
    /**
     * fade, fadeOut and duration are in ticks, and kind "loop" makes the sound repeat and blocks a
     * second live copy of it.
     */
    private data class Effect(val kind: String, val audible: Boolean, val fade: Int, val fadeOut: Int, val duration: Int, val stops: List<String>, val minimumLaserHeat: Float?, val requiresLaserFiring: Boolean, val requiresMineRotation: Boolean)
    /**
     * due is an absolute f_19797_ value, and group lets cancel remove a whole batch at once.
     */
    private data class Pending(val due: Long, val cue: Cue, val group: String)
    private class State { val pending = mutableListOf<Pending>(); val sounds = mutableListOf<NodeSound>() }
    private var effects = emptyMap<String, Effect>(); private var models = emptyMap<String, Map<String, List<Cue>>>()
    /**
     * states has weak keys, so an entity's pending cues and sounds are not kept alive by this map;
     * started and allocatedChannels are never reset, not even by clear.
     */
    private val states = WeakHashMap<AbstractHellpodEntity, State>(); private val started = mutableMapOf<String, Int>(); private val allocatedChannels = mutableSetOf<String>()
    fun debugReport() = "effects=${effects.size}, models=${models.size}, started=$started, loops=${states.values.sumOf { it.sounds.count { s -> !s.m_7801_() && s.m_7775_() } }}"

    /**
     * Any sounds built from the old data are finished first. A missing audio.json or a missing
     * required field throws. For example, fade_in 0.26 becomes ceil(5.2) = 6 ticks, an absent
     * minimum_laser_heat becomes null, and absent requirement flags become false.
     */
    override fun m_6213_(manager: ResourceManager) {
        clear()
        val json = manager.m_213713_(ResourceLocation("sbw_helldiver", "helldivers/audio.json")).orElseThrow().m_215508_().use { JsonParser.parseReader(it).asJsonObject }
        effects = json["effects"].asJsonObject.entrySet().associate { entry -> entry.key to Effect(entry.value.asJsonObject["kind"].asString, entry.value.asJsonObject["audible"].asBoolean, ceil(entry.value.asJsonObject["fade_in"].asDouble * 20).toInt(), ceil(entry.value.asJsonObject["fade_out"].asDouble * 20).toInt(), ceil(entry.value.asJsonObject["duration"].asDouble * 20).toInt(), entry.value.asJsonObject["stop_effects"].asJsonArray.map { it.asString }, entry.value.asJsonObject["minimum_laser_heat"]?.asFloat, entry.value.asJsonObject["requires_laser_firing"]?.asBoolean ?: false, entry.value.asJsonObject["requires_mine_rotation"]?.asBoolean ?: false) }
        PlayerDropAudio.reload(manager)
        models = json["models"].asJsonObject.entrySet().associate { model ->
            model.key to model.value.asJsonObject.entrySet().associate { animation ->
                animation.key to animation.value.asJsonObject["events"].asJsonArray.map { event -> Cue(event.asJsonObject["time"].asDouble, event.asJsonObject["effect"].asString, event.asJsonObject["locator"].asString) }
            }
        }
    }
    fun startedCount(effect: String) = started[effect] ?: 0
    /**
     * Sums the start counts of every effect whose name begins with the prefix.
     */
    fun startedWithPrefix(prefix: String) = started.filterKeys { it.startsWith(prefix) }.values.sum()
    fun allocatedChannel(effect: String) = effect in allocatedChannels
    /**
     * Keys are effect names, so when two live sounds share an effect, associate keeps the later
     * one's volume.
     */
    fun activeMix(entity: AbstractHellpodEntity) = states[entity]?.sounds?.filter { !it.m_7801_() }?.associate { it.effect to it.mixVolume() } ?: emptyMap()
    fun activeEffects(entity: AbstractHellpodEntity) = states[entity]?.sounds?.filter { !it.m_7801_() }?.map { it.effect } ?: emptyList()
    fun cues(entity: AbstractHellpodEntity, animation: String) = models[entity.profile.model]?.get(animation) ?: emptyList()

    /**
     * group defaults to the animation name, so cancel(entity, animation) removes exactly these
     * cues.
     */
    fun schedule(entity: AbstractHellpodEntity, animation: String, age: Int = 0, group: String = animation, catchUp: Boolean = false) = schedule(entity, cues(entity, animation), age, group, catchUp)
    fun schedule(entity: AbstractHellpodEntity, cues: List<Cue>, age: Int = 0, group: String = "manual", catchUp: Boolean = false) {
        val state = states.getOrPut(entity) { State() }; val base = entity.f_19797_.toLong()
        cues.forEach { cue ->
            val cueTick = ceil(cue.time * 20 - 1.0e-7).toInt(); if (!catchUp && age > 2 && cueTick < age) return@forEach
            // Subtracts age because the animation is already age ticks along. Cues that are kept
            // but already passed are clamped to fire now.
            state.pending += Pending(base + (cueTick - age).coerceAtLeast(0), cue, group)
        }
        // Ticking right away plays the cues that are already due in this same call.
        tick(entity)
    }
    fun cancel(entity: AbstractHellpodEntity, group: String) { states[entity]?.pending?.removeAll { it.group == group } }
    /**
     * Matching pending cues are dropped. If fadeTicks > 0 and m_120403_ accepts a sound, it is
     * released over fadeTicks unless it is already releasing; otherwise it is finished and passed
     * to m_120399_.
     */
    fun stopMatching(entity: AbstractHellpodEntity, fadeTicks: Int = 0, predicate: (String) -> Boolean) { val state = states[entity] ?: return; state.pending.removeAll { predicate(it.cue.effect) }; state.sounds.filter { predicate(it.effect) }.forEach {
        if (fadeTicks > 0 && Minecraft.m_91087_().m_91106_().m_120403_(it)) { if (!it.releasing) it.release(fadeTicks) } else { it.finish(); Minecraft.m_91087_().m_91106_().m_120399_(it) }
    } }
    private fun play(entity: AbstractHellpodEntity, cue: Cue, state: State) {
        val effect = effects[cue.effect] ?: return
        // Stops run before the audible and allowed checks, so even an inaudible effect can fade
        // others out. A second release restarts the ramp from the current volume.
        effect.stops.forEach { stopped -> state.sounds.filter { it.effect == stopped }.forEach { it.release(effect.fadeOut) } }
        if (!effect.audible || cue.effect !in AssetCatalog.audibleEffects || !allowed(entity, effect)) return
        // Only a live, unreleased loop blocks a new one, so a fresh loop can overlap one that is
        // still fading out.
        if (effect.kind == "loop" && state.sounds.any { it.effect == cue.effect && !it.m_7801_() && !it.releasing }) return
        val sound = NodeSound(entity, cue, effect)
        // Start counts are only recorded while one of the smoke tests is running
        if (java.lang.Boolean.getBoolean("sbw_helldiver.playerDropSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.mortarSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.statusMortarSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.flameSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.shieldSmokeTest")) started.merge(cue.effect, 1, Int::plus)
        // Kept in state so that tick can prune it and later stops or stopMatching can find it.
        state.sounds += sound; Minecraft.m_91087_().m_91106_().m_120367_(sound)
    }
    fun tick(entity: AbstractHellpodEntity) {
        val state = states[entity] ?: return
        // Due entries are collected before any are played and then played in scheduling order.
        val due = state.pending.filter { it.due <= entity.f_19797_ }
        state.pending.removeAll(due.toSet())
        due.forEach { play(entity, it.cue, state) }
        // Prunes after playing, so sounds that ended, including ones finished by stops, leave the
        // list.
        state.sounds.removeAll { it.m_7801_() }
    }
    /**
     * Finishes every sound, then drops all per-entity state.
     */
    fun clear() { states.values.forEach { state -> state.sounds.forEach { it.finish() } }; states.clear() }
    fun verifySmokeTest() {
        // Each failed check throws with the current start counts; impacts and cap releases must
        // each equal exactly 4.
        check(started["sfx_hellpod_impact"] == 4) { "Missing impact events: $started" }; check(started["sfx_hellpod_cap_release"] == 4) { "Missing cap releases: $started" }; check((started["sfx_autocannon_fire_delayed"] ?: 0) > 0) { "Delayed cannon layer was canceled" }; check(started["sfx_mg_fire_stop"] == 1 && started["sfx_gatling_fire_stop"] == 1) { "Missing fire stop events" }; check(states.values.all { state -> state.sounds.none { !it.m_7801_() && it.m_7775_() } }) { "Orphaned loops" }
    }
    /**
     * The first matching branch wins: "muzzle_pitch" on an HMG uses muzzlePosition, and on any
     * other non-supply pod it uses getShootPos. On a supply pod it falls through to the pitch
     * branch, while a plain "muzzle" there gets the default 0.1 offset.
     */
    private fun position(entity: AbstractHellpodEntity, locator: String) = when {
        locator == "emitter" && entity is ShieldGeneratorEntity -> entity.emitter(); locator == "tesla_top" -> entity.m_20182_().m_82520_(0.0, entity.profile.aimHeight, 0.0)
        locator.contains("muzzle") && entity is HmgEmplacementEntity -> entity.muzzlePosition(entity.nextBarrel)
        locator.contains("muzzle") && !entity.profile.isSupply -> entity.getShootPos("Main", 1.0f)
        locator.contains("pitch") || locator.contains("fold") || locator.contains("lift") -> entity.m_20182_().m_82520_(0.0, entity.profile.aimHeight, 0.0)
        else -> entity.m_20182_().m_82520_(0.0, 0.1, 0.0)
    }
    /**
     * With no heat threshold, only the mine-rotation rule applies. With a threshold, the entity
     * must be an active laser sentry whose heat is at least threshold - 0.0001, and it must be
     * firing when that is required. NodeSound checks this again every tick.
     */
    private fun allowed(entity: AbstractHellpodEntity, effect: Effect): Boolean { if (effect.requiresMineRotation && (entity !is MineDispenserEntity || !entity.spinning)) return false; val threshold = effect.minimumLaserHeat ?: return true; val sentry = entity as? SentryHellpodEntity ?: return false; return sentry.profile.isLaser && sentry.phase == AbstractHellpodEntity.Phase.ACTIVE && sentry.laserHeat >= threshold - 0.0001f && (!effect.requiresLaserFiring || sentry.laserState == LaserClock.State.FIRING) }
    private class NodeSound(entity: AbstractHellpodEntity, cue: Cue, private val definition: Effect) : AbstractTickableSoundInstance(SoundEvent.m_262824_(AssetCatalog.sound(cue.effect)), SoundSource.NEUTRAL, RandomSource.m_216327_()) {
        /**
         * Only one-shot muzzle sounds are pinned to where they started, including the HMG barrel
         * chosen at that moment; loops and other locators track the entity.
         */
        val effect = cue.effect; private val reference = WeakReference(entity); private val locator = cue.locator; private val fixed = if (definition.kind != "loop" && locator.contains("muzzle")) position(entity, locator) else null
        private val playerDescent = entity is PlayerHellpodEntity && PlayerDropAudio.isDescent(effect)
        /**
         * Onboard sounds have attenuation NONE and the position f_82478_, set in updatePosition.
         */
        private val onboard = playerDescent && PlayerDropClient.belongsToLocalPlayer(entity as PlayerHellpodEntity)
        private var age = 0; private var releaseLeft = -1; private var releaseLength = 1; private var releaseVolume = 1f
        /**
         * Sounds that fade in, and every player-descent sound, start at 0.001 and are raised by
         * m_7788_; all others start at full volume.
         */
        init { f_119578_ = definition.kind == "loop"; f_119579_ = 0; f_119573_ = if (definition.fade <= 0 && !playerDescent) 1f else 0.001f; if (onboard) { f_119582_ = true; f_119580_ = SoundInstance.Attenuation.NONE }; updatePosition(entity) }
        val releasing get() = releaseLeft >= 0
        private fun updatePosition(entity: AbstractHellpodEntity) { val point = if (onboard) Vec3.f_82478_ else fixed ?: position(entity, locator); f_119575_ = point.f_82479_; f_119576_ = point.f_82480_; f_119577_ = point.f_82481_ }
        fun mixVolume() = f_119573_
        fun finish() { f_119573_ = 0f; m_119609_() }
        /**
         * Linear ramp from the volume at release: with 4 ticks at 0.8 the volume goes 0.8, 0.6,
         * 0.4, 0.2 and 0, then m_119609_ is called on the fifth tick.
         */
        fun release(ticks: Int) { if (ticks <= 0) m_119609_() else { releaseLeft = ticks; releaseLength = ticks; releaseVolume = f_119573_ } }
        override fun m_7788_() {
            if (m_7801_()) return; val entity = reference.get()
            // A missing or m_213877_ entity, or one whose level differs from f_91073_, ends the
            // sound at once.
            if (entity == null || entity.m_213877_() || Minecraft.m_91087_().f_91073_ != entity.m_9236_()) { m_119609_(); return }
            if (!allowed(entity, definition)) { finish(); return }
            // Under the listed smoke tests, an effect counts as allocated if m_120403_ holds at
            // any age from 2 to 10.
            updatePosition(entity); age++; if (age in 2..10 && (java.lang.Boolean.getBoolean("sbw_helldiver.playerDropSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.flameSmokeTest") || java.lang.Boolean.getBoolean("sbw_helldiver.shieldSmokeTest")) && Minecraft.m_91087_().m_91106_().m_120403_(this)) allocatedChannels += effect
            if (releaseLeft >= 0) { f_119573_ = releaseVolume * releaseLeft-- / releaseLength; if (releaseLeft < 0) m_119609_(); return }
            // With fade 5, the volume is 0.2 at age 1 and 1.0 from age 5 onward.
            val fade = if (definition.fade > 0) (age.toFloat() / definition.fade).coerceAtMost(1f) else 1f
            f_119573_ = fade * if (playerDescent) PlayerDropAudio.gain(entity as PlayerHellpodEntity, effect, onboard) else 1f
            // A non-loop sound ends after duration plus 20 ticks: with duration 40 it stops at age
            // 61.
            if (!f_119578_ && age > definition.duration + 20) m_119609_()
        }
    }
}
