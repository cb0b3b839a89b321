/*
 * Harmful effect that calls FlameDamage.burn on the server every 20 ticks of the entity's age.
 * When removed, it puts out the entity's fire and deletes the recorded flame owner.
 */
package com.example.sbwhelldiver.effect

import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.AttributeMap

class SentryBurningEffect : MobEffect(MobEffectCategory.HARMFUL, 0xF46C25) {
    override fun isDurationEffectTick(duration: Int, amplifier: Int): Boolean = true
    override fun applyEffectTick(entity: LivingEntity, amplifier: Int) {
        if (!entity.level().isClientSide && entity.tickCount % 20 == 0) FlameDamage.burn(entity)
    }
    override fun removeAttributeModifiers(entity: LivingEntity, attributes: AttributeMap, amplifier: Int) {
        super.removeAttributeModifiers(entity, attributes, amplifier)
        entity.clearFire()
        // Without this, a later burn after an ignite with no attacker would still credit the old
        // stored owner.
        entity.persistentData.remove("HelldiverFlameOwner")
    }
}
