// Stand-in for Minecraft's AbstractSoundInstance, written from sbw_helldiver's calls.
// The fields carry their Mojang names; the SRG spellings (f_119573_ ...) are getter/setter pairs over the same
// fields, so Kotlin subclasses can write either `volume = x` or `f_119573_ = x`.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float volume = 1f;
    protected float pitch = 1f;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.getLocation(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    protected float getF_119573_() { return volume; }
    protected void setF_119573_(float v) { volume = v; }
    protected float getF_119574_() { return pitch; }
    protected void setF_119574_(float v) { pitch = v; }
    protected double getF_119575_() { return x; }
    protected void setF_119575_(double v) { x = v; }
    protected double getF_119576_() { return y; }
    protected void setF_119576_(double v) { y = v; }
    protected double getF_119577_() { return z; }
    protected void setF_119577_(double v) { z = v; }
    protected boolean getF_119578_() { return looping; }
    protected void setF_119578_(boolean v) { looping = v; }
    protected int getF_119579_() { return delay; }
    protected void setF_119579_(int v) { delay = v; }
    protected SoundInstance.Attenuation getF_119580_() { return attenuation; }
    protected void setF_119580_(SoundInstance.Attenuation v) { attenuation = v; }
    protected boolean getF_119582_() { return relative; }
    protected void setF_119582_(boolean v) { relative = v; }

    @Override public ResourceLocation getLocation() { return location; }
    /**
     * This stores and returns the manager's single entry, or null for an unknown event. The real
     * method returns the event's weighed set, draws one sound with this instance's random source,
     * and falls back to an empty sound.
     */
    @Override public Sound resolve(SoundManager manager) {
        sound = manager.getSoundFor(location);
        return sound;
    }
    @Override public Sound getSound() { return sound; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public int getDelay() { return delay; }
    /**
     * These return the raw fields; the real getters scale volume and pitch by values sampled from
     * the resolved sound.
     */
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public SoundInstance.Attenuation getAttenuation() { return attenuation; }
    @Override public boolean isRelative() { return relative; }

    @Override public String toString() { return "SoundInstance[" + location + "]"; }
}
