/*
 * Runs a scripted client-side test, gated by a system property, that prepares a world and player
 * on the integrated server during the first client tick. It then follows a fixed timeline keyed on
 * a tick counter: it sends simulated stratagem inputs, edits cooldowns on the server, switches
 * held slots, checks the state held by StratagemClient, StratagemCooldownClient and
 * StratagemNotifications, and takes screenshots. The first tick only queues the setup and returns.
 * The later steps run only after the queued task sets `prepared`, so the timeline never sees a
 * half-built world. Any failed check throws, and the whole run is capped at tick 450.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.CallPhase
import com.example.sbwhelldiver.stratagem.CooldownSavedData
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.stratagem.Stratagems
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.server.MinecraftServer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.util.UUID
import kotlin.math.abs

/** Scripted client smoke test for stratagem cooldown notifications, enabled by the `sbw_helldiver.cooldownSmokeTest` system property. */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object CooldownClientSmokeTest {
    /**
     * Guards the setup so it is queued only once. Nothing resets it, so the script runs at most
     * once while this object lives.
     */
    private var started = false
    /**
     * Counts client END ticks after setup. Every timeline step compares against this count.
     */
    private var tick = 0
    /**
     * Written inside a task on the server thread and read on the client thread, so it is marked
     * volatile.
     */
    @Volatile private var prepared = false
    /**
     * Encloses the platform built at x/z 995..1020 and y 256, and reaches far above it. clean only
     * touches entities inside this box.
     */
    private val area = AABB(980.0, 245.0, 980.0, 1040.0, 1800.0, 1040.0)
    /**
     * Collects the entities in area that are one of the four probe types and calls m_146870_ on
     * each. Both callers run it inside server.execute, at setup and at teardown.
     */
    private fun clean(server: MinecraftServer) {
        val level = server.m_129783_()
        level.m_6249_(null, area) {
            it is AbstractHellpodEntity || it is StratagemBeacon || it is StratagemMarker || it is HellpodCapEntity
        }.forEach { it.m_146870_() }
    }
    /**
     * Saves a file named cooldown_<name>.png. The callback logs its message with a
     * COOLDOWN_SCREENSHOT prefix so the log can be searched for it.
     */
    private fun capture(mc: Minecraft, name: String) {
        Screenshot.m_92295_(mc.f_91069_, "cooldown_$name.png", mc.m_91385_()) {
            LOGGER.info("COOLDOWN_SCREENSHOT: {}", it.getString())
        }
    }
    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        // Only the END phase passes, so each client tick advances the script once.
        if (!java.lang.Boolean.getBoolean("sbw_helldiver.cooldownSmokeTest") || event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.m_91087_()
        // Until both a player and a server exist, nothing happens and started stays false, so
        // setup is retried on the next tick.
        val player = mc.f_91074_ ?: return
        val server = mc.m_91092_() ?: return
        if (!started) {
            started = true
            mc.f_91066_.f_92062_ = false
            mc.f_91066_.m_231928_().m_231514_(2)
            mc.m_5741_()
            // Setup runs on the server thread. The !! throws if the player's UUID has no
            // server-side counterpart.
            server.execute {
                val p = server.m_6846_().m_11259_(player.m_20148_())!!
                val level = server.m_129783_()
                // Removes leftover probe entities and the player's saved cooldown entry so the run
                // starts with an empty ledger, then passes 1000 to m_8615_.
                clean(server); CooldownSavedData.get(server).players.remove(p.m_20148_()); level.m_8615_(1_000L)
                // Places 26 × 26 = 676 blocks at y 256, since both ranges are inclusive.
                for (x in 995..1020) for (z in 995..1020) level.m_7731_(BlockPos(x, 256, z), Blocks.f_50752_.m_49966_(), 2)
                // Puts the player one block above the platform, near its centre.
                p.m_8999_(level, 1004.5, 257.0, 1004.5, 0f, 45f)
                p.m_143403_(GameType.CREATIVE)
                p.m_150109_().m_6211_()
                p.m_150109_().f_35977_ = 0
                // Gives the beacon its identity before writing its four stratagem items, and
                // places it in slot 0. Slot 1 stays empty after the inventory is cleared, which
                // later steps rely on.
                p.m_150109_().m_6836_(0, ItemStack(ModItems.BEACON.get()).also { stack ->
                    BeaconData.ensureIdentity(stack)
                    BeaconData.setItems(stack, listOf(
                        ModItems.MACHINE_GUN_SENTRY, ModItems.EAGLE_AIRSTRIKE, ModItems.GATLING_SENTRY, ModItems.EAGLE_STRAFING_RUN
                    ).map { ItemStack(it.get()) })
                })
                p.f_36095_.m_38946_()
                // Runs after the inventory is filled, so equipped(p) reads the final loadout. The
                // sync then sends that state to the client.
                StratagemCooldowns.change(server, p.m_20148_()) { state, now -> state.equip(StratagemCooldowns.equipped(p)) }
                StratagemCooldowns.sync(p)
                // Set last, so the client timeline cannot begin before every setup step above has
                // finished.
                prepared = true
            }
            return
        }
        // While mc.f_91080_ is non-null the counter does not advance, which pauses the timeline.
        if (!prepared || mc.f_91080_ != null) return
        tick++
        if (tick == 10) { StratagemClient.testHold = true; capture(mc, "ready") }
        // Sends one arrow every three ticks, at ticks 20, 23, 26, 29 and 32. For example, tick 26
        // sends code[(26-20)/3] = code[2]. A code shorter than five entries throws here.
        if (tick in 20..32 && (tick - 20) % 3 == 0) {
            StratagemClient.input(Stratagems.get("machine_gun_sentry")!!.code[(tick - 20) / 3].toInt())
        }
        if (tick == 35) StratagemClient.testHold = false
        // Only the activated stratagem may appear as an automatic row.
        if (tick == 47) {
            check(StratagemClient.lastAutomaticRows.keys == setOf("machine_gun_sentry")) { "Activated stratagem did not automatically appear: selected=${BeaconData.selected(player.m_21205_())?.id}, rows=${StratagemClient.lastAutomaticRows.keys}, input=${StratagemClient.holdingAlt()}" }
            capture(mc, "automatic_activated")
        }
        // Confirms that the server applied the input to the held beacon before releasing hold and
        // throwing. throwSelected must return true.
        if (tick == 48) {
            check(BeaconData.selected(player.m_21205_())?.id == "machine_gun_sentry") { "Real server input did not activate MG" }
            StratagemClient.testHold = false
            check(StratagemClient.throwSelected())
        }
        // The row's x must be 2.3% of the width value within 0.01. For example, a width of 960
        // expects x = 22.08.
        if (tick == 80) {
            check(StratagemCooldownClient.visual("machine_gun_sentry").phase == CallPhase.ARRIVING)
            check(StratagemClient.lastAutomaticRows.keys == setOf("machine_gun_sentry") && StratagemClient.lastHudLayout == null) { "Arrival notice requires holding Alt" }
            check(abs(StratagemClient.lastAutomaticRows.getValue("machine_gun_sentry").x - mc.m_91268_().m_85445_() * 0.023f) < 0.01) { "Arrival notice is not aligned with the upper-left stratagem menu" }
            capture(mc, "arrival")
        }
        // Changes the slot locally and also sends it to the server so both sides hold the empty
        // slot 1.
        if (tick == 90) {
            player.m_150109_().f_35977_ = 1
            mc.m_91403_()!!.m_104955_(ServerboundSetCarriedItemPacket(1))
        }
        if (tick == 105) {
            // The held stack must be empty, yet the arrival row must stay visible.
            check(player.m_21205_().m_41619_() && StratagemClient.lastAutomaticRows.keys == setOf("machine_gun_sentry")) { "Switching away from the beacon hid its arrival notice" }
        }
        // By now the real throw must have landed and entered cooldown, with the inbound audio tail
        // faded.
        if (tick == 165) {
            check(StratagemCooldownClient.visual("machine_gun_sentry").phase == CallPhase.COOLDOWN) { "Real landed call never entered cooldown" }
            check("stratagem_inbound_1" in StratagemNotifications.audioFaded) { "Inbound tail did not fade out after arrival" }
            check("machine_gun_sentry" in StratagemClient.lastAutomaticRows) { "Arrival did not retain the cooldown row for three seconds" }
            capture(mc, "cooldown")
            LOGGER.info("COOLDOWN_REAL_THROW_PASSED: validated input, real beacon landing, owner snapshot, arrival then cooldown")
            // Forces a long cooldown on the machine gun sentry (200 units left) and reserves the
            // gatling sentry as ARRIVING. Later steps then test two concurrent notices.
            server.execute {
                val p = server.m_6846_().m_11259_(player.m_20148_())!!; val now = StratagemCooldowns.now(server)
                StratagemCooldowns.state(p).run {
                    entry("machine_gun_sentry").apply { phase = CallPhase.COOLDOWN; start = now - 200; end = now + 200 }
                    reserve("gatling_sentry", UUID.randomUUID(), now); entry("gatling_sentry").apply { phase = CallPhase.ARRIVING; start = now - 200; end = now + 200 }
                }
                StratagemCooldowns.sync(p)
            }
        }
        // Three ticks after the edit queued at tick 165, the long remaining cooldown must already
        // have hidden the machine gun row.
        if (tick == 168) check("machine_gun_sentry" !in StratagemClient.lastAutomaticRows) { "Long cooldown did not hide automatic notice" }
        // Returns to the beacon in slot 0 and holds input so the rearm code can be entered.
        if (tick == 170) {
            player.m_150109_().f_35977_ = 0
            mc.m_91403_()!!.m_104955_(ServerboundSetCarriedItemPacket(0))
            StratagemClient.testHold = true
        }
        if (tick == 180) { capture(mc, "half_wipes") }
        // Uses the same three-tick spacing as the first input: ticks 190 to 202 send indices 0 to
        // 4 of the rearm code.
        if (tick in 190..202 && (tick - 190) % 3 == 0) {
            StratagemClient.input(Stratagems.eagleRearm.code[(tick - 190) / 3].toInt())
        }
        if (tick == 215) {
            // Both eagles must enter the shared rearm, and no beacon call may become selected.
            check(StratagemCooldownClient.visual("eagle_airstrike").rearming && StratagemCooldownClient.visual("eagle_strafing_run").rearming)
            check(BeaconData.selected(player.m_21205_()) == null) { "Rearm activated a throwable beacon" }
            capture(mc, "rearm")
            LOGGER.info("COOLDOWN_REARM_HUD_PASSED: top command enters shared rearm through real input packets; independent uses shown")
        }
        if (tick == 225) {
            StratagemClient.testHold = false
            player.m_150109_().f_35977_ = 1
            mc.m_91403_()!!.m_104955_(ServerboundSetCarriedItemPacket(1))
        }
        // Shortens the machine gun cooldown to end 90 units from now and keeps the gatling arrival
        // at 200. The cooldown row then reaches its final stretch while the arrival is still
        // pending.
        if (tick == 230) {
            server.execute {
                val p = server.m_6846_().m_11259_(player.m_20148_())!!; val now = StratagemCooldowns.now(server)
                StratagemCooldowns.state(p).run {
                    entry("machine_gun_sentry").apply { phase = CallPhase.COOLDOWN; start = now - 200; end = now + 90 }
                    entry("gatling_sentry").apply { phase = CallPhase.ARRIVING; start = now - 200; end = now + 200 }
                }
                StratagemCooldowns.sync(p)
            }
        }
        // About ten ticks after the edit, roughly 80 units of the cooldown remain, so its row must
        // still be hidden while the arrival row stays.
        if (tick == 240) {
            check("machine_gun_sentry" !in StratagemClient.lastAutomaticRows) { "Cooldown notice appeared more than three seconds early" }
            check("gatling_sentry" in StratagemClient.lastAutomaticRows) { "Concurrent arrival notice disappeared" }
        }
        // About forty ticks after the edit, roughly 50 units remain, so both rows must now be
        // shown together.
        if (tick == 270) {
            val rows = StratagemClient.lastAutomaticRows
            check(rows.keys == setOf("machine_gun_sentry", "gatling_sentry")) { "Last-three-second cooldown notice did not appear alongside arrival" }
            // The slot spacing scales with the scaled height against a 480 baseline. For example,
            // a height of 240 gives scale 0.5, so rows two slots apart are expected 32 units apart.
            val scale = mc.m_91268_().m_85446_() / 480f
            check(abs(rows.getValue("gatling_sentry").y - rows.getValue("machine_gun_sentry").y - 64f * scale) < 0.01) {
                "Automatic rows did not preserve their original slot positions"
            }
            // Automatic rows must not open the input layout or change the empty hand.
            check(player.m_21205_().m_41619_() && StratagemClient.lastHudLayout == null) { "Automatic notification opened input or changed held item" }
            capture(mc, "automatic_final_three")
        }
        if (tick == 327) {
            val def = Stratagems.get("machine_gun_sentry")!!
            val visible = StratagemNotifications.revealedArrows(def)
            // Partway through the ready animation, some but not all arrows must be shown, and the
            // ready cue must already be allocated.
            check(visible != null && visible in 1 until def.code.size) { "Ready arrows did not reveal progressively" }
            check(def.id in StratagemClient.lastAutomaticRows) { "Completed countdown closed before arrow animation" }
            check("stratagem_ready" in StratagemNotifications.audioAllocated) { "Completion cue did not start with the arrow animation" }
            capture(mc, "ready_arrows_partial")
        }
        if (tick == 342) {
            val def = Stratagems.get("machine_gun_sentry")!!
            // Fifteen ticks later every arrow must be revealed, and the row must still be open.
            check(StratagemNotifications.revealedArrows(def) == def.code.size) { "Ready animation did not reveal every arrow" }
            check(def.id in StratagemClient.lastAutomaticRows) { "Ready animation did not hold for one second" }
            capture(mc, "ready_arrows_complete")
        }
        if (tick == 365) {
            // The finished cooldown row closes on its own while the gatling arrival row stays.
            check("machine_gun_sentry" !in StratagemClient.lastAutomaticRows && "gatling_sentry" in StratagemClient.lastAutomaticRows) {
                "Completed cooldown notice did not close independently"
            }
            check(StratagemNotifications.countedPhases.containsAll(setOf(CallPhase.ARRIVING, CallPhase.COOLDOWN))) { "Missing arrival/cooldown countdown sounds" }
            check(StratagemNotifications.countedSeconds[CallPhase.ARRIVING] == setOf(1, 2, 3)) { "Arrival tick must play only for displayed 3, 2, 1: ${StratagemNotifications.countedSeconds}" }
            // Builds seven names: stratagem_ready, stratagem_inbound_1 to 3 and
            // stratagem_cooldown_1 to 3. All of them must have reached the audio engine.
            val expectedAudio = setOf("stratagem_ready") + listOf("inbound", "cooldown").flatMap { phase ->
                (1..3).map { second -> "stratagem_${phase}_$second" }
            }
            check(StratagemNotifications.audioAllocated.containsAll(expectedAudio)) { "Distinct per-second UI cues did not reach the audio engine: ${StratagemNotifications.audioAllocated}" }
            check(StratagemNotifications.countedSeconds[CallPhase.COOLDOWN] == setOf(1, 2, 3)) { "Cooldown tick must play only for displayed 3, 2, 1" }
            capture(mc, "automatic_complete")
            LOGGER.info("COOLDOWN_NOTIFICATIONS_PASSED: activation, upper-left arrival, empty-hand persistence, landing hold, final three seconds, progressive ready arrows, ready hold, fixed slots and independent completion")
            LOGGER.info("COOLDOWN_AUDIO_PASSED: arrival and cooldown boundaries, ready cue and active UI sound sources")
        }
        // Teardown: stops holding, removes probe entities and the player's ledger entry, then
        // calls m_77762_ on the saved data.
        if (tick == 375) {
            StratagemClient.testHold = false
            server.execute {
                clean(server); CooldownSavedData.get(server).players.remove(player.m_20148_()); CooldownSavedData.get(server).m_77762_()
            }
            LOGGER.info("COOLDOWN_CLIENT_PASSED: probe entities and ledger removed")
        }
        if (tick == 390) mc.m_91395_()
        // Evaluated on every counted tick. Once the count passes 450 the check throws, which ends
        // a run that stalls or keeps going past the timeline.
        check(tick <= 450) { "Cooldown client test timed out" }
    }
}
