// Stand-in for Minecraft's Sound (one entry of a sound definition), written from sbw_helldiver's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only the location and attenuation distance are kept; the real entry also carries volume, pitch,
 * weight and streaming flags.
 */
public class Sound {
    private final ResourceLocation location;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, int attenuationDistance) {
        this.location = location;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() { return location; }
    public ResourceLocation m_119787_() { return getLocation(); }
    public int getAttenuationDistance() { return attenuationDistance; }
    public int m_119798_() { return getAttenuationDistance(); }

    @Override public String toString() { return "Sound[" + location + "]"; }
}
