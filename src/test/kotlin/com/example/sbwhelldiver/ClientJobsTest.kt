/*
 * Loads the mod for the client dist, then builds one integrated server with a 9 by 9 stone floor
 * at y 64. A server player and a local player share one profile and stand at (0.5, 65, 0.5).
 * step() advances both sides and renders a frame, and key() feeds GLFW key events, so each test
 * drives real key, mouse and render paths. All this state lives in the companion and is shared
 * across tests, so each test restores the keys, pitch, screen and shift state it changes.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.client.BeaconLoadoutScreen
import com.example.sbwhelldiver.client.CasingParticle
import com.example.sbwhelldiver.client.ShaderPackCompat
import com.example.sbwhelldiver.client.StratagemClient
import com.example.sbwhelldiver.client.StratagemCooldownClient
import com.example.sbwhelldiver.client.TargetMarkClient
import com.example.sbwhelldiver.config.StratagemCooldownConfig
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.marking.TargetMarks
import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.authlib.GameProfile
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.server.IntegratedServer
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.RegistryDataLoader
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.sound.PlaySoundEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.fml.StandInLoader
import net.minecraftforge.network.simple.SimpleChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.util.UUID

/** Boots the mod on the physical client through the loader and joins its local player to one integrated server. */
class ClientJobsTest {
    /**
     * The init block runs once, when the class is first used, so every test reuses the same
     * client, server and players.
     */
    companion object {
        val mc: Minecraft
        val server: IntegratedServer
        val serverPlayer: ServerPlayer
        val player: LocalPlayer

        init {
            // The mod is loaded before Minecraft.getInstance, so its client registrations exist
            // for the loader test below.
            StandInLoader.load("com.example.sbwhelldiver.Mod", Dist.CLIENT)
            mc = Minecraft.getInstance()
            server = IntegratedServer(RegistryDataLoader.load(), TestHost.world())
            for (x in -4..4) for (z in -4..4) server.overworld().setBlockAndUpdate(BlockPos(x, 64, z), Blocks.STONE.defaultBlockState())
            // Both players are built from this one profile, so the server and client agree on the
            // player's UUID.
            val profile = GameProfile(UUID.randomUUID(), "Diver")
            serverPlayer = ServerPlayer(server, server.overworld(), profile).apply { moveTo(0.5, 65.0, 0.5, 0f, 0f) }
            // The channel is connected to the server player before placeNewPlayer adds that player
            // to the server.
            SimpleChannel.connectClient { serverPlayer }
            server.playerList.placeNewPlayer(serverPlayer)
            val level = ClientLevel(Level.OVERWORLD, server.registryAccess())
            // Copying the server's game time makes client countdowns start from the same tick the
            // server uses.
            level.setGameTime(server.overworld().gameTime)
            player = LocalPlayer(level, profile).apply { moveTo(0.5, 65.0, 0.5, 0f, 0f) }
            level.addFreshEntity(player)
            mc.singleplayerServer = server
            mc.connection = ClientPacketListener(serverPlayer.f_8906_)
            mc.gameMode = MultiPlayerGameMode()
            // The level is set before the player that lives in it.
            mc.setLevel(level)
            mc.setPlayer(player)
        }

        /** One game tick on both sides (the client's first, so packets the server sends meet a client in step), then one frame. */
        fun step() {
            mc.tick()
            server.tickServer { true }
            mc.gameRenderer.render(0f, System.nanoTime(), true)
        }

        /**
         * Scancode and modifiers are 0. The default action is a press.
         */
        fun key(key: Int, action: Int = GLFW.GLFW_PRESS) = mc.keyboardHandler.keyPress(mc.window.window, key, 0, action, 0)
    }

    private fun beacon(vararg ids: String) = ItemStack(ModItems.BEACON.get()).also { stack ->
        BeaconData.ensureIdentity(stack)
        // Each id becomes one card through its definition's itemId. An unknown id fails at the !!.
        BeaconData.setItems(stack, ids.map { id -> ItemStack(BuiltInRegistries.ITEM.get(Stratagems[id]!!.itemId)) })
    }

    /** Puts a beacon loaded with id in the server player's main hand (the slot sync brings it to the client), then holds Alt and presses the card's arrows. */
    private fun enterCode(id: String) {
        // Slot 0 is the selected hotbar slot, so this puts the beacon in the main hand.
        serverPlayer.inventory.setItem(0, beacon(id))
        step()
        key(GLFW.GLFW_KEY_LEFT_ALT)
        step()
        val arrows = listOf(GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_A)
        // Directions 0..3 index W, D, S and A.
        for (direction in Stratagems[id]!!.code) key(arrows[direction])
        step()
    }

    @Test
    fun `holding Alt and pressing a loaded card's arrows activates the beacon on the server`() {
        enterCode("machine_gun_sentry")
        assertEquals("machine_gun_sentry", BeaconData.selected(serverPlayer.mainHandItem)?.id)
        // Alt is released so the next test does not start with it held.
        key(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_RELEASE)
    }

    @Test
    fun `the attack key throws the activated beacon`() {
        enterCode("gatling_sentry")
        key(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_RELEASE)
        step()
        // A press followed by a release on the left button throws the activated beacon.
        mc.mouseHandler.onPress(mc.window.window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0)
        mc.mouseHandler.onPress(mc.window.window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0)
        step()
        assertTrue(server.overworld().allEntities.any { it is StratagemBeacon })
        // Throwing consumes the selection on the server.
        assertEquals(null, BeaconData.selected(serverPlayer.mainHandItem))
    }

    @Test
    fun `sneak-use opens the loadout screen`() {
        serverPlayer.inventory.setItem(0, beacon("machine_gun_sentry"))
        step()
        // The step() below sends the sneak state to the server before the right-click.
        player.isShiftKeyDown = true
        step()
        mc.mouseHandler.onPress(mc.window.window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0)
        mc.mouseHandler.onPress(mc.window.window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0)
        step()
        assertTrue(mc.screen is BeaconLoadoutScreen)
        assertTrue(serverPlayer.containerMenu is BeaconLoadoutMenu)
        // Closing the screen and stepping returns the server player to the inventory menu.
        player.closeContainer()
        player.isShiftKeyDown = false
        step()
        assertTrue(serverPlayer.containerMenu === serverPlayer.inventoryMenu)
    }

    @Test
    fun `key X marks the ground the diver looks at`() {
        // Looking straight down marks the top of the stone floor, at y 65.
        player.xRot = 90f
        step()
        key(GLFW.GLFW_KEY_X)
        key(GLFW.GLFW_KEY_X, GLFW.GLFW_RELEASE)
        step()
        val mark = TargetMarks.current(server.overworld(), serverPlayer.uuid)!!
        assertEquals(65.0, TargetMarks.point(server.overworld(), mark)!!.y, 1e-6)
        // The pitch is reset so later tests look level.
        player.xRot = 0f
        step()
    }

    @Test
    fun `a call's arrival and cooldown show as an automatic HUD row with countdown and ready cues`() {
        val id = "machine_gun_sentry"
        // The beacon rides in slot 1 while the hand (slot 0) is empty, on both sides of the game.
        val stack = beacon(id)
        serverPlayer.inventory.setItem(1, stack)
        // The client gets its own copy of the beacon, and slot 0 stays empty, so the row cannot
        // come from holding the beacon.
        player.inventory.setItem(1, stack.copy())
        val cues = mutableListOf<String>()
        // The listener records, in order, the path of every sound starting with stratagem_.
        MinecraftForge.EVENT_BUS.addListener<PlaySoundEvent> { e -> e.sound.location.path.takeIf { it.startsWith("stratagem_") }?.let(cues::add) }
        repeat(3) { step() }
        // With no call made, three steps show no automatic row.
        assertFalse(id in StratagemClient.lastAutomaticRows)

        val token = UUID.randomUUID()
        assertTrue(StratagemCooldowns.reserve(serverPlayer, id, token))
        // The deadline is 100 ticks ahead. At 20 ticks per second that is 5 s, hence "00:05".
        assertTrue(StratagemCooldowns.arrival(server, serverPlayer.uuid, id, token, server.overworld().gameTime + 100))
        step()
        val arriving = StratagemCooldownClient.visual(id)
        assertEquals(Component.translatable("hud.sbw_helldiver.arrival", "00:05").string, StratagemCooldownClient.text(arriving, 0f)!!.string)
        assertTrue(id in StratagemClient.lastAutomaticRows)
        val rows = mutableListOf<Boolean>()
        val cooldown = StratagemCooldownConfig.ticks(id)
        // The loop steps through the 100-tick arrival, the whole cooldown and 60 more ticks,
        // recording whether the row is shown after each step.
        repeat(100 + cooldown + 60) { step(); rows += id in StratagemClient.lastAutomaticRows }
        assertEquals(listOf("stratagem_inbound_3", "stratagem_inbound_2", "stratagem_inbound_1",
            "stratagem_cooldown_3", "stratagem_cooldown_2", "stratagem_cooldown_1", "stratagem_ready"), cues)
        // Shown while arriving and for the cooldown's first 3 s, hidden in between, back for the last 3 s and the ready arrows.
        assertTrue(rows.subList(0, 150).all { it })
        // The windows leave 20 steps unchecked at each switch. With a 600-tick cooldown, the
        // hidden check covers steps 170..629 and the shown check covers 650..719. A cooldown under
        // 140 ticks makes subList throw.
        assertTrue(rows.subList(170, 100 + cooldown - 70).none { it })
        assertTrue(rows.subList(100 + cooldown - 50, 100 + cooldown + 20).all { it })
        // Sixty steps after the cooldown ends, the ready row is gone.
        assertFalse(rows.last())
    }

    @Test
    fun `the client loader registers the keys, overlays, renderers, particles and reload listeners`() {
        assertTrue(StratagemClient.ALT in mc.options.keyMappings && TargetMarkClient.KEY in mc.options.keyMappings)
        // The mod's overlays are exactly these two, in this order.
        assertEquals(listOf("stratagems", "beacon_call"), mc.gui.overlays.map { it.id().path })
        // create can return null for a level; the !! fails if it does.
        val pod = ModEntities.MACHINE_GUN_SENTRY.get().create(mc.level!!)!!
        assertNotNull(mc.entityRenderDispatcher.getRenderer(pod))
        // The casing particle type builds a CasingParticle through the registered provider.
        val casing = mc.particleEngine.createParticle(ModParticles.MACHINE_GUN_CASING.get(), 0.5, 66.0, 0.5, 0.0, 0.1, 0.0)
        assertTrue(casing is CasingParticle)
        // Five steps give the cooldown reload listener time to run before its textures are
        // checked.
        repeat(5) { step() }
        // The cooldown reload listener made a grey copy of every stratagem icon.
        for (def in Stratagems.definitions) assertNotNull(mc.textureManager.getTexture(ResourceLocation(MOD_ID, "dynamic/cooldowns/${def.id}")), def.id)
    }

    @Test
    fun `without Iris the shader-pack checks report no pack and no shadow pass`() {
        // With no shader pack loaded, both checks report false.
        assertFalse(ShaderPackCompat.active())
        assertFalse(ShaderPackCompat.shadowPass())
    }
}
