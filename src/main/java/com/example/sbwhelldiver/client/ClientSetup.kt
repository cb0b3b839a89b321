/*
 * Connects the mod's client-side pieces to the game at load time. Each handler on this object
 * receives one registration event on the mod bus and hands that event the mod's shaders, a block
 * render layer, a menu screen, reload listeners, particle providers or entity renderers. The
 * object holds no state and the handlers do not depend on one another; Forge decides when each
 * event fires. Only setup defers its work, queuing it to run after the parallel setup phase.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModMenus
import com.example.sbwhelldiver.init.ModParticles
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.MenuScreens
import net.minecraft.client.renderer.ItemBlockRenderTypes
import net.minecraft.client.renderer.RenderType
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.EntityRenderersEvent
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent
import net.minecraftforge.client.event.RegisterParticleProvidersEvent
import net.minecraftforge.client.event.RegisterShadersEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent

/**
 * Dist.CLIENT means this subscriber is only registered on the physical client, where the renderer
 * and screen classes it references exist. Bus.MOD is required because every event handled here is
 * posted on the mod bus, so on the default game bus none of them would arrive.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver", bus = Mod.EventBusSubscriber.Bus.MOD)
object ClientSetup {

    /** Registers the core shaders of the tesla, shield and area-effect render types. */
    @SubscribeEvent
    fun shaders(event: RegisterShadersEvent) {
        TeslaRenderTypes.registerShaders(event)
        ShieldRenderTypes.registerShaders(event)
        AreaEffectRenderTypes.registerShaders(event)
    }

    @SubscribeEvent
    fun setup(event: FMLClientSetupEvent) {
        // FMLClientSetupEvent handlers may run in parallel with other mods. The render-layer,
        // frame-buffer and screen registrations are therefore queued with enqueueWork, so they run
        // later on the main thread, where these game objects may be touched.
        event.enqueueWork {
            // Assigns the SENTRY_FIRE block to the render type returned by RenderType.m_110463_(),
            // so its model is drawn in that pass rather than in the block's default layer.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SENTRY_FIRE.get(), RenderType.m_110463_())
            // Enables the stencil buffer of the main frame buffer.
            Minecraft.m_91087_().m_91385_().enableStencil()
            // Pairs the BEACON_LOADOUT menu type with the BeaconLoadoutScreen constructor, so the
            // client builds this screen whenever that menu is opened. Without this pairing the
            // menu has no screen on the client.
            MenuScreens.m_96206_(ModMenus.BEACON_LOADOUT.get(), ::BeaconLoadoutScreen)
        }
    }

    /** Registers the client-side reload listeners. */
    @SubscribeEvent
    fun reloadListeners(event: RegisterClientReloadListenersEvent) {
        // These objects are passed directly, so each must itself implement a reload-listener
        // interface. They run on every resource reload, such as a resource-pack change, not only
        // at startup.
        event.registerReloadListener(StratagemCooldownClient)
        // FieldVolumeRenderer is not passed as a listener itself, so a lambda is wrapped as a
        // ResourceManagerReloadListener. On reload it only calls requestReload and leaves the
        // actual work to FieldVolumeRenderer.
        event.registerReloadListener(ResourceManagerReloadListener { FieldVolumeRenderer.requestReload() })
        event.registerReloadListener(SoundTimeline)
        event.registerReloadListener(MortarFieldAudio)
        event.registerReloadListener(WreckTextureCache)
        event.registerReloadListener(HellpodCapRenderer.Model)
        event.registerReloadListener(AntiPersonnelMineRenderer.Model)
        event.registerReloadListener(EagleRenderer.Model)
        event.registerReloadListener(BeaconModel)
        event.registerReloadListener(MortarShellRenderer.Model)
        event.registerReloadListener(HmgFeedRenderer)
        event.registerReloadListener(LaserPostVisual)
        event.registerReloadListener(BeaconCallHud)
    }

    /**
     * Each particle type gets a factory that receives the sprite set loaded for that type and
     * wraps it in a provider. Several types share one provider class and differ only in the flags
     * passed.
     */
    @SubscribeEvent
    fun particles(event: RegisterParticleProvidersEvent) {
        event.registerSpriteSet(ModParticles.MACHINE_GUN_CASING.get()) { set ->
            CasingParticle.Provider(set, CasingParticle.Kind.MACHINE_GUN)
        }
        event.registerSpriteSet(ModParticles.GATLING_CASING.get()) { set ->
            CasingParticle.Provider(set, CasingParticle.Kind.GATLING)
        }
        event.registerSpriteSet(ModParticles.CANNON_CASING.get()) { set ->
            CasingParticle.Provider(set, CasingParticle.Kind.CANNON)
        }
        event.registerSpriteSet(ModParticles.HELLPOD_JET.get()) { set ->
            HellpodJetParticle.Provider(set)
        }
        // GAS_CLOUD and EMS_CLOUD share FieldMistParticle and differ only in the ems flag.
        event.registerSpriteSet(ModParticles.GAS_CLOUD.get()) { set ->
            FieldMistParticle.Provider(set, ems = false)
        }
        event.registerSpriteSet(ModParticles.EMS_CLOUD.get()) { set ->
            FieldMistParticle.Provider(set, ems = true)
        }
        // Three types share FlameStreamParticle. FLAME_STREAM has no soot, IGNITION_SMOKE has
        // soot, and FLAME_SOOT has soot with lobbed set.
        event.registerSpriteSet(ModParticles.FLAME_STREAM.get()) { set ->
            FlameStreamParticle.Provider(set, soot = false)
        }
        event.registerSpriteSet(ModParticles.IGNITION_SMOKE.get()) { set ->
            FlameStreamParticle.Provider(set, soot = true)
        }
        event.registerSpriteSet(ModParticles.FLAME_SOOT.get()) { set ->
            FlameStreamParticle.Provider(set, soot = true, lobbed = true)
        }
    }

    /**
     * Each entity type is mapped to a renderer constructor reference, which the game calls with a
     * renderer context when it builds its renderers. Every entity type spawned on the client needs
     * an entry here to be drawn.
     */
    @SubscribeEvent
    fun registerRenderers(event: EntityRenderersEvent.RegisterRenderers) {
        event.registerEntityRenderer(ModEntities.PLAYER_HELLPOD.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.EAGLE.get(), ::EagleRenderer)
        event.registerEntityRenderer(ModEntities.EAGLE_BOMB.get(), ::EagleBombRenderer)
        // The eagle cannon round reuses the sentry cannon shell renderer, as does the anti-tank
        // emplacement shell below.
        event.registerEntityRenderer(ModEntities.EAGLE_CANNON_ROUND.get(), ::SentryCannonShellRenderer)
        // Many placed stratagems share HellpodRenderer with the player hellpod, including
        // sentries, emplacements, minefields, the supply pod and the shield generator. A change to
        // that renderer affects all of them.
        event.registerEntityRenderer(ModEntities.SHIELD_GENERATOR.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.GRENADIER_BATTLEMENT.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.GRENADIER_GRENADE.get(), ::GrenadierGrenadeRenderer)
        event.registerEntityRenderer(ModEntities.GRENADIER_WALL_PANEL.get(), ::GrenadierWallPanelRenderer)
        event.registerEntityRenderer(ModEntities.ANTI_TANK_EMPLACEMENT.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.ANTI_TANK_EMPLACEMENT_SHELL.get(), ::SentryCannonShellRenderer)
        event.registerEntityRenderer(ModEntities.HMG_EMPLACEMENT.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.MACHINE_GUN_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.GATLING_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.SUPPLY_HELLPOD.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.ROCKET_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.AUTOCANNON_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.MORTAR_SENTRY.get(), ::HellpodRenderer)
        // MortarShellRenderer draws the plain, gas and EMS mortar shells alike.
        event.registerEntityRenderer(ModEntities.MORTAR_SHELL.get(), ::MortarShellRenderer)
        event.registerEntityRenderer(ModEntities.GAS_MORTAR_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.EMS_MORTAR_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.FLAME_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.LASER_SENTRY.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.TESLA_TOWER.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.GROUND_FIRE.get(), ::GroundFireRenderer)
        event.registerEntityRenderer(ModEntities.GAS_MORTAR_SHELL.get(), ::MortarShellRenderer)
        event.registerEntityRenderer(ModEntities.EMS_MORTAR_SHELL.get(), ::MortarShellRenderer)
        event.registerEntityRenderer(ModEntities.MORTAR_FIELD.get(), ::MortarFieldRenderer)
        event.registerEntityRenderer(ModEntities.ANTI_PERSONNEL_MINEFIELD.get(), ::HellpodRenderer)
        // The four mine types share AntiPersonnelMineRenderer, while the minefield entities use
        // HellpodRenderer.
        event.registerEntityRenderer(ModEntities.ANTI_PERSONNEL_MINE.get(), ::AntiPersonnelMineRenderer)
        event.registerEntityRenderer(ModEntities.INCENDIARY_MINE.get(), ::AntiPersonnelMineRenderer)
        event.registerEntityRenderer(ModEntities.GAS_MINE.get(), ::AntiPersonnelMineRenderer)
        event.registerEntityRenderer(ModEntities.ANTI_TANK_MINE.get(), ::AntiPersonnelMineRenderer)
        event.registerEntityRenderer(ModEntities.ANTI_TANK_MINEFIELD.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.INCENDIARY_MINEFIELD.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.GAS_MINEFIELD.get(), ::HellpodRenderer)
        event.registerEntityRenderer(ModEntities.HELLPOD_CAP.get(), ::HellpodCapRenderer)
        event.registerEntityRenderer(ModEntities.SENTRY_BULLET.get(), ::SentryBulletRenderer)
        event.registerEntityRenderer(ModEntities.SENTRY_ROCKET.get(), ::SentryRocketRenderer)
        event.registerEntityRenderer(ModEntities.SENTRY_CANNON_SHELL.get(), ::SentryCannonShellRenderer)
        event.registerEntityRenderer(ModEntities.STRATAGEM_BEACON.get(), ::BeaconProjectileRenderer)
        event.registerEntityRenderer(ModEntities.STRATAGEM_MARKER.get(), ::BeaconMarkerRenderer)
    }
}
