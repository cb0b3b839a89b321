/*
 * Sets up the mod when it is constructed. It gets the mod event bus, runs TaczBootstrap and
 * BeaconNetwork registration, and attaches every deferred registry to that bus. It then adds a
 * global Forge-bus listener that ignores missing mappings for the old supply_hellpod_stratagem
 * name and registers HelldiversConfig.SPEC as a SERVER config. Finally it calls
 * TurretConfigs.changed whenever that config loads or reloads.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.compat.TaczBootstrap
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModCreativeTabs
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModMenus
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.init.ModSounds
import com.example.sbwhelldiver.network.BeaconNetwork

import net.minecraft.core.registries.Registries
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.config.ModConfig
import net.minecraftforge.fml.event.config.ModConfigEvent
import net.minecraftforge.registries.MissingMappingsEvent

import thedarkcolour.kotlinforforge.KotlinModLoadingContext

@net.minecraftforge.fml.common.Mod("sbw_helldiver")
class Mod {

    init {
        // This is the Kotlin-for-Forge mod bus. The registries and both config listeners attach
        // here, but the missing-mappings listener goes on the global Forge bus.
        val bus = KotlinModLoadingContext.get().getKEventBus()
        TaczBootstrap.register()
        ModBlocks.BLOCKS.register(bus)
        ModItems.ITEMS.register(bus)
        ModEntities.ENTITIES.register(bus)
        ModSounds.SOUNDS.register(bus)
        ModParticles.PARTICLES.register(bus)
        ModEffects.EFFECTS.register(bus)
        ModCreativeTabs.TABS.register(bus)
        ModMenus.MENUS.register(bus)
        BeaconNetwork.register()

        // 存档中旧注册名 supply_hellpod_stratagem 的缺失映射直接忽略
        MinecraftForge.EVENT_BUS.addListener<MissingMappingsEvent> { event ->
            event.getMappings(Registries.f_256913_, MOD_ID)
                .filter { it.key.m_135815_() == "supply_hellpod_stratagem" }
                .forEach { it.ignore() }
        }

        // SERVER 配置
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, HelldiversConfig.SPEC)
        // 配置加载或重载时通知炮台配置刷新
        bus.addListener<ModConfigEvent.Reloading> { event ->
            if (event.config.modId == MOD_ID && event.config.type == ModConfig.Type.SERVER) {
                TurretConfigs.changed()
            }
        }
        // Loading covers the first load and Reloading covers later changes, so turret settings
        // refresh in both cases. The modId and type check ignores every other config.
        bus.addListener<ModConfigEvent.Loading> { event ->
            if (event.config.modId == MOD_ID && event.config.type == ModConfig.Type.SERVER) {
                TurretConfigs.changed()
            }
        }
    }
}
