package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.item.StratagemItem
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModItems {
    /**
     * Cards and the beacon are registered under the same namespace as the entities they call in.
     */
    val ITEMS: DeferredRegister<Item> = DeferredRegister.create(ForgeRegistries.ITEMS, "sbw_helldiver")

    /** One beacon per stack: it carries its own identity and loadout, and is reused after a throw. */
    val BEACON: RegistryObject<Item> = ITEMS.register("stratagem_beacon") { BeaconItem(Item.Properties().stacksTo(1)) }

    /**
     * A stratagem card is registered as "<id>_stratagem" (StratagemDefinition.itemId) and names the
     * stratagem it calls in through its drop id, whose path Stratagems.fromItem looks up.
     * eagle_rearm has no card, and the retired supply_hellpod_stratagem is not registered.
     */
    private fun card(id: String): RegistryObject<Item> =
        ITEMS.register("${id}_stratagem") { StratagemItem(Item.Properties(), ResourceLocation("sbw_helldiver", id)) }

    /**
     * card("eagle_airstrike") registers item "eagle_airstrike_stratagem", which carries
     * sbw_helldiver:eagle_airstrike. BootTest checks that this item id exists.
     */
    val EAGLE_AIRSTRIKE = card("eagle_airstrike")
    val EAGLE_STRAFING_RUN = card("eagle_strafing_run")
    val SHIELD_GENERATOR = card("shield_generator")
    val GRENADIER_BATTLEMENT = card("grenadier_battlement")
    val HMG_EMPLACEMENT = card("hmg_emplacement")
    val ANTI_TANK_EMPLACEMENT = card("anti_tank_emplacement")
    val MACHINE_GUN_SENTRY = card("machine_gun_sentry")
    val GATLING_SENTRY = card("gatling_sentry")
    val ROCKET_SENTRY = card("rocket_sentry")
    val AUTOCANNON_SENTRY = card("autocannon_sentry")
    val MORTAR_SENTRY = card("mortar_sentry")
    val GAS_MORTAR_SENTRY = card("gas_mortar_sentry")
    val EMS_MORTAR_SENTRY = card("ems_mortar_sentry")
    val FLAME_SENTRY = card("flame_sentry")
    val LASER_SENTRY = card("laser_sentry")
    val TESLA_TOWER = card("tesla_tower")
    val ANTI_PERSONNEL_MINEFIELD = card("anti_personnel_minefield")
    val INCENDIARY_MINEFIELD = card("incendiary_minefield")
    val GAS_MINEFIELD = card("gas_minefield")
    val ANTI_TANK_MINEFIELD = card("anti_tank_minefield")
}
