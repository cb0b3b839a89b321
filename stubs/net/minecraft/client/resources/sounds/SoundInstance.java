// Stand-in for Minecraft's SoundInstance, written from sbw_helldiver's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();
    default ResourceLocation m_7904_() { return getLocation(); }
    /** Looks the sound up in the manager's definitions; returns the chosen entry or null when the event is unknown. */
    Sound resolve(SoundManager manager);
    Sound getSound();
    default Sound m_5891_() { return getSound(); }
    SoundSource getSource();
    default SoundSource m_8070_() { return getSource(); }
    boolean isLooping();
    boolean isRelative();
    default boolean m_7775_() { return isRelative(); }
    int getDelay();
    float getVolume();
    default float m_7769_() { return getVolume(); }
    float getPitch();
    double getX();
    default double m_7772_() { return getX(); }
    double getY();
    default double m_7780_() { return getY(); }
    double getZ();
    default double m_7778_() { return getZ(); }
    Attenuation getAttenuation();

    enum Attenuation { NONE, LINEAR }
}
