package com.example.sbwhelldiver

import com.example.sbwhelldiver.network.BeaconNetwork
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BootTest {
    @Test
    fun `the loader fills the mod's registries, channel, config and commands`() {
        val server = TestHost.server()
        for (id in listOf("machine_gun_sentry", "hmg_emplacement", "shield_generator", "player_hellpod", "supply_hellpod")) {
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation(MOD_ID, id)), id)
        }
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation(MOD_ID, "eagle_airstrike_stratagem")))
        assertTrue(BuiltInRegistries.MENU.keySet().any { it.namespace == MOD_ID })
        assertTrue(BuiltInRegistries.BLOCK.keySet().any { it.namespace == MOD_ID })
        assertNotNull(BeaconNetwork.CHANNEL)
        val (result, replies) = TestHost.command(server, "/helldivers marking")
        assertEquals(1, result)
        assertEquals(1, replies.size)
    }
}
