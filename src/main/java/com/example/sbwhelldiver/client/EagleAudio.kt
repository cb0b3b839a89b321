package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.EagleEntity
import com.example.sbwhelldiver.entity.EagleFlight
import com.example.sbwhelldiver.init.ModSounds
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.ranges.coerceIn

/** Plays each eagle's engine, flyby and strafe sounds once, following the eagle. */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object EagleAudio {
    /**
     * A sound that follows one eagle, holding only a weak reference so a removed eagle can still
     * be collected while its sound plays.
     */
    private class FlySound(
        entity: EagleEntity,
        val key: String,
    ) : AbstractTickableSoundInstance(ModSounds.EVENTS.getValue(key).get(), SoundSource.PLAYERS, RandomSource.m_216327_()) {
        private val ref = WeakReference(entity)

        init {
            // Volume by sound: the strafe and any other key get 4, the flyby 3, the engine 1.5.
            f_119573_ = when (key) {
                "sfx_eagle_flyby" -> 3f
                "sfx_eagle_engine" -> 1.5f
                else -> 4f
            }
            // Neither looping nor relative to the listener: it plays once at a world position that
            // is moved every tick.
            f_119578_ = false
            f_119582_ = false
            val e = entity
            // Starts at the eagle's current position so the first audio frame isn't heard from the
            // origin.
            f_119575_ = e.m_20185_()
            f_119576_ = e.m_20186_()
            f_119577_ = e.m_20189_()
        }

        override fun m_7788_() {
            val e = ref.get()
            // Stops the sound once the eagle is collected or removed, otherwise it would keep
            // playing at its last position.
            if (e == null || e.m_213877_()) {
                m_119609_()
                return
            }
            val pos = e.positionAt(e.age)
            f_119575_ = pos.f_82479_
            f_119576_ = pos.f_82480_
            f_119577_ = pos.f_82481_
            // Doppler shift in pitch from the eagle's velocity along the line
            // to the listener: approaching raises it, receding lowers it.
            val player = Minecraft.m_91087_().f_91074_
            val ear = player?.m_146892_()
            if (ear != null) {
                // Displacement over one tick times 20 ticks per second gives velocity in blocks
                // per second.
                val velocity = e.positionAt(e.age + 1).m_82546_(pos).m_82490_(20.0)
                val toListener = pos.m_82546_(ear).m_82541_()
                // Pitch = 343 / (343 + v·dir), with dir pointing from the listener to the eagle;
                // for example 50 blocks/s straight toward the listener gives 343/293 ≈ 1.17, and
                // the result is clamped to 0.8–1.2.
                f_119574_ = (343.0 / (343.0 + toListener.m_82526_(velocity)))
                    .coerceIn(0.8, 1.2).toFloat()
            }
        }
    }

    /**
     * Sound keys already started per eagle, so each sound starts at most once; weak keys drop
     * eagles that are gone.
     */
    private val played = WeakHashMap<EagleEntity, MutableSet<String>>()

    // Diagnostic counters and the set of sounds the audio engine loaded.
    /** Flyby sounds started. */
    val flybys get() = flybys_
    /** Strafe sounds started. */
    val strafes get() = strafes_
    /** Custom sounds the audio engine actually loaded. */
    val allocated = mutableSetOf<String>()
    private var flybys_ = 0
    private var strafes_ = 0

    @SubscribeEvent
    fun tick(e: TickEvent.ClientTickEvent) {
        if (e.phase != TickEvent.Phase.END) return
        val mc = Minecraft.m_91087_()
        // With no level loaded, all per-eagle and probe state is discarded so nothing carries over
        // into the next world.
        val level = mc.f_91073_ ?: run { played.clear(); probes.clear(); return }
        for (p in level.m_104735_().filterIsInstance<EagleEntity>()) {
            val keys = played.getOrPut(p) { mutableSetOf() }
            // Engine while it flies, regardless of distance.
            if (p.age < EagleFlight.end(p.airstrike)) {
                playFlySound(keys, p, mc, "sfx_eagle_engine")
            }
            // Flyby from shortly before the attack window to shortly after it.
            val windowLead = 25.0
            val windowTail = 30.0
            // The flyby is allowed from 25 ticks before the attack window opens until 30 ticks
            // after it closes.
            if (p.age >= EagleFlight.attackStart(p.airstrike) - windowLead
                && p.age <= EagleFlight.attackEnd(p.airstrike) + windowTail
            ) {
                // Don't play when very far away (> 140 blocks)
                val playerPos = mc.f_91074_?.m_20182_()
                // Squared distance is compared with 140², which avoids a square root; with no
                // player the distance counts as infinite and nothing plays.
                val distance = playerPos?.m_82557_(p.positionAt(p.age)) ?: Double.MAX_VALUE
                if (distance < 140.0 * 140.0) {
                    playFlySound(keys, p, mc, "sfx_eagle_flyby")
                }
            }
            // Strafe run during the attack window, for non-airstrike eagles only.
            if (!p.airstrike && p.age >= EagleFlight.attackStart(p.airstrike) && p.age < EagleFlight.attackEnd(p.airstrike)) {
                playFlySound(keys, p, mc, "sfx_eagle_strafe")
            }
        }
        // Probe recently-started sounds once the engine has had time to load
        // them, recording which actually have a buffer.
        val iterator = probes.listIterator()
        while (iterator.hasNext()) {
            val (sound, age) = iterator.next()
            if (mc.m_91106_().m_120403_(sound)) allocated.add(sound.key)
            // Each sound is checked for about 13 ticks; the age counts up and the entry is dropped
            // once it passes 12.
            if (age > 12) iterator.remove() else iterator.set(sound to age + 1)
        }
    }

    // Recently started sounds, probed for a loaded buffer a few ticks later.
    private val probes = mutableListOf<Pair<FlySound, Int>>()

    private fun playFlySound(keys: MutableSet<String>, p: EagleEntity, mc: Minecraft, key: String) {
        // The add only succeeds for a new key, which is what makes every sound play once per
        // eagle.
        if (keys.add(key)) {
            val sound = FlySound(p, key)
            mc.m_91106_().m_120367_(sound)
            probes.add(sound to 0)
            if (key == "sfx_eagle_flyby") flybys_++ else if (key == "sfx_eagle_strafe") strafes_++
        }
    }
}
