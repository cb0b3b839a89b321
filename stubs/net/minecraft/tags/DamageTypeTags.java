// Stand-in for Minecraft's DamageTypeTags, written from sbw_helldiver's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<DamageType> f_268415_ = IS_EXPLOSION;
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");

    private DamageTypeTags() {}
    private static TagKey<DamageType> create(String name) { return TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", name)); }
}
