/*
 * Defines the STUN effect, which adds an attribute modifier and, for non-player mobs, sets
 * m_21557_ to true. The previous value is kept in persistent data until restore puts it back.
 * StatusEffectEvents also calls disable and restore every tick.
 */
package com.example.sbwhelldiver.effect

import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeMap
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player

class StunEffect : MobEffect(MobEffectCategory.HARMFUL, 0x8FCDE4) {
    init {
        // MULTIPLY_TOTAL with -0.7 scales the value by 0.3, e.g. 0.25 becomes 0.075.
        m_19472_(Attributes.f_22279_, "ad037612-4101-4e90-80b7-aec4c6df2a98", -0.7, AttributeModifier.Operation.MULTIPLY_TOTAL)
    }

    override fun m_6385_(entity: LivingEntity, attributes: AttributeMap, amplifier: Int) {
        super.m_6385_(entity, attributes, amplifier)
        if (entity !is Player) disable(entity)
    }

    override fun m_6386_(entity: LivingEntity, attributes: AttributeMap, amplifier: Int) {
        super.m_6386_(entity, attributes, amplifier)
        restore(entity)
    }

    companion object {
        // Remembers the mob's original NoAI flag while it is stunned
        private const val SAVED = "HelldiverStunSavedNoAI"

        fun disable(entity: LivingEntity) {
            if (entity !is Mob) return
            // The value is saved only when absent, so repeated per-tick calls do not overwrite it
            // with the true set below.
            if (!entity.persistentData.m_128441_(SAVED)) entity.persistentData.m_128379_(SAVED, entity.m_21525_())
            entity.m_21557_(true)
            entity.m_21573_().m_26573_()
            entity.m_6710_(null)
        }

        fun restore(entity: LivingEntity) {
            if (entity !is Mob || !entity.persistentData.m_128441_(SAVED)) return
            entity.m_21557_(entity.persistentData.m_128471_(SAVED))
            // Removing the key makes later restore calls no-ops and lets a new stun save a fresh
            // value.
            entity.persistentData.m_128473_(SAVED)
        }
    }
}
