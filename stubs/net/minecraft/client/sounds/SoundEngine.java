// Stand-in for Minecraft's SoundEngine, written from sbw_helldiver's calls (the engine named by Forge's sound event).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundEngine {
    final SoundManager soundManager;

    SoundEngine(SoundManager soundManager) { this.soundManager = soundManager; }

    /** Starts a sound the way the real engine decides to: known event, audible volume, not already stopped, and
     *  not cancelled by a PlaySoundEvent listener (which may also swap the sound). */
    public void play(SoundInstance sound) {
        Sound resolved = sound.resolve(soundManager);
        if (resolved == null) return;
        if (sound instanceof TickableSoundInstance t && t.m_7801_()) return;
        if (sound.m_7769_() == 0f) return;
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getSound() == null) return;
        soundManager.start(event.getSound());
    }
}
