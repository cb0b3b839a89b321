/*
 * Registers one SoundEvent for each name in AssetCatalog.audibleEffects and exposes them in
 * EVENTS, keyed by that name. Most names use the single-argument factory, while a few chosen names
 * and prefixes pass an extra float value.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.asset.AssetCatalog
import net.minecraft.sounds.SoundEvent
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModSounds {
    val SOUNDS: DeferredRegister<SoundEvent> = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "sbw_helldiver")
    /**
     * associateWith keeps the catalog's order. A name listed twice would reach SOUNDS.register
     * twice, while EVENTS would keep only the later entry.
     */
    val EVENTS: Map<String, RegistryObject<SoundEvent>> = AssetCatalog.audibleEffects.associateWith { effect ->
        SOUNDS.register(effect) {
            // Branches are checked top to bottom, so the exact sfx_gas_mortar_loop test must come
            // before the sfx_gas_mortar_ prefix test. The loop gets 32.0f, while a name such as
            // sfx_gas_mortar_fire gets 96.0f.
            when {
                effect == "beacon_deploy" ->
                    SoundEvent.m_262856_(AssetCatalog.sound(effect), 64.0f)
                effect == "sfx_ap_mine_explosion_1" ->
                    SoundEvent.m_262856_(AssetCatalog.sound(effect), 64.0f)
                effect == "sfx_gas_mortar_loop" ->
                    SoundEvent.m_262856_(AssetCatalog.sound(effect), 32.0f)
                // This prefix test covers every gas or EMS mortar name not matched above.
                effect.startsWith("sfx_gas_mortar_") || effect.startsWith("sfx_ems_mortar_") ->
                    SoundEvent.m_262856_(AssetCatalog.sound(effect), 96.0f)
                else -> SoundEvent.m_262824_(AssetCatalog.sound(effect))
            }
        }
    }
}
