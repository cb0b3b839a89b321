package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.asset.AssetCatalog
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvent
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Target-mark sound effects, with an opt-in smoke test that records which
 * kinds actually got a voice in the sound engine.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object MarkAudio {

    /**
     * The list index is the mark kind passed to play, so changing the order changes which sound
     * each kind plays.
     */
    private val effects = listOf(
        "sfx_mark_enemy",
        "sfx_mark_generic",
        "sfx_mark_location",
        "sfx_mark_cancel",
    )

    private data class Probe(val kind: Int, val sound: SimpleSoundInstance, var ticks: Int = 0)

    private val probes = mutableListOf<Probe>()

    /** Per kind: how many probes were started / which kinds were seen active in the engine. */
    val started = IntArray(effects.size)
    /**
     * Holds kinds, not probes: a kind stays in the set once any of its probes was seen playing.
     */
    val allocated = mutableSetOf<Int>()

    /** Play the mark effect for the given kind; out-of-range kinds are ignored. */
    fun play(kind: Int) {
        if (kind !in effects.indices) return
        val mc = Minecraft.m_91087_()
        val instance = SimpleSoundInstance.m_119752_(
            SoundEvent.m_262824_(AssetCatalog.sound(effects[kind])), 1.0f
        )
        mc.m_91106_().m_120367_(instance)
        // Smoke-test probes (opt-in via -Dsbw_helldiver.markSmokeTest=true).
        if (java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")) {
            // Probes are only recorded when the system property is set, so without it the tick
            // handler returns at once on the empty list.
            started[kind]++
            probes += Probe(kind, instance)
        }
    }

    /** Watch each probe for a short window to see whether the engine is playing it. */
    @SubscribeEvent
    fun tick(e: TickEvent.ClientTickEvent) {
        if (e.phase != TickEvent.Phase.END || probes.isEmpty()) return
        val manager = Minecraft.m_91087_().m_91106_()
        for (p in probes) {
            p.ticks++
            val nowAllocated = p.ticks in 2..8 && manager.m_120403_(p.sound)
            if (nowAllocated) allocated += p.kind
        }
        // Probes older than 10 ticks drop out.
        probes.removeAll { it.ticks > 10 }
    }
}
