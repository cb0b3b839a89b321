/*
 * Tests Eagle stratagems end to end, using internal top-level helpers that any test in the module
 * can call. diver builds a floored server with a beacon-holding player bound as the local client,
 * enterCode and callIn send the key and throw packets a client would, and target places a passive
 * mob to take damage. A strike is traced from code entry through the marker to the EagleEntity it
 * summons. The test then checks the Eagle's run direction, shot count and damage, and the charges
 * left in StratagemCooldowns. The manual rearm and the Eagle turnaround are checked by whether the
 * beacon accepts an Eagle code.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.EagleEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.network.BeaconKeyPacket
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.BeaconThrowPacket
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.stratagem.Stratagems
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.simple.SimpleChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** A server with a wide stone floor and a player facing +Z, connected as the local client, holding a beacon with [cards]. */
internal fun diver(vararg cards: String): Pair<MinecraftServer, ServerPlayer> {
    val server = TestHost.server()
    // Stone at y 64 puts the floor under y 65, where players and targets stand; z reaches to 56
    // because the player faces +z.
    for (x in -48..48) for (z in -48..56) server.overworld().setBlockAndUpdate(BlockPos(x, 64, z), Blocks.STONE.defaultBlockState())
    val player = TestHost.player(server)
    // Yaw 0 faces +z and pitch 40 looks down, so a thrown beacon lands on the floor ahead.
    player.yRot = 0f; player.xRot = 40f
    val beacon = ItemStack(ModItems.BEACON.get())
    // Each card is the registry item "<id>_stratagem" under MOD_ID.
    BeaconData.setItems(beacon, cards.map { ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation(MOD_ID, "${it}_stratagem"))) })
    player.setItemInHand(InteractionHand.MAIN_HAND, beacon)
    SimpleChannel.connectClient { player }
    TestHost.tick(server, 1)
    return server to player
}

/** Sends the arrow code of [id] (or of the rearm command) from the client, as the Alt + direction keys do. */
internal fun enterCode(player: ServerPlayer, id: String) {
    // Ids missing from Stratagems fall back to the Eagle rearm code.
    val code = (Stratagems[id] ?: Stratagems.eagleRearm).code
    // The beacon in the main hand must carry an identity, and each key packet names it.
    val identity = BeaconData.identity(player.mainHandItem)!!
    code.forEach { BeaconNetwork.CHANNEL.sendToServer(BeaconKeyPacket(InteractionHand.MAIN_HAND, identity, it)) }
}

/** Enters [id]'s code, throws the beacon and waits for its marker. */
internal fun callIn(server: MinecraftServer, player: ServerPlayer, id: String): StratagemMarker {
    enterCode(player, id)
    BeaconNetwork.CHANNEL.sendToServer(BeaconThrowPacket(InteractionHand.MAIN_HAND, BeaconData.identity(player.mainHandItem)!!))
    // Polls for up to 60 ticks and returns the first marker in the overworld, so any earlier
    // marker still present would be returned instead.
    repeat(60) {
        TestHost.tick(server, 1)
        server.overworld().allEntities.filterIsInstance<StratagemMarker>().firstOrNull()?.let { return it }
    }
    throw AssertionError("no marker for $id")
}

/** A still mob with [health] max health standing at [at]. */
internal fun <T : Mob> target(server: MinecraftServer, type: EntityType<T>, at: Vec3, health: Double = 1000.0): T =
    type.create(server.overworld())!!.apply {
        // Max health is raised before health is set, because health is clamped to the maximum.
        getAttribute(Attributes.MAX_HEALTH)!!.baseValue = health
        this.health = health.toFloat()
        // With no AI the mob stays where it was placed.
        isNoAi = true
        moveTo(at.x, 65.0, at.z, 0f, 0f)
        server.overworld().addFreshEntity(this)
    }

class EagleTest {
    /**
     * Horizontal unit vector from the player to the marker; strike sets it and the tests compare
     * it with the run direction.
     */
    private lateinit var throwDirection: Vec3

    private fun strike(id: String): Triple<EagleEntity, Mob, ServerPlayer> {
        val (server, player) = diver(id)
        val marker = callIn(server, player, id)
        // Dropping y before normalising keeps the direction horizontal.
        throwDirection = marker.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize()
        TestHost.tick(server, 1)
        // The marker's podUUID names the Eagle it summoned.
        val eagle = server.overworld().getEntity(marker.podUUID!!) as EagleEntity
        assertTrue(eagle.position().distanceTo(marker.position()) > 50, "the Eagle flies in along its run, not from the marker: ${eagle.position()}")
        // The cow stands on the marker for a strafing run, or 6 blocks along the run for an
        // airstrike.
        val cow = target(server, EntityType.COW, marker.position().add(eagle.runDirection.scale(if (eagle.airstrike) 6.0 else 0.0)))
        // 260 ticks cover the whole run and let both entities be removed.
        TestHost.tick(server, 260)
        assertTrue(eagle.isRemoved && marker.isRemoved, "aircraft and marker retire after the strike")
        return Triple(eagle, cow, player)
    }

    @Test
    fun `an airstrike call sends one Eagle across the throw that drops six bombs on the marker`() {
        val (eagle, cow, player) = strike("eagle_airstrike")
        assertEquals(6, eagle.fired)
        // A dot product near 0 means the run crosses the throw at right angles.
        assertTrue(abs(eagle.runDirection.dot(throwDirection)) < 1e-6, "bombing run is perpendicular to the throw: ${eagle.runDirection}")
        // The cow must have lost at least 128 of its 1000 health.
        assertTrue(cow.health <= 1000f - 128f, "a bomb lands on its aim point: health ${cow.health}")
        // One of the airstrike's 3 charges was spent.
        assertEquals(2, StratagemCooldowns.state(player).entries.getValue("eagle_airstrike").remaining)
    }

    @Test
    fun `a strafing run dives along the throw and fires 100 cannon rounds through the marker`() {
        val (eagle, cow, player) = strike("eagle_strafing_run")
        assertEquals(100, eagle.fired)
        assertTrue(eagle.runDirection.dot(throwDirection) > 1 - 1e-6, "strafe follows the throw: ${eagle.runDirection}")
        assertTrue(cow.health <= 1000f - 55f, "rounds hit at the marker: health ${cow.health}")
        // 5 charges minus the one spent leave 4.
        assertEquals(4, StratagemCooldowns.state(player).entries.getValue("eagle_strafing_run").remaining)
    }

    @Test
    fun `the rearm code starts a 102,6 s manual rearm that blocks Eagle codes until it ends`() {
        val (server, player) = diver("eagle_airstrike")
        enterCode(player, "eagle_rearm")
        val state = StratagemCooldowns.state(player)
        val now = StratagemCooldowns.now(server)
        // The manual rearm ends 2052 ticks on, which is 102.6 s at 20 ticks a second.
        assertEquals(now + 2052, state.rearmEnd)
        enterCode(player, "eagle_airstrike")
        // A refused code leaves nothing selected on the beacon.
        assertNull(BeaconData.selected(player.mainHandItem), "no Eagle during a rearm")
        // After exactly 2052 ticks the rearm is over, and the code selects the airstrike.
        TestHost.tick(server, 2052)
        enterCode(player, "eagle_airstrike")
        assertEquals("eagle_airstrike", BeaconData.selected(player.mainHandItem)?.id)
    }

    @Test
    fun `without an Eagle card the rearm code is refused, and Eagle turnaround blocks a second call`() {
        val (_, player) = diver("shield_generator")
        enterCode(player, "eagle_rearm")
        // With no Eagle card the code never starts a rearm, so rearmEnd stays 0.
        assertEquals(0L, StratagemCooldowns.state(player).rearmEnd)
        // A second, separate server carries both Eagles for the turnaround check.
        val (server2, diver2) = diver("eagle_airstrike", "eagle_strafing_run")
        callIn(server2, diver2, "eagle_airstrike")
        // 100 ticks let the airstrike arrive, which starts the turnaround that blocks the strafing
        // code.
        TestHost.tick(server2, 100)
        enterCode(diver2, "eagle_strafing_run")
        assertNull(BeaconData.selected(diver2.mainHandItem), "turnaround after the airstrike arrived")
        // 243 ticks after the call, the strafing code is accepted again.
        TestHost.tick(server2, 143)
        enterCode(diver2, "eagle_strafing_run")
        assertNotNull(BeaconData.selected(diver2.mainHandItem))
    }
}
