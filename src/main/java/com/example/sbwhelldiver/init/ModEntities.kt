/*
 * Registers each of the mod's entity types on ENTITIES under the sbw_helldiver namespace. Every
 * declaration goes through entity(), which queues a supplier that builds a MISC-category
 * EntityType with the given box size and tracking range. The types are only built when the
 * register fires, so RegistryObject.get() works only after that. The sentry, minefield and mine
 * helpers give each group one shared entity class, box and range, so kinds within a group differ
 * only by their registered id. Sizes are in blocks and ranges in chunks.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementShellEntity
import com.example.sbwhelldiver.entity.EagleBombEntity
import com.example.sbwhelldiver.entity.EagleCannonRoundEntity
import com.example.sbwhelldiver.entity.EagleEntity
import com.example.sbwhelldiver.entity.EmsMortarShellEntity
import com.example.sbwhelldiver.entity.GasMortarShellEntity
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.MortarShellEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.entity.SentryBulletEntity
import com.example.sbwhelldiver.entity.SentryCannonShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.SentryRocketEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.entity.SupplyHellpodEntity
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

/**
 * Reading ENTITIES runs the whole object initializer, so every val below is queued on the register
 * before the register can be attached and fired.
 */
object ModEntities {
    /**
     * Every id passed to entity() becomes sbw_helldiver:<id>, which is the key BootTest looks up
     * in the entity registry.
     */
    val ENTITIES: DeferredRegister<EntityType<*>> = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "sbw_helldiver")

    /**
     * Tracking ranges are in chunks. Falling pods and eagles are drawn out to 1024 blocks, so they
     * are tracked that far; mines, fields and fires render within 128 blocks.
     */
    private fun <T : Entity> entity(
        id: String,
        factory: EntityType.EntityFactory<T>,
        width: Float,
        height: Float,
        range: Int,
    ): RegistryObject<EntityType<T>> = ENTITIES.register(id) {
        // The builder runs inside the supplier, so it runs only when the register fires. sized()
        // sets the width and height of the collision box. A range of 16 chunks tracks to 256
        // blocks, and 32 chunks tracks to 512 blocks.
        EntityType.Builder.of(factory, MobCategory.MISC).sized(width, height).clientTrackingRange(range).build(id)
    }

    // Pods: every path here is the stratagem or profile id that AssetCatalog, TurretConfigs and
    // StratagemMarker look the type up by.
    private fun sentry(id: String) = entity<SentryHellpodEntity>(id, ::SentryHellpodEntity, 1.5f, 1.5f, 64)
    /**
     * Mine dispensers use the same 1.5-block box and 64-chunk range as the pods.
     */
    private fun minefield(id: String) = entity<MineDispenserEntity>(id, ::MineDispenserEntity, 1.5f, 1.5f, 64)
    /**
     * Mines are small and flat at 0.28 by 0.18 blocks. They are tracked only 8 chunks (128 blocks)
     * out.
     */
    private fun mine(id: String) = entity<AntiPersonnelMineEntity>(id, ::AntiPersonnelMineEntity, 0.28f, 0.18f, 8)

    /**
     * The player and supply pods each have their own class, with the same box and range as a
     * sentry pod.
     */
    val PLAYER_HELLPOD = entity<PlayerHellpodEntity>("player_hellpod", ::PlayerHellpodEntity, 1.5f, 1.5f, 64)
    val SUPPLY_HELLPOD = entity<SupplyHellpodEntity>("supply_hellpod", ::SupplyHellpodEntity, 1.5f, 1.5f, 64)
    /**
     * All ten sentry kinds here are SentryHellpodEntity instances. The only thing that tells them
     * apart is the EntityType they were created with.
     */
    val MACHINE_GUN_SENTRY = sentry("machine_gun_sentry")
    val GATLING_SENTRY = sentry("gatling_sentry")
    val ROCKET_SENTRY = sentry("rocket_sentry")
    val AUTOCANNON_SENTRY = sentry("autocannon_sentry")
    val MORTAR_SENTRY = sentry("mortar_sentry")
    val GAS_MORTAR_SENTRY = sentry("gas_mortar_sentry")
    val EMS_MORTAR_SENTRY = sentry("ems_mortar_sentry")
    val FLAME_SENTRY = sentry("flame_sentry")
    val LASER_SENTRY = sentry("laser_sentry")
    val TESLA_TOWER = sentry("tesla_tower")
    /**
     * The emplacements, battlement and shield generator each get their own class, but they keep
     * the pod's 1.5-block box and 64-chunk range.
     */
    val HMG_EMPLACEMENT = entity<HmgEmplacementEntity>("hmg_emplacement", ::HmgEmplacementEntity, 1.5f, 1.5f, 64)
    val ANTI_TANK_EMPLACEMENT = entity<AntiTankEmplacementEntity>("anti_tank_emplacement", ::AntiTankEmplacementEntity, 1.5f, 1.5f, 64)
    val GRENADIER_BATTLEMENT = entity<GrenadierBattlementEntity>("grenadier_battlement", ::GrenadierBattlementEntity, 1.5f, 1.5f, 64)
    val SHIELD_GENERATOR = entity<ShieldGeneratorEntity>("shield_generator", ::ShieldGeneratorEntity, 1.5f, 1.5f, 64)
    /**
     * The four minefield kinds all share MineDispenserEntity.
     */
    val ANTI_PERSONNEL_MINEFIELD = minefield("anti_personnel_minefield")
    val INCENDIARY_MINEFIELD = minefield("incendiary_minefield")
    val GAS_MINEFIELD = minefield("gas_minefield")
    val ANTI_TANK_MINEFIELD = minefield("anti_tank_minefield")

    /**
     * All four mine kinds, anti-tank included, are AntiPersonnelMineEntity instances that differ
     * only by type.
     */
    val ANTI_PERSONNEL_MINE = mine("anti_personnel_mine")
    val INCENDIARY_MINE = mine("incendiary_mine")
    val GAS_MINE = mine("gas_mine")
    val ANTI_TANK_MINE = mine("anti_tank_mine")
    /**
     * The cap is 1 block wide and 0.065 blocks tall, which makes it a nearly flat box.
     */
    val HELLPOD_CAP = entity<HellpodCapEntity>("hellpod_cap", ::HellpodCapEntity, 1.0f, 0.065f, 8)
    // The wall panel sets its own box every tick from the battlement it belongs to.
    val GRENADIER_WALL_PANEL = entity<GrenadierWallPanelEntity>("grenadier_wall_panel", ::GrenadierWallPanelEntity, 0.1f, 0.1f, 16)

    /**
     * The eagle's box is 3 blocks wide and 1 block tall. Its 64-chunk range matches the pods.
     */
    val EAGLE = entity<EagleEntity>("eagle", ::EagleEntity, 3.0f, 1.0f, 64)
    val EAGLE_BOMB = entity<EagleBombEntity>("eagle_bomb", ::EagleBombEntity, 0.36f, 0.36f, 16)
    val EAGLE_CANNON_ROUND = entity<EagleCannonRoundEntity>("eagle_cannon_round", ::EagleCannonRoundEntity, 0.25f, 0.25f, 16)
    /**
     * The emplacement shell and the grenadier grenade are tracked only 8 chunks out, unlike the
     * eagle's ordnance at 16.
     */
    val ANTI_TANK_EMPLACEMENT_SHELL = entity<AntiTankEmplacementShellEntity>("anti_tank_emplacement_shell", ::AntiTankEmplacementShellEntity, 0.25f, 0.25f, 8)
    val GRENADIER_GRENADE = entity<GrenadierGrenadeEntity>("grenadier_grenade", ::GrenadierGrenadeEntity, 0.2f, 0.2f, 8)
    // Bullets stay under 0.3 so cannon shells never intercept them; rockets are large enough to be.
    val SENTRY_BULLET = entity<SentryBulletEntity>("sentry_bullet", ::SentryBulletEntity, 0.1f, 0.1f, 8)
    /**
     * At 0.5 blocks the rocket is above the 0.3 limit named above, so cannon shells can intercept
     * it.
     */
    val SENTRY_ROCKET = entity<SentryRocketEntity>("sentry_rocket", ::SentryRocketEntity, 0.5f, 0.5f, 8)
    /**
     * The cannon shell's box is 0.25, the same as the mortar shells.
     */
    val SENTRY_CANNON_SHELL = entity<SentryCannonShellEntity>("sentry_cannon_shell", ::SentryCannonShellEntity, 0.25f, 0.25f, 8)
    /**
     * The three mortar shell kinds share a 0.25 box and a 16-chunk (256-block) range.
     */
    val MORTAR_SHELL = entity<MortarShellEntity>("mortar_shell", ::MortarShellEntity, 0.25f, 0.25f, 16)
    val GAS_MORTAR_SHELL = entity<GasMortarShellEntity>("gas_mortar_shell", ::GasMortarShellEntity, 0.25f, 0.25f, 16)
    val EMS_MORTAR_SHELL = entity<EmsMortarShellEntity>("ems_mortar_shell", ::EmsMortarShellEntity, 0.25f, 0.25f, 16)
    /**
     * The mortar field has a 0.5 box and is tracked only 8 chunks out.
     */
    val MORTAR_FIELD = entity<MortarFieldEntity>("mortar_field", ::MortarFieldEntity, 0.5f, 0.5f, 8)
    /**
     * Ground fire is a wide, low box: 1.5 blocks across and 0.45 high.
     */
    val GROUND_FIRE = entity<GroundFireEntity>("ground_fire", ::GroundFireEntity, 1.5f, 0.45f, 8)

    // The beacon ball's collider is its rendered diameter (BeaconGameTests).
    val STRATAGEM_BEACON = entity<StratagemBeacon>("stratagem_beacon", { type, level -> StratagemBeacon(type, level) },
        StratagemBeacon.DIAMETER, StratagemBeacon.DIAMETER, 8)
    /**
     * The marker is tracked 32 chunks (512 blocks) out, which is further than the beacon ball at
     * 8.
     */
    val STRATAGEM_MARKER = entity<StratagemMarker>("stratagem_marker", ::StratagemMarker, 0.5f, 0.5f, 32)
}
