/*
 * Harmful effect that slows movement and, on the server, deals 4 gas damage whenever the entity's
 * tick count is a multiple of 20 while the effect lasts.
 */
package com.example.sbwhelldiver.effect

import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes

class GasEffect : MobEffect(MobEffectCategory.HARMFUL, 0x8CA644) {
    /**
     * MULTIPLY_TOTAL with -0.25 scales final speed by 0.75. The fixed UUID identifies this
     * modifier, so it can be removed when the effect ends.
     */
    init { addAttributeModifier(Attributes.MOVEMENT_SPEED, "45da23bf-0ca2-49ae-9024-8f47bfc7a421", -0.25, AttributeModifier.Operation.MULTIPLY_TOTAL) }
    /**
     * Returning true runs applyEffectTick every tick, and the throttling happens below.
     */
    override fun isDurationEffectTick(duration: Int, amplifier: Int): Boolean = true
    override fun applyEffectTick(entity: LivingEntity, amplifier: Int) {
        // Gating on the entity's age means the first hit lands within 20 ticks of application,
        // then 4 damage every 20 ticks.
        if (!entity.level().isClientSide && entity.tickCount % 20 == 0) {
            val source = DamageSource(entity.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation("sbw_helldiver", "gas"))))
            entity.hurt(source, 4f)
        }
    }
}
