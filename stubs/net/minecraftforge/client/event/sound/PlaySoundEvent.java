// Stand-in for Forge's PlaySoundEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

/** Posted before the sound engine plays a sound. */
public class PlaySoundEvent extends Event {
    private final SoundInstance sound;

    /**
     * Engine dropped and no setSound, unlike Forge.
     */
    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        this.sound = sound;
    }

    public SoundInstance getSound() { return sound; }
}
