/*
 * Exercises stratagem cooldowns, player drops, target marking and the server config against a
 * TestHost server, driving them the way a game would: chat commands, advanced ticks and packets
 * sent over BeaconNetwork.CHANNEL. Packets are handled as coming from whichever player
 * SimpleChannel.connectClient last bound, so packet tests bind a player first and unbind with null
 * at the end. Results are read back from the shared state holders StratagemCooldowns, PlayerDrops,
 * TargetMarks and MarkSettings, and from the config objects. Config values live in Kotlin objects
 * that outlast one test, so tests that change them save the old values and restore them in a
 * finally block.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.StratagemCooldownConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.entity.PlayerDrops
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.marking.MarkSettings
import com.example.sbwhelldiver.marking.TargetMarks
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.DropReadyPacket
import com.example.sbwhelldiver.network.DropSteerPacket
import com.example.sbwhelldiver.network.MarkRequestPacket
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.CallPhase
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.config.ModConfig
import net.minecraftforge.fml.event.config.ModConfigEvent
import net.minecraftforge.network.simple.SimpleChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.UUID

/** J5 cooldowns, J31 player drop, J32 target marking and J34 server config, through commands, ticks and packets. */
class CommandJobsTest {
    /**
     * Stratagem ids used both as cooldown keys and as config keys: mg has a plain cooldown, and
     * air is an Eagle that spends charges.
     */
    private val mg = "machine_gun_sentry"
    private val air = "eagle_airstrike"

    /**
     * Makes one call in the order the cooldown store needs: reserve under a fresh token, then
     * report arrival at now + delay ticks under the same token, asserting that both succeed. The
     * token is returned so a test can cancel exactly this call, since a cancel carrying any other
     * token is ignored.
     */
    private fun call(server: MinecraftServer, p: ServerPlayer, id: String, delay: Long): UUID {
        val token = UUID.randomUUID()
        assertTrue(StratagemCooldowns.reserve(p, id, token), "$id refused")
        assertTrue(StratagemCooldowns.arrival(server, p.uuid, id, token, StratagemCooldowns.now(server) + delay))
        return token
    }

    // J5
    @Test
    fun `a stratagem cools down from its arrival and the cooldown command switches it per player`() {
        val server = TestHost.server()
        val p = TestHost.player(server, "Diver"); val other = TestHost.player(server, "Other")
        // Taken before the call, so the expected end below is the arrival tick plus the configured
        // cooldown; this shows the cooldown counts from arrival, not from the reservation.
        val arrival = StratagemCooldowns.now(server) + 5
        call(server, p, mg, 5)
        // A reservation stays held until arrival, so a second reserve with a new token is refused.
        assertFalse(StratagemCooldowns.reserve(p, mg, UUID.randomUUID()), "second call while one is arriving")
        // Five ticks reach the arrival tick, where the entry enters COOLDOWN.
        TestHost.tick(server, 5)
        val entry = StratagemCooldowns.state(p).entry(mg)
        assertEquals(CallPhase.COOLDOWN, entry.phase)
        assertEquals(arrival + StratagemCooldownConfig.ticks(mg), entry.end)
        assertFalse(StratagemCooldowns.available(p, mg))
        assertTrue(StratagemCooldowns.available(other, mg), "cooldowns are per player")

        // TestHost.command returns the command's result count and its reply lines; changing one
        // player gives 1.
        assertEquals(1, TestHost.command(server, "/helldivers cooldown set false Diver").first)
        assertTrue(StratagemCooldowns.available(p, mg), "disabling clears the running cooldown")
        // A bare toggle flips each listed player's own setting.
        val (count, replies) = TestHost.command(server, "/helldivers cooldown @a")
        // Diver is OFF and Other still ON after the set above, so toggling @a swaps both and
        // reports each player's new state.
        assertEquals(2, count)
        assertEquals(setOf("Stratagem cooldowns for Diver: ON", "Stratagem cooldowns for Other: OFF"), replies.toSet())
        assertTrue(StratagemCooldowns.state(p).enabled)
        assertFalse(StratagemCooldowns.state(other).enabled)
        // The cooldown that was dropped while disabled does not come back when cooldowns are
        // enabled again.
        assertTrue(StratagemCooldowns.available(p, mg), "re-enabling brought back a cleared cooldown")
        // The console is no player, so the self form fails.
        assertEquals(0, TestHost.command(server, "/helldivers cooldown").first)
    }

    // J5 rules, with short durations set through the server config (J34)
    @Test
    fun `eagle charges are spent on arrival, refunded once on cancel and refilled by the automatic rearm`() {
        // The beacon carrying an airstrike card is placed in the inventory, which is what makes
        // the ticks below list the airstrike among the equipped Eagles.
        val server = TestHost.server(); val p = TestHost.player(server, "Eagle")
        val beacon = ItemStack(ModItems.BEACON.get())
        BeaconData.setItems(beacon, listOf(ItemStack(ModItems.EAGLE_AIRSTRIKE.get())))
        p.inventory.add(beacon)
        val cooldown = StratagemCooldownConfig.cooldowns.getValue(air); val rearm = StratagemCooldownConfig.autoRearm
        val saved = cooldown.get() to rearm.get()
        // The shortened values keep the loop below within a few ticks; the 10-tick waits between
        // uses and the 20-tick wait for the rearm rely on them.
        cooldown.set(0.5); rearm.set(1.0)
        try {
            TestHost.tick(server, 20)
            val state = StratagemCooldowns.state(p)
            assertEquals(setOf(air), state.equippedEagles)
            // The airstrike starts with 3 charges, so one call leaves 2.
            val lost = call(server, p, air, 5)
            assertEquals(2, state.entry(air).remaining)
            StratagemCooldowns.cancel(server, p.uuid, air, UUID.randomUUID())
            assertEquals(2, state.entry(air).remaining, "a foreign token cancelled the call")
            // Cancelling twice with the same token refunds only once: 2 becomes 3, not 4.
            StratagemCooldowns.cancel(server, p.uuid, air, lost); StratagemCooldowns.cancel(server, p.uuid, air, lost)
            assertEquals(3, state.entry(air).remaining)
            // Three uses spend the 3 charges. After each of the first two, the turnaround blocks a
            // new call at once and 10 ticks clear it; the last use gets no wait, so the empty
            // state can be checked.
            repeat(3) { use ->
                assertTrue(StratagemCooldowns.available(p, air), "use $use")
                call(server, p, air, 2); TestHost.tick(server, 2)
                if (use < 2) { assertFalse(StratagemCooldowns.available(p, air), "turnaround skipped"); TestHost.tick(server, 10) }
            }
            assertEquals(0, state.entry(air).remaining)
            // Reaching zero charges starts the automatic rearm without any code being entered.
            assertTrue(state.rearming(StratagemCooldowns.now(server)), "empty eagles did not rearm")
            assertFalse(StratagemCooldowns.available(p, air))
            // Twenty ticks outlast the shortened rearm, which refills all 3 charges.
            TestHost.tick(server, 20)
            assertEquals(3, state.entry(air).remaining)
            assertTrue(StratagemCooldowns.available(p, air))
        } finally { cooldown.set(saved.first); rearm.set(saved.second) }
    }

    // J31
    @Test
    fun `drop command queues a player, the ready packet launches a steerable pod that releases them where it lands`() {
        val server = TestHost.server(); val p = TestHost.player(server, "Diver", 3.5, 65.0, 3.5)
        // Binds p as the local client, so the ready packet below reaches the server as coming from
        // p.
        SimpleChannel.connectClient { p }
        // The command only queues an order that carries a token; nothing launches until the client
        // answers with that token.
        assertEquals(1, TestHost.command(server, "/helldivers drop Diver 3.5 65 3.5").first)
        val order = PlayerDrops.pending(p.uuid)!!
        assertFalse(p.isPassenger, "launched before the client was ready")
        // A ready packet sent straight after queuing is refused (see the next test), so 20 ticks
        // pass first.
        TestHost.tick(server, 20)
        // The matching token mounts p in a pod and removes the pending order.
        BeaconNetwork.CHANNEL.sendToServer(DropReadyPacket(order.token))
        val pod = p.vehicle as PlayerHellpodEntity
        assertNull(PlayerDrops.pending(p.uuid))
        // The pod spawns near the spawn height, which is 720 by default as the config test shows.
        assertTrue(pod.y > 700, "pod starts high: ${pod.y}")
        val health = p.health
        // 5 damage taken while riding must leave health unchanged.
        p.hurt(p.level().damageSources().generic(), 5f)
        assertEquals(health, p.health, "rider not protected")
        // Forward while facing south (yaw 0) moves the pod along +z only.
        BeaconNetwork.CHANNEL.sendToServer(DropSteerPacket(pod.id, 1f, 0f))
        TestHost.tick(server, 5)
        // Steering at yaw 0 has no x component.
        assertEquals(3.5, pod.x, 1e-6)
        // After 5 ticks the pod must have moved more than a block toward +z, but no more than
        // 2.251 blocks from its start at 3.5.
        assertTrue(pod.z > 4.5 && pod.z <= 3.5 + 2.251, "steered z ${pod.z}")
        // 220 ticks give the pod time to fall from about 720 and release its rider.
        TestHost.tick(server, 220)
        assertFalse(p.isPassenger, "never released")
        // Released 0.35 above the steered landing spot; it may since have settled onto the floor.
        assertTrue(p.position().subtract(3.5, p.y, pod.z).length() < 0.01 && p.y in 65.0..65.36, "released at ${p.position()}")
        // Release gives the player normal physics again.
        assertFalse(p.noPhysics)
        p.hurt(p.level().damageSources().generic(), 5f)
        // Once the player is released, the same 5 damage lands.
        assertTrue(p.health < health, "protection outlived the drop")
        // Unbinds the client so that no player stays connected after this test.
        SimpleChannel.connectClient { null }
    }

    // J31 rules
    @Test
    fun `drop refuses the unprivileged, ground-less spots, duplicates and forged or early readiness`() {
        val server = TestHost.server()
        val p = TestHost.player(server, "Alpha", 0.5, 65.0, 0.5); val q = TestHost.player(server, "Bravo", 0.5, 65.0, 0.5)
        SimpleChannel.connectClient { p }
        // At permission level 0 the command fails with result 0 and queues nothing.
        assertEquals(0, server.commands.performPrefixedCommand(p.createCommandSourceStack().withPermission(0), "/helldivers drop @s"))
        assertNull(PlayerDrops.pending(p.uuid))
        // The spot at 300, 65, 300 has no safe landing, so the command returns 0 and a single
        // reply says so.
        val (none, noGround) = TestHost.command(server, "/helldivers drop Alpha 300 65 300")
        assertEquals(0, none); assertTrue(noGround.single().contains("No safe landing"), noGround.toString())
        assertNull(PlayerDrops.pending(p.uuid))

        // Both players stand on the same spot, yet their landings come out at least 4 blocks apart
        // horizontally.
        assertEquals(2, TestHost.command(server, "/helldivers drop @a").first)
        val a = PlayerDrops.pending(p.uuid)!!; val b = PlayerDrops.pending(q.uuid)!!
        assertTrue(a.point.subtract(b.point).horizontalDistance() >= 4.0 - 1e-9, "two drops share a landing")
        // A player who already has an order pending cannot be queued again.
        val (again, busy) = TestHost.command(server, "/helldivers drop Alpha")
        assertEquals(0, again); assertTrue(busy.single().contains("cannot drop"), busy.toString())
        // Protection starts with the order, before any pod exists.
        val health = p.health
        p.hurt(p.level().damageSources().generic(), 5f)
        assertEquals(health, p.health, "waiting player not protected")
        // A ready packet sent straight after queuing is ignored, even with the right token.
        BeaconNetwork.CHANNEL.sendToServer(DropReadyPacket(a.token))
        assertFalse(p.isPassenger, "ready accepted before the chunks had time to load")
        TestHost.tick(server, 20)
        // After the wait, a token that matches no order launches nothing.
        BeaconNetwork.CHANNEL.sendToServer(DropReadyPacket(UUID.randomUUID()))
        assertFalse(p.isPassenger, "forged token launched a drop")
        // An order never confirmed lapses after 220 ticks.
        TestHost.tick(server, 201)
        assertNull(PlayerDrops.pending(p.uuid)); assertNull(PlayerDrops.pending(q.uuid))
        SimpleChannel.connectClient { null }
    }

    // J32
    @Test
    fun `a mark request packet marks the creature aimed at and the marking command switches marking`() {
        val server = TestHost.server(); val level = server.overworld(); val p = TestHost.player(server, "Marker")
        // Binds p so the mark requests come from p.
        SimpleChannel.connectClient { p }
        val husk = EntityType.HUSK.create(level)!!
        husk.moveTo(8.5, 65.0, 0.5, 0f, 0f); level.addFreshEntity(husk)
        // A ray from the eyes along +x with cancel false; the husk placed at x 8.5 is what it must
        // hit.
        val aim = MarkRequestPacket(p.eyePosition, Vec3(1.0, 0.0, 0.0), false)
        BeaconNetwork.CHANNEL.sendToServer(aim)
        assertEquals(husk.uuid, TargetMarks.current(level, p.uuid)?.target)

        // Turning marking off applies to the whole server and also drops the mark already set.
        assertEquals(1, TestHost.command(server, "/helldivers marking false").first)
        assertFalse(MarkSettings.get(server).enabled)
        assertNull(TargetMarks.current(level, p.uuid), "disabling kept the mark")
        // Five ticks outlast the 3-tick spacing that rejects hurried input, so a refusal here
        // comes from the disabled setting alone.
        TestHost.tick(server, 5)
        BeaconNetwork.CHANNEL.sendToServer(aim)
        assertNull(TargetMarks.current(level, p.uuid), "marked while disabled")
        // The bare form only reports the current setting.
        assertEquals(listOf("Target marking enabled: false"), TestHost.command(server, "/helldivers marking").second)

        // With marking back on, the same aim marks the husk again.
        TestHost.command(server, "/helldivers marking true")
        BeaconNetwork.CHANNEL.sendToServer(aim)
        assertEquals(husk.uuid, TargetMarks.current(level, p.uuid)?.target)
        SimpleChannel.connectClient { null }
    }

    // J32 rules
    @Test
    fun `ground marks stay put, bad or hurried input is ignored and cancelling needs aim at the mark`() {
        val server = TestHost.server(); val level = server.overworld(); val p = TestHost.player(server, "Pointer")
        SimpleChannel.connectClient { p }
        val eye = p.eyePosition; val down = Vec3(0.0, -1.0, 0.0)
        // Local shorthand for sending one mark request as p.
        fun send(start: Vec3, dir: Vec3, cancel: Boolean) = BeaconNetwork.CHANNEL.sendToServer(MarkRequestPacket(start, dir, cancel))
        // Aiming straight up hits nothing, so no mark is made.
        send(eye, Vec3(0.0, 1.0, 0.0), false)
        assertNull(TargetMarks.current(level, p.uuid), "empty sky marked")
        // Waits out the 3-tick spacing before the next request.
        TestHost.tick(server, 3)
        // Aiming straight down hits the floor, giving a ground mark with no target, fixed at y 65.
        send(eye, down, false)
        val mark = TargetMarks.current(level, p.uuid)!!
        assertNull(mark.target); assertEquals(65.0, mark.fixed.y, 1e-6)
        // A cancel sent in the same tick is dropped as hurried input, so the mark stays.
        send(eye, down, true)
        assertNotNull(TargetMarks.current(level, p.uuid), "input within 3 ticks accepted")
        TestHost.tick(server, 3)
        // After the wait, a direction of length 2, a start 13 blocks above the eyes and a NaN
        // component are all bad input, and the last cancel aims sideways, away from the mark; none
        // of them removes it.
        send(eye, Vec3(0.0, -2.0, 0.0), true)
        send(eye.add(0.0, 13.0, 0.0), down, true)
        send(eye, Vec3(Double.NaN, -1.0, 0.0), true)
        send(eye, Vec3(1.0, 0.0, 0.0), true)
        assertNotNull(TargetMarks.current(level, p.uuid), "bad input or cancel aimed away removed the mark")
        // Once 3 more ticks pass, a cancel aimed straight down at the mark removes it.
        TestHost.tick(server, 3)
        send(eye, down, true)
        assertNull(TargetMarks.current(level, p.uuid), "cancel aimed at the mark ignored")
        SimpleChannel.connectClient { null }
    }

    // J34
    @Test
    fun `the server config is read from the world's file, bad or missing values get their defaults, and a reload reaches the turrets`() {
        val world = TestHost.world()
        // The file goes into the world's serverconfig folder before the server starts, so it is
        // read at load.
        val file = Files.createDirectories(world.resolve("serverconfig")).resolve("sbw_helldiver-server.toml")
        // dropDelayTicks = 40 is a valid value and spawnHeight = 5 is not, while every other key
        // is missing.
        Files.writeString(file, "dropDelayTicks = 40\nspawnHeight = 5\n")
        TestHost.server(world = world)
        // Exactly one config is registered for the mod; it is of SERVER type and uses
        // HelldiversConfig.SPEC.
        val config = ModLoadingContext.get().configs.single { it.modId == MOD_ID }
        assertEquals(ModConfig.Type.SERVER, config.type)
        assertSame(HelldiversConfig.SPEC, config.spec)
        assertTrue(Files.readString(file).contains("spawnHeight = 720"), "defaults not written back")
        // 40 comes from the file, 720 replaces the bad value, and 3000 and 600 are the defaults
        // for missing keys.
        assertEquals(listOf(40, 720, 3000, 600), listOf(HelldiversConfig.dropDelayTicks, HelldiversConfig.spawnHeight,
            HelldiversConfig.sentryLifetimeTicks, HelldiversConfig.capLifetimeTicks).map { it.get() })
        assertEquals(336.0, HelldiversConfig.brakeHeight.get())
        assertFalse(HelldiversConfig.attackNeutralMobs.get())
        // Expected defaults. The maxUses values 3 and 5 are the Eagle charges that the cooldown
        // and Eagle tests start from, and rearmTicks(true) is the 2052-tick manual rearm checked
        // in the Eagle test.
        assertEquals(listOf(1539, 1710, 143, 3, 5, -1, 2280, 2052), listOf(StratagemCooldownConfig.ticks(mg),
            StratagemCooldownConfig.ticks("flame_sentry"), StratagemCooldownConfig.ticks(air), StratagemCooldownConfig.maxUses(air),
            StratagemCooldownConfig.maxUses("eagle_strafing_run"), StratagemCooldownConfig.maxUses(mg),
            StratagemCooldownConfig.rearmTicks(false), StratagemCooldownConfig.rearmTicks(true)))
        assertTrue(TurretConfigs[mg].maxHealth.get() > 0.0)
        // Posting a Reloading event must raise TurretConfigs.revision by exactly one.
        val revision = TurretConfigs.revision
        ModLoadingContext.get().modEventBus.post(ModConfigEvent.Reloading(config))
        assertEquals(revision + 1, TurretConfigs.revision)
    }

    // J34 rules: legacy values stored by older versions are read as today's defaults.
    @Test
    fun `legacy burial depths and sentry lifetime are mapped to the current defaults`() {
        // Starting a server loads the config values read below.
        TestHost.server()
        val depth = HelldiversConfig.burialDepth; val life = HelldiversConfig.sentryLifetimeTicks
        val saved = depth.get() to life.get()
        try {
            // Stored burial depths of 5.3 and 5.37 read as 5.45, while 6.0 and 0.0 come through as
            // stored.
            for ((stored, used) in listOf(5.3 to 5.45, 5.37 to 5.45, 6.0 to 6.0, 0.0 to 0.0)) {
                depth.set(stored); assertEquals(used, HelldiversConfig.effectiveBurialDepth(), "burial $stored")
            }
            // A stored sentry lifetime of 12 000 reads as 3 000, while 0 and 5 000 come through
            // unchanged.
            for ((stored, used) in listOf(12_000 to 3_000, 0 to 0, 5_000 to 5_000)) {
                life.set(stored); assertEquals(used, HelldiversConfig.effectiveSentryLifetimeTicks(), "lifetime $stored")
            }
        } finally { depth.set(saved.first); life.set(saved.second) }
    }
}
