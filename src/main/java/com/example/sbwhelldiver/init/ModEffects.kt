/*
 * Registers five mob effects under sbw_helldiver through a Forge deferred register. Each field is
 * a handle that resolves only after EFFECTS is attached to the mod event bus.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.effect.ConfusionEffect
import com.example.sbwhelldiver.effect.GasEffect
import com.example.sbwhelldiver.effect.PanicEffect
import com.example.sbwhelldiver.effect.SentryBurningEffect
import com.example.sbwhelldiver.effect.StunEffect
import net.minecraft.world.effect.MobEffect
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries

/** Registers the mod's custom [MobEffect]s. */
object ModEffects {
    val EFFECTS: DeferredRegister<MobEffect> = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "sbw_helldiver")

    /**
     * Each supplier builds its effect instance only when Forge runs registration.
     */
    val GAS = EFFECTS.register("gas") { GasEffect() }
    val CONFUSION = EFFECTS.register("confusion") { ConfusionEffect() }
    val STUN = EFFECTS.register("stun") { StunEffect() }
    /**
     * The field is named BURNING, but its registry id is sentry_burning, and the id is what data
     * files and commands use.
     */
    val BURNING = EFFECTS.register("sentry_burning") { SentryBurningEffect() }
    val PANIC = EFFECTS.register("panic") { PanicEffect() }

}
