/*
 * Harmful effect whose only behaviour is a movement-speed penalty while active.
 */
package com.example.sbwhelldiver.effect

import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes

class PanicEffect : MobEffect(MobEffectCategory.HARMFUL, 0xE59A42) {
    /**
     * Final speed is multiplied by 0.75. The fixed UUID lets this exact modifier be removed on
     * expiry.
     */
    init { addAttributeModifier(Attributes.MOVEMENT_SPEED, "b8667e49-a464-43ed-afbe-20fe40f16269", -0.25, AttributeModifier.Operation.MULTIPLY_TOTAL) }
}
