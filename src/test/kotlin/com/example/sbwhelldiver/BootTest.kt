/*
 * Starts a server, joins a player and then checks what the mod loaded: its entity types and a
 * stratagem item, at least one sbw_helldiver entry in the menu, block, sound, particle and effect
 * registries, thirteen channel message types, a server config and the /helldivers commands.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.network.BeaconNetwork
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.config.ModConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BootTest {
    @Test
    fun `the loader fills the mod's registries, channel, config and commands`() {
        val server = TestHost.server()
        // The cooldown and drop commands below name the player Diver, so they rely on this join.
        TestHost.player(server)
        for (id in listOf("machine_gun_sentry", "hmg_emplacement", "shield_generator", "player_hellpod", "supply_hellpod")) {
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation(MOD_ID, id)), id)
        }
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation(MOD_ID, "eagle_airstrike_stratagem")))
        for (registry in listOf(BuiltInRegistries.MENU, BuiltInRegistries.BLOCK, BuiltInRegistries.SOUND_EVENT,
                BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.MOB_EFFECT)) {
            assertTrue(registry.keySet().any { it.namespace == MOD_ID }, registry.toString())
        }
        // Registering a new packet type on the channel changes this count.
        assertEquals(13, BeaconNetwork.CHANNEL.messageTypes.size)
        assertTrue(ModLoadingContext.get().configs.any { it.type == ModConfig.Type.SERVER && it.modId == MOD_ID })

        // command returns the command's result and the chat replies it sent.
        val (marking, replies) = TestHost.command(server, "/helldivers marking")
        assertEquals(1, marking)
        assertEquals(listOf("Target marking enabled: true"), replies)
        assertEquals(1, TestHost.command(server, "/helldivers cooldown Diver").first)
        assertEquals(1, TestHost.command(server, "/helldivers drop Diver").first)
    }
}
