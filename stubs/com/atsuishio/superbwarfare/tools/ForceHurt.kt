// Stand-in for Superb Warfare's top-level forceHurt, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.tools

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity

/** Hurts [entity] through its own damage handling; true if the hit landed. */
fun forceHurt(entity: Entity, source: DamageSource, amount: Float): Boolean = entity.m_6469_(source, amount)

@JvmName("forceHurtSelf")
fun Entity.forceHurt(source: DamageSource, amount: Float): Boolean = m_6469_(source, amount)
