package com.example.sbwhelldiver

import com.example.sbwhelldiver.client.CasingParticle
import com.example.sbwhelldiver.client.ShaderPackCompat
import com.example.sbwhelldiver.client.StratagemClient
import com.example.sbwhelldiver.client.StratagemCooldownClient
import com.example.sbwhelldiver.config.StratagemCooldownConfig
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.authlib.GameProfile
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.EntityRenderers
import net.minecraft.client.server.IntegratedServer
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.RegistryDataLoader
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.EntityRenderersEvent
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent
import net.minecraftforge.client.event.RegisterKeyMappingsEvent
import net.minecraftforge.client.event.RegisterParticleProvidersEvent
import net.minecraftforge.client.event.RegisterShadersEvent
import net.minecraftforge.client.event.sound.PlaySoundEvent
import net.minecraftforge.client.gui.overlay.ForgeGui
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.StandInLoader
import net.minecraftforge.network.simple.SimpleChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** Boots the mod on the physical client and does the client loader's and the game's part: one integrated server, its player as the local player. */
class ClientJobsTest {
    companion object {
        val mc: Minecraft
        val server: IntegratedServer
        val serverPlayer: ServerPlayer
        val player: LocalPlayer
        val keys = RegisterKeyMappingsEvent()
        val overlays = RegisterGuiOverlaysEvent()
        val renderers = EntityRenderersEvent.RegisterRenderers()

        init {
            StandInLoader.load("com.example.sbwhelldiver.Mod", Dist.CLIENT)
            mc = Minecraft.getInstance()
            val modBus = ModLoadingContext.get().modEventBus
            listOf(keys, overlays, renderers, RegisterParticleProvidersEvent(mc.particleEngine),
                RegisterClientReloadListenersEvent(mc.resourceManager), RegisterShadersEvent(mc.resourceManager)).forEach(modBus::post)
            renderers.renderers.forEach { (type, provider) -> @Suppress("UNCHECKED_CAST") EntityRenderers.register(type as EntityType<Entity>, provider as EntityRendererProvider<Entity>) }
            mc.reloadResourcePacks()

            server = IntegratedServer(RegistryDataLoader.load())
            val profile = GameProfile(UUID.randomUUID(), "Diver")
            serverPlayer = ServerPlayer(server, server.overworld(), profile).apply { moveTo(0.5, 65.0, 0.5, 0f, 0f) }
            SimpleChannel.connectClient { serverPlayer }
            server.playerList.placeNewPlayer(serverPlayer)
            val level = ClientLevel(Level.OVERWORLD, server.registryAccess())
            level.setGameTime(server.overworld().gameTime)
            player = LocalPlayer(level, profile).apply { moveTo(0.5, 65.0, 0.5, 0f, 0f) }
            level.addFreshEntity(player)
            // The diver sits on a mount: beacon input is then blocked, so the client tick never polls the raw Alt key
            // through GLFW, whose native library this JVM lacks. Automatic notices still show while riding.
            val mount = EntityType.COW.create(level)!!.apply { moveTo(0.5, 65.0, 0.5, 0f, 0f) }
            level.addFreshEntity(mount)
            player.startRiding(mount, true)
            mc.singleplayerServer = server
            mc.connection = ClientPacketListener { }
            mc.setLevel(level)
            mc.setPlayer(player)
        }

        /** One game tick on both sides (the client's first, so packets the server sends meet a client in step), then one HUD frame. */
        fun step() {
            mc.tick()
            server.tickServer { true }
            val gui = GuiGraphics()
            overlays.overlays.forEach { it.overlay().render(ForgeGui(), gui, 0f, mc.window.guiScaledWidth, mc.window.guiScaledHeight) }
        }
    }

    private fun beacon(vararg ids: String) = ItemStack(ModItems.BEACON.get()).also { stack ->
        BeaconData.ensureIdentity(stack)
        BeaconData.setItems(stack, ids.map { id -> ItemStack(BuiltInRegistries.ITEM.get(Stratagems[id]!!.itemId)) })
    }

    @Test
    fun `a call's arrival and cooldown show as an automatic HUD row with countdown and ready cues`() {
        val id = "machine_gun_sentry"
        // The beacon rides in slot 1 while the hand (slot 0) is empty, on both sides of the game.
        val stack = beacon(id)
        serverPlayer.inventory.setItem(1, stack)
        player.inventory.setItem(1, stack.copy())
        val cues = mutableListOf<String>()
        MinecraftForge.EVENT_BUS.addListener<PlaySoundEvent> { e -> e.sound.location.path.takeIf { it.startsWith("stratagem_") }?.let(cues::add) }
        repeat(3) { step() }
        assertFalse(id in StratagemClient.lastAutomaticRows)

        val token = UUID.randomUUID()
        assertTrue(StratagemCooldowns.reserve(serverPlayer, id, token))
        assertTrue(StratagemCooldowns.arrival(server, serverPlayer.uuid, id, token, server.overworld().gameTime + 100))
        step()
        val arriving = StratagemCooldownClient.visual(id)
        assertEquals(Component.translatable("hud.sbw_helldiver.arrival", "00:05").string, StratagemCooldownClient.text(arriving, 0f)!!.string)
        assertTrue(id in StratagemClient.lastAutomaticRows)
        val rows = mutableListOf<Boolean>()
        val cooldown = StratagemCooldownConfig.ticks(id)
        repeat(100 + cooldown + 60) { step(); rows += id in StratagemClient.lastAutomaticRows }
        assertEquals(listOf("stratagem_inbound_3", "stratagem_inbound_2", "stratagem_inbound_1",
            "stratagem_cooldown_3", "stratagem_cooldown_2", "stratagem_cooldown_1", "stratagem_ready"), cues)
        // Shown while arriving and for the cooldown's first 3 s, hidden in between, back for the last 3 s and the ready arrows.
        assertTrue(rows.subList(0, 150).all { it })
        assertTrue(rows.subList(170, 100 + cooldown - 70).none { it })
        assertTrue(rows.subList(100 + cooldown - 50, 100 + cooldown + 20).all { it })
        assertFalse(rows.last())
    }

    @Test
    fun `client setup registers the key, renderers for every entity type, particles and reload listeners`() {
        assertTrue(StratagemClient.ALT in keys.keyMappings)
        assertEquals(listOf("stratagems", "beacon_call"), overlays.overlays.map { it.id().path })
        val modTypes = BuiltInRegistries.ENTITY_TYPE.keySet().filter { it.namespace == MOD_ID }.map(BuiltInRegistries.ENTITY_TYPE::get)
        assertEquals(modTypes.toSet(), renderers.renderers.keys)
        val pod = ModEntities.MACHINE_GUN_SENTRY.get().create(mc.level!!)!!
        assertNotNull(mc.entityRenderDispatcher.getRenderer(pod))
        val casing = mc.particleEngine.createParticle(ModParticles.MACHINE_GUN_CASING.get(), 0.5, 66.0, 0.5, 0.0, 0.1, 0.0)
        assertTrue(casing is CasingParticle)
        repeat(5) { step() }
        // The cooldown reload listener made a grey copy of every stratagem icon.
        for (def in Stratagems.definitions) assertNotNull(mc.textureManager.getTexture(ResourceLocation(MOD_ID, "dynamic/cooldowns/${def.id}")), def.id)
    }

    @Test
    fun `without Iris the shader-pack checks report no pack and no shadow pass`() {
        assertFalse(ShaderPackCompat.active())
        assertFalse(ShaderPackCompat.shadowPass())
    }
}
