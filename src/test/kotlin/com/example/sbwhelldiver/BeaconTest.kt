/*
 * Drives the beacon on the test server. Each test gets a fresh player from diver(), and one server
 * tick gives the main-hand beacon its identity. The test then sends key and throw packets over
 * BeaconNetwork's channel, as the client would. Results are read back through BeaconData and by
 * counting the StratagemBeacon and StratagemMarker entities near (0, 64, 0).
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import com.example.sbwhelldiver.network.BeaconKeyPacket
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.BeaconThrowPacket
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.StratagemDefinition
import com.example.sbwhelldiver.stratagem.Stratagems
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand.MAIN_HAND
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraftforge.network.simple.SimpleChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** J1 loadout menu, J2 code entry over the channel, J3 throw → marker → pod. */
class BeaconTest {
    private val server: MinecraftServer = TestHost.server()
    /**
     * The !! fails at construction if the id is not registered, so every test in the class fails
     * together.
     */
    private val machineGun = Stratagems["machine_gun_sentry"]!!
    private val rocket = Stratagems["rocket_sentry"]!!

    /**
     * Each card stack has two cards, so after one card is loaded a single card stays in the
     * inventory, which the J1 count check relies on.
     */
    private fun cards() = listOf(ModItems.MACHINE_GUN_SENTRY, ModItems.GATLING_SENTRY, ModItems.ROCKET_SENTRY, ModItems.AUTOCANNON_SENTRY)
        .map { ItemStack(it.get(), 2) }

    /** A player holding a beacon whose identity was given by its inventory tick, as the local client. */
    private fun diver(vararg loaded: ItemStack): Pair<ServerPlayer, ItemStack> {
        val player = TestHost.player(server)
        val beacon = ItemStack(ModItems.BEACON.get())
        player.setItemInHand(MAIN_HAND, beacon)
        // Cards are loaded before the first tick, so the beacon's identity tick sees its full
        // loadout.
        if (loaded.isNotEmpty()) BeaconData.setItems(beacon, loaded.toList())
        // This routes packets sent from the client side of the channel to this player.
        SimpleChannel.connectClient { player }
        TestHost.tick(server, 1)
        return player to beacon
    }

    /**
     * Each direction goes as its own packet. The identity defaults to the beacon's own, and the !!
     * fails if the tick gave it none.
     */
    private fun key(beacon: ItemStack, vararg directions: Int, identity: UUID? = BeaconData.identity(beacon)) =
        directions.forEach { BeaconNetwork.CHANNEL.sendToServer(BeaconKeyPacket(MAIN_HAND, identity!!, it)) }

    private fun code(beacon: ItemStack, definition: StratagemDefinition) =
        key(beacon, *definition.code.toIntArray())

    /**
     * AABB(BlockPos) is the unit cube at that block. Inflating it by 30 gives a box about 61
     * blocks across.
     */
    private fun beacons() = server.overworld().getEntitiesOfClass(StratagemBeacon::class.java, AABB(BlockPos(0, 64, 0)).inflate(30.0))
    private fun markers() = server.overworld().getEntitiesOfClass(StratagemMarker::class.java, AABB(BlockPos(0, 64, 0)).inflate(30.0))

    @Test
    fun `J1 sneak-using the beacon opens its loadout and cards move in and back out`() {
        val (player, beacon) = diver()
        // The cards go into slots 9..12, the first row of the main inventory.
        cards().forEachIndexed { i, card -> player.inventory.setItem(9 + i, card) }
        player.isShiftKeyDown = true
        // A consumed result means the sneak-use opened the loadout menu, which the cast below
        // depends on.
        assertTrue(beacon.item.m_7203_(server.overworld(), player, MAIN_HAND).result.consumesAction())
        val menu = player.containerMenu as BeaconLoadoutMenu
        // Menu slots 4..7 are inventory slots 9..12: a quick move loads one card of each stack.
        repeat(4) { menu.quickMoveStack(player, 4 + it) }
        // Loadout slots fill in the same order as the quick moves.
        assertEquals(listOf("machine_gun_sentry", "gatling_sentry", "rocket_sentry", "autocannon_sentry"), BeaconData.loadout(beacon).map { it?.id })
        assertTrue((9..12).all { player.inventory.getItem(it).count == 1 })
        // Taking the rocket card out returns it to the player.
        menu.quickMoveStack(player, 2)
        assertNull(BeaconData.loadout(beacon)[2])
        // The total over all 36 inventory slots is 2: the one card never moved plus the one
        // returned.
        assertEquals(2, (0..35).sumOf { player.inventory.getItem(it).takeIf { s -> s.item === ModItems.ROCKET_SENTRY.get() }?.count ?: 0 })
    }

    @Test
    fun `J1 the loadout refuses plain use, duplicates, non-cards and moving the beacon itself`() {
        val (player, beacon) = diver(ItemStack(ModItems.MACHINE_GUN_SENTRY.get()))
        // Without sneaking, the call is not consumed and the player keeps the inventory menu.
        assertFalse(beacon.item.m_7203_(server.overworld(), player, MAIN_HAND).result.consumesAction())
        assertSame(player.inventoryMenu, player.containerMenu)
        // A card's own use only shows a hint and is never consumed.
        val card = ItemStack(ModItems.ROCKET_SENTRY.get())
        player.setItemInHand(MAIN_HAND, card)
        assertFalse(card.item.m_7203_(server.overworld(), player, MAIN_HAND).result.consumesAction())
        assertEquals(1, card.count)
        player.setItemInHand(MAIN_HAND, beacon)

        player.isShiftKeyDown = true
        beacon.item.m_7203_(server.overworld(), player, MAIN_HAND)
        val menu = player.containerMenu as BeaconLoadoutMenu
        // Slot 1 refuses a second machine gun card because slot 0 already holds one. It also
        // refuses a beacon.
        assertFalse(menu.slots[1].mayPlace(ItemStack(ModItems.MACHINE_GUN_SENTRY.get())))
        assertFalse(menu.slots[1].mayPlace(ItemStack(ModItems.BEACON.get())))
        // Menu slots 4..30 are the 27 main-inventory slots, so slot 31 is hotbar slot 0, the
        // beacon's own slot. Quick-moving it returns empty and leaves the beacon in hand.
        assertTrue(menu.quickMoveStack(player, 31).isEmpty)
        assertSame(beacon, player.mainHandItem)
    }

    @Test
    fun `J2 the loaded card's code sent over the channel activates the beacon`() {
        val (_, beacon) = diver(*cards().toTypedArray())
        code(beacon, machineGun)
        assertEquals(machineGun, BeaconData.selected(beacon))
    }

    @Test
    fun `J2 forged identity, wrong keys, unloaded cards, reselect and a hand switch select nothing`() {
        val (player, beacon) = diver(ItemStack(ModItems.MACHINE_GUN_SENTRY.get()))
        // A random UUID never matches the beacon's identity, so BeaconInput ignores every key.
        key(beacon, *machineGun.code.toIntArray(), identity = UUID.randomUUID())
        assertNull(BeaconData.selected(beacon))
        // A wrong key drops the entered prefix, so the full code afterwards still works.
        key(beacon, machineGun.code[0], (machineGun.code[1] + 1) % 4)
        code(beacon, machineGun)
        assertEquals(machineGun, BeaconData.selected(beacon))
        // -2 drops the selection as well as any entered prefix.
        key(beacon, -2)
        assertNull(BeaconData.selected(beacon))
        // The rocket card is not loaded, so its first key already finds no match.
        code(beacon, rocket)
        assertNull(BeaconData.selected(beacon))
        code(beacon, machineGun)
        assertEquals(machineGun, BeaconData.selected(beacon))
        // Switching the held slot changes the hand snapshot, and the next tick clears the
        // activation.
        player.inventory.selected = 1
        TestHost.tick(server, 1)
        assertNull(BeaconData.selected(beacon), "switching slots kept the activation")
        // A stale activation on a beacon outside both hands is cleared by its inventory tick.
        BeaconData.activate(beacon, machineGun)
        TestHost.tick(server, 1)
        assertNull(BeaconData.selected(beacon), "an unheld beacon kept its activation")
    }

    @Test
    fun `J3 a thrown beacon becomes a marker whose pod lands on the shared deadline`() {
        val (player, beacon) = diver(*cards().toTypedArray())
        // Looking straight down throws the ball close to the player's feet.
        player.xRot = 90f
        code(beacon, machineGun)
        BeaconNetwork.CHANNEL.sendToServer(BeaconThrowPacket(MAIN_HAND, BeaconData.identity(beacon)!!))
        // The throw consumes the selection but keeps all four cards loaded.
        assertEquals(1, beacons().size)
        assertNull(BeaconData.selected(beacon))
        assertEquals(4, BeaconData.loadout(beacon).filterNotNull().size)
        // The selection is gone, so a repeated packet throws nothing.
        BeaconNetwork.CHANNEL.sendToServer(BeaconThrowPacket(MAIN_HAND, BeaconData.identity(beacon)!!))
        assertEquals(1, beacons().size)

        var ticks = 0
        // Ticks for up to 40 ticks while the ball settles; single() below fails if no marker
        // appeared.
        while (markers().isEmpty() && ticks++ < 40) TestHost.tick(server, 1)
        val marker = markers().single()
        assertTrue(beacons().isEmpty())
        // The marker sits 0.015 above y 65.
        assertEquals(65.015, marker.y, 1e-6)
        assertEquals(80, marker.duration)
        val deadline = marker.arrivalDeadline
        // Ten ticks after the marker appears, exactly one pod exists and it carries the marker's
        // deadline.
        TestHost.tick(server, 10)
        val pod = server.overworld().allEntities.filterIsInstance<AbstractHellpodEntity>().single()
        assertEquals(player.uuid, pod.ownerUUID)
        assertEquals(deadline, pod.impactDeadline)
        // The scheduled start height must be at least 720 blocks above the ground at y 65.
        assertTrue(pod.saveWithoutId(CompoundTag()).getDouble("ScheduledStartY") - 65.0 >= 720.0, "the pod must start at least 720 blocks up")
        var lastY = pod.y
        // Until the deadline the pod stays FALLING and its y never increases.
        while (server.overworld().gameTime < deadline) {
            assertEquals(AbstractHellpodEntity.Phase.FALLING, pod.phase)
            assertTrue(pod.y <= lastY, "the pod rose during its descent")
            lastY = pod.y
            TestHost.tick(server, 1)
        }
        // One tick past the deadline the pod has hit and is braking, and the marker is gone.
        TestHost.tick(server, 1)
        assertEquals(AbstractHellpodEntity.Phase.IMPACT, pod.phase)
        assertTrue(pod.braking)
        assertTrue(marker.isRemoved)
    }

    @Test
    fun `J3 an unactivated throw spawns nothing and a covered landing fails then vanishes`() {
        val (player, beacon) = diver(*cards().toTypedArray())
        player.xRot = 90f
        val identity = BeaconData.identity(beacon)!!
        // Without an entered code the throw packet spawns no ball.
        BeaconNetwork.CHANNEL.sendToServer(BeaconThrowPacket(MAIN_HAND, identity))
        assertTrue(beacons().isEmpty())

        // A stone roof at y 68 covers a 17 by 17 area around the origin, blocking the landing.
        for (x in -8..8) for (z in -8..8) server.overworld().setBlockAndUpdate(BlockPos(x, 68, z), Blocks.STONE.defaultBlockState())
        code(beacon, machineGun)
        BeaconNetwork.CHANNEL.sendToServer(BeaconThrowPacket(MAIN_HAND, identity))
        val ball = beacons().single()
        // After 99 ticks the deployment has not failed yet. By tick 102 it has. Twenty-one ticks
        // after that, the ball is removed and no marker was ever made.
        TestHost.tick(server, 99)
        assertFalse(ball.deploymentFailed)
        TestHost.tick(server, 3)
        assertTrue(ball.deploymentFailed)
        TestHost.tick(server, 21)
        assertTrue(ball.isRemoved && markers().isEmpty())
    }
}
