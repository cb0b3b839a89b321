/*
 * Handles flame-turret damage. hit deals direct jet damage and then calls ignite. ignite records
 * the attacker's UUID in the target's persistent data, applies the burning effect and sets fire
 * ticks. burn is then called periodically and deals damage credited to that stored owner. source
 * resolves a damage type by id in the sbw_helldiver namespace.
 */
package com.example.sbwhelldiver.effect

import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.init.ModEffects

import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

object FlameDamage {
    /**
     * SentryBurningEffect removes this same key when the burning effect ends, so the two strings
     * must match.
     */
    private const val OWNER = "HelldiverFlameOwner"

    fun source(target: LivingEntity, id: String, attacker: Entity? = null): DamageSource {
        val key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation("sbw_helldiver", id))
        // getHolderOrThrow throws if the damage type id is not present in the loaded registry
        // data.
        return DamageSource(target.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key), attacker)
    }

    fun ignite(target: LivingEntity, attacker: Entity? = null) {
        // Fire immunity or fire resistance skips all three steps: no owner is recorded and no
        // effect or fire ticks are applied.
        if (target.fireImmune() || target.hasEffect(MobEffects.FIRE_RESISTANCE)) return
        if (attacker != null) target.persistentData.putUUID(OWNER, attacker.uuid)
        target.addEffect(MobEffectInstance(ModEffects.BURNING.get(), 60, 0, false, true, true))
        // Fire ticks are only raised to 60, never shortened, so a longer existing fire keeps
        // burning.
        if (target.remainingFireTicks < 60) target.remainingFireTicks = 60
    }

    fun hit(target: LivingEntity, attacker: Entity) {
        target.hurt(source(target, "flame_jet", attacker), FlameClock.DIRECT_DAMAGE_PER_JET)
        ignite(target, attacker)
        // Players are exempt from the panic effect; every other living target receives it for 20
        // ticks.
        if (target !is Player) target.addEffect(MobEffectInstance(ModEffects.PANIC.get(), 20, 0, false, true, true))
    }

    fun burn(target: LivingEntity) {
        if (target.fireImmune() || target.hasEffect(MobEffects.FIRE_RESISTANCE)) return
        val level = target.level() as? ServerLevel ?: return
        // attacker becomes null when no UUID is stored or the entity is not loaded in this level,
        // and the damage is then uncredited.
        val attacker = target.persistentData.takeIf { it.hasUUID(OWNER) }?.getUUID(OWNER)?.let(level::getEntity)
        target.hurt(source(target, "sentry_burning", attacker), 16f)
    }
}
