/*
 * Boots the mod with the tacz mod id present and checks that TACZ gun events fired by a player are
 * cancelled only while he rides an HMG emplacement or a player hellpod. The server is built
 * directly on a TestHost world. A local helper remounts the player on each vehicle in turn and
 * then posts a shoot event and a fire event.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile
import com.tacz.guns.api.event.common.GunFireEvent
import com.tacz.guns.api.event.common.GunShootEvent
import net.minecraft.resources.RegistryDataLoader
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.fml.StandInLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

/** Boots with TACZ present, so TaczBootstrap registers the gun event handlers. */
class CompatTest {
    /**
     * Runs on construction, before the test body, so the mod's setup sees tacz present and
     * registers its gun handlers on the Forge event bus.
     */
    init {
        StandInLoader.load("com.example.sbwhelldiver.Mod", Dist.DEDICATED_SERVER, "tacz")
    }

    @Test
    fun `TACZ shots are cancelled only while riding an emplacement or a player hellpod`() {
        val server = MinecraftServer(RegistryDataLoader.load(), TestHost.world())
        val level = server.overworld()
        val player = ServerPlayer(server, level, GameProfile(UUID.randomUUID(), "Gunner")).apply { moveTo(0.5, 65.0, 0.5, 0f, 0f) }
        server.playerList.placeNewPlayer(player)
        // Dismounts first so each case stands alone; post returns true when a handler cancelled
        // the event, giving one flag for the shoot event and one for the fire event.
        fun cancelled(vehicle: Entity?): List<Boolean> {
            player.stopRiding()
            if (vehicle != null) {
                vehicle.setPos(0.5, 65.0, 0.5)
                level.addFreshEntity(vehicle)
                // Forced riding, so the vehicle's own mounting rules cannot refuse the player.
                player.startRiding(vehicle, true)
                assertEquals(vehicle, player.vehicle)
            }
            return listOf(GunShootEvent(player), GunFireEvent(player)).map { MinecraftForge.EVENT_BUS.post(it) }
        }
        assertEquals(listOf(false, false), cancelled(null))
        assertEquals(listOf(true, true), cancelled(ModEntities.HMG_EMPLACEMENT.get().create(level)))
        assertEquals(listOf(true, true), cancelled(ModEntities.PLAYER_HELLPOD.get().create(level)))
        // An ordinary mount such as a cow leaves shots alone.
        assertEquals(listOf(false, false), cancelled(EntityType.COW.create(level)))
    }
}
