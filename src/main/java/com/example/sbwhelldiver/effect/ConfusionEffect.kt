package com.example.sbwhelldiver.effect

import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory

/**
 * Harmful status effect with a fixed tint that adds no ticking or attribute behaviour.
 */
class ConfusionEffect : MobEffect(MobEffectCategory.HARMFUL, 0xBACD68)
