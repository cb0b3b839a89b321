// Stand-in for Minecraft's SoundEvent, written from sbw_helldiver's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location; this.range = range; this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0f, false); }
    public static SoundEvent m_262824_(ResourceLocation location) { return createVariableRangeEvent(location); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }
    public static SoundEvent m_262856_(ResourceLocation location, float range) { return createFixedRangeEvent(location, range); }

    public ResourceLocation getLocation() { return location; }
    /** Hearing range for a sound played at the given volume. */
    public float getRange(float volume) {
        if (newSystem) return range;
        return volume > 1.0f ? 16.0f * volume : 16.0f;
    }
    public float m_215668_(float volume) { return getRange(volume); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
