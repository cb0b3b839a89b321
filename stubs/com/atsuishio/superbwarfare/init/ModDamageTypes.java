// Stand-in for Superb Warfare's ModDamageTypes, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Damage types superbwarfare:projectile_hit (direct hits) and superbwarfare:projectile_explosion (blasts). */
public final class ModDamageTypes {
    public static final ResourceKey<DamageType> PROJECTILE_HIT = ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("superbwarfare", "projectile_hit"));
    public static final ResourceKey<DamageType> PROJECTILE_EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("superbwarfare", "projectile_explosion"));

    private ModDamageTypes() {}

    private static DamageSource source(RegistryAccess access, ResourceKey<DamageType> key, Entity direct, Entity attacker) {
        return new DamageSource(access.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key), direct, attacker);
    }

    public static DamageSource causeGunFireDamage(RegistryAccess access, Entity direct, Entity attacker) {
        return source(access, PROJECTILE_HIT, direct, attacker);
    }

    public static DamageSource causeProjectileExplosionDamage(RegistryAccess access, Entity direct, Entity attacker) {
        return source(access, PROJECTILE_EXPLOSION, direct, attacker);
    }
}
