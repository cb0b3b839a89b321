/*
 * Redirects the knockback call inside LivingEntity's hurt method, so each hit decides its
 * knockback from its damage source's tags.
 */
package com.example.sbwhelldiver.mixin;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Skips the knockback call in `hurt` for any hit whose damage type carries the
 * `no_knockback` tag; all other hits get knockback as usual.
 */
@Mixin(LivingEntity.class)
public abstract class ThermalKnockbackMixin {

    /**
     * Belongs to the damage type registry, so which damage types carry it comes from tag data.
     */
    @Unique
    private static final TagKey<DamageType> HELLDIVERS_NO_KNOCKBACK =
            TagKey.m_203882_(Registries.f_268580_,
                    new ResourceLocation("sbw_helldiver", "no_knockback"));

    /**
     * After the redirected call's receiver and arguments, the handler takes hurt's own parameters,
     * which is how it sees the damage source.
     */
    @Redirect(method = "hurt",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/LivingEntity;knockback(DDD)V"))
    private void helldivers$thermalImpact(LivingEntity self, double strength, double x, double z,
                                          DamageSource source, float amount) {
        // Untagged sources go through unchanged, with the same strength and direction that hurt
        // computed.
        if (!source.m_269533_(HELLDIVERS_NO_KNOCKBACK)) {
            self.m_147240_(strength, x, z);
        }
    }
}
