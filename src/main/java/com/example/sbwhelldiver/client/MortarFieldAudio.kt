/*
 * Plays client sounds for every MortarFieldEntity in the current level and remembers which fields
 * have already been handled, so each field's start sounds are issued once. On each end-of-tick it
 * scans the level: a newly seen gas field gets six impact layers when fresh and not a mine cloud,
 * plus a loop while it has ticks left, and a newly seen fresh field of any other kind gets one EMS
 * impact. Fresh EMS fields later get four field layers once their age reaches 10. Durations are
 * read from audio.json on reload. Both reload and a level change stop every tracked sound and
 * forget all fields.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.google.gson.JsonParser
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Client audio for mortar hazard fields. Impact layers play from their source
 * fields when they appear; gas fields keep a loop that fades out once the field
 * ends, and EMS field layers start once a fresh EMS field has aged.
 */
@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object MortarFieldAudio : ResourceManagerReloadListener {
    /**
     * A key here means the field's start sounds were already played; entries are also pruned each
     * tick, not only by the weak keys.
     */
    private val fields = WeakHashMap<MortarFieldEntity, State>()
    /**
     * Kept so clear() can stop every sound this object started.
     */
    private val sounds = ArrayList<FieldSound>()
    private var durations: Map<String, Int> = emptyMap()
    private var currentLevel: ClientLevel? = null
    /**
     * Counts starts per effect, but only when the smoke-test system property is set.
     */
    private val started = mutableMapOf<String, Int>()
    private val activeChannels = mutableSetOf<String>()
    internal var gasFadeCompletions = 0
        private set

    internal fun allocatedChannel(effect: String): Boolean = effect in activeChannels
    internal fun startedCount(effect: String): Int = started[effect] ?: 0
    /**
     * Counts gas loops whose m_7801_() is still false.
     */
    internal val activeGasSounds: Int get() = sounds.count { it.gasAmbient && !it.m_7801_() }

    internal fun debugReport(): String =
        "started=$started gasSounds=${activeGasSounds} gasStops=$gasFadeCompletions channels=$activeChannels"

    /**
     * Clears first, so no sound keeps a duration from the old file; orElseThrow throws if
     * audio.json is absent.
     */
    override fun m_6213_(manager: ResourceManager) {
        clear()
        val resource = manager.m_213713_(ResourceLocation("sbw_helldiver", "helldivers/audio.json")).orElseThrow()
        // Effect durations are given in seconds; store them in ticks.
        durations = resource.m_215508_().use { reader ->
            JsonParser.parseReader(reader).asJsonObject["effects"].asJsonObject.entrySet().associate { (name, value) ->
                name to kotlin.math.ceil(value.asJsonObject["duration"].asDouble * 20).toInt()
            }
        }
    }

    /**
     * After this, fields still in the level are treated as new, so a gas field with ticks left
     * gets its loop again.
     */
    private fun clear() {
        val manager = Minecraft.m_91087_().m_91106_()
        sounds.forEach { it.finish(); manager.m_120399_(it) }
        sounds.clear()
        fields.clear()
    }

    private fun play(field: MortarFieldEntity, effect: String, gasAmbient: Boolean = false) {
        // Throws IllegalStateException, failing the tick, when audio.json or the asset catalog
        // lacks the effect.
        check(effect in AssetCatalog.audibleEffects && effect in durations) { "Missing native mortar impact layer: $effect" }
        val sound = FieldSound(field, effect, durations.getValue(effect), gasAmbient)
        sounds += sound
        Minecraft.m_91087_().m_91106_().m_120367_(sound)
        // Boolean.getBoolean is true only when the property's value is "true".
        if (java.lang.Boolean.getBoolean("sbw_helldiver.statusMortarSmokeTest")) started.merge(effect, 1, Int::plus)
    }

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val level = Minecraft.m_91087_().f_91073_
        // Compares by identity, so a switch to another level or to null clears everything.
        if (level !== currentLevel) {
            clear()
            currentLevel = level
        }
        level ?: return
        level.m_104735_().filterIsInstance<MortarFieldEntity>().forEach { field ->
            val age = field.kind.lifetime - field.remainingTicks
            val state = fields.getOrPut(field) {
                // Ages 0 to 4 count as fresh, so a field first seen a few ticks late still plays
                // its start sounds.
                val fresh = age <= 4
                if (field.kind == MortarFieldEntity.Kind.GAS) {
                    if (fresh && !field.mineCloud) {
                        for (layer in 1..6) play(field, "sfx_gas_mortar_impact_$layer")
                    }
                    if (field.remainingTicks > 0) play(field, "sfx_gas_mortar_loop", gasAmbient = true)
                } else if (fresh) {
                    play(field, "sfx_ems_mortar_impact_1")
                }
                State(activationPending = fresh && field.kind == MortarFieldEntity.Kind.EMS)
            }
            // An EMS field first seen at age 2 stays pending until the first tick at age 10 or
            // more.
            if (state.activationPending && age >= 10) {
                for (layer in 1..4) play(field, "sfx_ems_mortar_field_$layer")
                state.activationPending = false
            }
        }
        fields.keys.removeAll { it.m_213877_() }
        sounds.removeAll { it.m_7801_() }
    }

    private class State(var activationPending: Boolean = false)

    private class FieldSound(
        field: MortarFieldEntity,
        val effect: String,
        private val duration: Int,
        val gasAmbient: Boolean,
    ) : AbstractTickableSoundInstance(
        SoundEvent.m_262856_(AssetCatalog.sound(effect), if (gasAmbient) 32f else 96f),
        SoundSource.NEUTRAL,
        RandomSource.m_216327_(),
    ) {
        private val reference = WeakReference(field)
        private val sourceLevel = field.m_9236_()
        private var age = 0
        /**
         * A value of -1 means no fade has begun.
         */
        private var fade = -1
        init {
            f_119575_ = field.m_20185_()
            f_119576_ = field.m_20186_()
            f_119577_ = field.m_20189_()
            f_119573_ = 1f
            f_119574_ = 1f
            f_119579_ = 0
            f_119578_ = false
        }

        fun finish() { f_119573_ = 0f; m_119609_() }

        override fun m_7788_() {
            if (m_7801_()) return
            if (Minecraft.m_91087_().f_91073_ !== sourceLevel) return finish()
            age++
            // Record effects that are actually playing shortly after starting.
            if (age in 2..10 && Minecraft.m_91087_().m_91106_().m_120403_(this)) activeChannels += effect
            if (gasAmbient) {
                val active = reference.get()
                // Once set, the fade is never restarted, even if the field reports ticks again.
                if (fade < 0 && (active == null || active.m_213877_() || active.remainingTicks <= 0)) fade = 30
                if (fade >= 0) {
                    // Fade 30 gives 1.0, 15 gives 0.5 and 0 gives 0; the tick after fade reaches 0
                    // counts a completion and finishes, so a fade lasts 31 ticks.
                    f_119573_ = fade / 30f
                    fade--
                    if (fade < 0) {
                        gasFadeCompletions++
                        finish()
                    }
                }
            }
            // Gas loops also obey this cap; with a 25-tick duration the sound finishes at age 46.
            if (age > duration + 20) finish()
        }
    }
}
