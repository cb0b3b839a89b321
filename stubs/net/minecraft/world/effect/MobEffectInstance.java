// Stand-in for Minecraft's MobEffectInstance, written from sbw_helldiver's calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); }

    public MobEffect getEffect() { return effect; }
    public MobEffect m_19544_() { return getEffect(); }
    public int getDuration() { return duration; }
    public int m_19557_() { return getDuration(); }
    public int getAmplifier() { return amplifier; }
    public int m_19564_() { return getAmplifier(); }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** Takes the stronger amplifier or, at equal strength, the longer duration; true if anything changed. */
    public boolean update(MobEffectInstance other) {
        // Minecraft also keeps a weaker, longer effect as a hidden one that resumes when this one
        // ends, and changes ambient only when the new effect is not ambient or something else
        // changed; this stub does neither.
        boolean changed = false;
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) { duration = other.duration; changed = true; }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** One tick: applies the effect when its period comes round, counts down, and reports whether it lasts. */
    public boolean tick(LivingEntity entity) {
        if (isInfiniteDuration() || duration > 0) {
            if (effect.m_6584_(isInfiniteDuration() ? entity.f_19797_ : duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (!isInfiniteDuration()) duration--;
        }
        return isInfiniteDuration() || duration > 0;
    }

    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
