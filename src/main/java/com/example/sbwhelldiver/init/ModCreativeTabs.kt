/*
 * Declares one creative-mode tab under the sbw_helldiver namespace through a Forge deferred
 * register. TABS collects the entry, and MAIN holds a supplier that builds the tab with a Beacon
 * stack and twenty-one ModItems entries listed one by one.
 */
package com.example.sbwhelldiver.init

import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack
import net.minecraftforge.registries.DeferredRegister

object ModCreativeTabs {
    /**
     * Nothing added to TABS reaches the game until it is registered on the mod event bus. The
     * registry key passed here decides which registry it feeds.
     */
    val TABS: DeferredRegister<CreativeModeTab> = DeferredRegister.create(Registries.f_279569_, "sbw_helldiver")

    /**
     * The supplier and its inner lambdas run later, not when this object loads. Each ModItems get
     * call therefore reads its entry at that later point.
     */
    val MAIN = TABS.register("main") {
        CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.sbw_helldiver.main"))
            .m_257737_ { ItemStack(ModItems.BEACON.get()) }
            .m_257501_ { _, output ->
                output.m_246326_(ModItems.BEACON.get())
                output.m_246326_(ModItems.EAGLE_AIRSTRIKE.get())
                output.m_246326_(ModItems.EAGLE_STRAFING_RUN.get())
                output.m_246326_(ModItems.SHIELD_GENERATOR.get())
                output.m_246326_(ModItems.GRENADIER_BATTLEMENT.get())
                output.m_246326_(ModItems.HMG_EMPLACEMENT.get())
                output.m_246326_(ModItems.ANTI_TANK_EMPLACEMENT.get())
                output.m_246326_(ModItems.MACHINE_GUN_SENTRY.get())
                output.m_246326_(ModItems.GATLING_SENTRY.get())
                output.m_246326_(ModItems.ROCKET_SENTRY.get())
                output.m_246326_(ModItems.AUTOCANNON_SENTRY.get())
                output.m_246326_(ModItems.MORTAR_SENTRY.get())
                output.m_246326_(ModItems.GAS_MORTAR_SENTRY.get())
                output.m_246326_(ModItems.EMS_MORTAR_SENTRY.get())
                output.m_246326_(ModItems.FLAME_SENTRY.get())
                output.m_246326_(ModItems.LASER_SENTRY.get())
                output.m_246326_(ModItems.TESLA_TOWER.get())
                output.m_246326_(ModItems.ANTI_PERSONNEL_MINEFIELD.get())
                output.m_246326_(ModItems.INCENDIARY_MINEFIELD.get())
                output.m_246326_(ModItems.GAS_MINEFIELD.get())
                output.m_246326_(ModItems.ANTI_TANK_MINEFIELD.get())
            }
            .m_257652_()
    }
}
