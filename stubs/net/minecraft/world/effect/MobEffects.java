// Stand-in for Minecraft's MobEffects, written from sbw_helldiver's calls.
package net.minecraft.world.effect;

/** Resistance and fire resistance act through LivingEntity's damage handling. */
public class MobEffects {
    /**
     * Not registered here, unlike Minecraft, which registers each effect.
     */
    public static final MobEffect DAMAGE_RESISTANCE = new MobEffect(MobEffectCategory.BENEFICIAL, 0x99453A) {};
    public static final MobEffect f_19606_ = DAMAGE_RESISTANCE;
    public static final MobEffect FIRE_RESISTANCE = new MobEffect(MobEffectCategory.BENEFICIAL, 0xE49A3A) {};
    public static final MobEffect f_19607_ = FIRE_RESISTANCE;

    private MobEffects() {}
}
