package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import net.minecraft.world.InteractionHand
import net.minecraft.world.inventory.MenuType
import net.minecraftforge.common.extensions.IForgeMenuType
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModMenus {
    val MENUS: DeferredRegister<MenuType<*>> = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "sbw_helldiver")

    /**
     * The client builds its copy of the menu from the hand that BeaconItem.use writes into the
     * open-screen buffer.
     */
    val BEACON_LOADOUT: RegistryObject<MenuType<BeaconLoadoutMenu>> = MENUS.register("beacon_loadout") {
        // readEnum reads one varint ordinal, so the hand must be the first value in the buffer.
        // Adding an InteractionHand constant would shift the ordinals on both sides.
        IForgeMenuType.create { id, inventory, buffer -> BeaconLoadoutMenu(id, inventory, buffer.readEnum(InteractionHand::class.java)) }
    }
}
