/*
 * Exercises the stratagem cooldown rules as GameTest cases. Most cases drive a standalone
 * StratagemCooldownState with explicit tick numbers rather than the world clock. Each case follows
 * one order: reserve a call under a token, begin its arrival at a chosen tick, then advance the
 * state so arrived calls move into cooldown. It then checks availability one tick before and
 * exactly at each deadline. Several cases round-trip the state through save and load, and the last
 * case uses a fake player so beacon input, the throw check, the command and the snapshot packet
 * share one per-player state.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.config.StratagemCooldownConfig
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.network.CooldownSnapshotPacket
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.BeaconInput
import com.example.sbwhelldiver.stratagem.CallPhase
import com.example.sbwhelldiver.stratagem.CooldownSavedData
import com.example.sbwhelldiver.stratagem.StratagemCooldownState
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.authlib.GameProfile
import io.netty.buffer.Unpooled
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

@GameTestHolder("sbw_helldiver_cooldowns")
@PrefixGameTestTemplate(false)
object StratagemCooldownGameTests {
    private const val AIR = "eagle_airstrike"

    private const val STRAFE = "eagle_strafing_run"

    private const val MG = "machine_gun_sentry"

    @JvmStatic
    @GameTest(m_177042_ = 5, m_177043_ = "cooldown_custom_config", m_177046_ = "sentry_test")
    fun configuredZeroAndCustomDurations(h: GameTestHelper) {
        // These four config entries are all forced to zero below, so their current values are
        // captured first and put back in the finally block.
        val values = listOf(
            StratagemCooldownConfig.cooldowns.getValue(MG),
            StratagemCooldownConfig.cooldowns.getValue(AIR),
            StratagemCooldownConfig.autoRearm,
            StratagemCooldownConfig.manualRearm
        )
        val previous = values.map { it.get() }
        val uses = StratagemCooldownConfig.uses.getValue(AIR)
        val previousUses = uses.get()
        // The finally block must restore the config, because fullyUpgradedDefaultsAndArrivalClock
        // checks exact default tick counts such as 1539 and would fail if these zeroes leaked into
        // it.
        try {
            values.forEach { it.set(0.0) }
            // With one use and zero rearm time, a single call depletes the airstrike, and the
            // automatic rearm must refill it to 1 within the same advance call without
            // re-triggering itself.
            uses.set(1)
            val s = StratagemCooldownState()
            s.equip(listOf(AIR))
            val token = UUID.randomUUID()
            s.reserve(AIR, token, 0L); s.beginArrival(AIR, token, 0L, 0L); s.advance(0L)
            h.m_246336_(s.available(AIR, 0L) && s.entry(AIR).remaining == 1, "Zero-time rearm failed or recursed")
            val gun = UUID.randomUUID()
            // Arrival at tick 10 with a zero cooldown must leave the sentry callable at that same
            // tick.
            s.reserve(MG, gun, 1L); s.beginArrival(MG, gun, 1L, 10L)
            h.m_246336_(s.available(MG, 10L), "Zero cooldown blocked an arrived stratagem")
            // The configured 1.25 turns into 25 ticks here, so an arrival at tick 20 ends at 45:
            // still busy at 44 and free at 45.
            StratagemCooldownConfig.cooldowns.getValue(MG).set(1.25)
            s.reserve(MG, gun, 11L); s.beginArrival(MG, gun, 11L, 20L); s.advance(20L)
            h.m_246336_(s.entry(MG).end == 45L && !s.available(MG, 44L) && s.available(MG, 45L), "Custom cooldown ignored")
            // Zero manual rearm time means rearm(50) both starts and finishes at tick 50, so
            // rearming(50) must already be false.
            h.m_246336_(s.rearm(50L) && !s.rearming(50L), "Zero manual rearm left a stuck busy state")
        } finally {
            // Values are restored by index, relying on previous having been built from values in
            // the same order.
            values.forEachIndexed { i, v -> v.set(previous[i]) }
            uses.set(previousUses)
        }
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 5, m_177046_ = "sentry_test")
    fun fullyUpgradedDefaultsAndArrivalClock(h: GameTestHelper) {
        // Every stratagem definition must have a cooldown entry and no entry may be extra, since
        // the two id sets are compared for equality.
        h.m_246336_(StratagemCooldownConfig.baseSeconds.keys == Stratagems.definitions.map { it.id }.toSet(), "A stratagem is missing a cooldown setting")
        // These are the expected fully upgraded tick and use counts; the two rearm values differ
        // because rearmTicks(true) is the manual rearm (2052) and rearmTicks(false) the automatic
        // one (2280).
        h.m_246336_(
            StratagemCooldownConfig.ticks(MG) == 1539 && StratagemCooldownConfig.ticks("flame_sentry") == 1710 && StratagemCooldownConfig.ticks("mortar_sentry") == 3078 &&
                StratagemCooldownConfig.ticks(AIR) == 143 && StratagemCooldownConfig.maxUses(AIR) == 3 && StratagemCooldownConfig.maxUses(STRAFE) == 5 &&
                StratagemCooldownConfig.rearmTicks(false) == 2280 && StratagemCooldownConfig.rearmTicks(true) == 2052,
            "Fully upgraded defaults differ from native settings/module multipliers"
        )
        val s = StratagemCooldownState()
        val token = UUID.randomUUID()
        h.m_246336_(s.reserve(MG, token, 100L), "Initial call refused")
        // A second call for the same stratagem, under a different token, is refused while the
        // first is still reserved.
        h.m_246336_(!s.reserve(MG, UUID.randomUUID(), 101L), "Duplicate airborne call allowed")
        // The token's call started at 110 and lands at 200, so advancing to 199 must leave it
        // ARRIVING with no cooldown running yet.
        s.beginArrival(MG, token, 110L, 200L); s.advance(199L)
        h.m_246336_(s.entry(MG).phase == CallPhase.ARRIVING, "Cooldown began before arrival")
        s.advance(200L)
        // Cooldown starts on the arrival tick, so 200 + 1539 = 1739 is the end, making 1738 the
        // last blocked tick.
        h.m_246336_(s.entry(MG).start == 200L && s.entry(MG).end == 1739L && !s.available(MG, 1738L), "Cooldown does not start exactly on arrival")
        h.m_246336_(s.available(MG, 1739L), "Cooldown did not finish on its deadline")
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 5, m_177046_ = "sentry_test")
    fun independentEagleChargesAndSharedAutomaticRearm(h: GameTestHelper) {
        val s = StratagemCooldownState(); s.equip(listOf(AIR, STRAFE))
        var now = 100L
        // Each iteration defines a local use function and calls it once, so the same dispatch
        // steps run three times for the airstrike.
        repeat(3) { fun use(id: String) {
            val token = UUID.randomUUID()
            h.m_246336_(s.reserve(id, token, now), "Eagle cannot dispatch $id at $now")
            // While one Eagle call is reserved, the other Eagle stratagem must be unavailable, so
            // only one Eagle is in flight at a time.
            h.m_246336_(!s.available(if (id == AIR) STRAFE else AIR, now), "Another Eagle dispatched simultaneously")
            // Arrival lands 50 ticks after the reserve tick, and the clock is then advanced to
            // that arrival.
            s.beginArrival(id, token, now + 1, now + 50); now += 50; s.advance(now)
            // After arrival, Eagles share a 143-tick turnaround, so the strafing run is still
            // blocked 142 ticks later unless a rearm has started instead.
            if (!s.rearming(now)) h.m_246336_(!s.available(STRAFE, now + 142), "Shared Eagle turnaround bypassed")
            now += 143; s.advance(now)
        }; use(AIR) }
        // Emptying only the airstrike (3 uses) must not start the automatic rearm while the
        // strafing run still has all 5 of its uses.
        h.m_246336_(!s.rearming(now) && s.entry(AIR).remaining == 0 && s.entry(STRAFE).remaining == 5, "One depleted Eagle incorrectly auto-rearmed all Eagles")
        h.m_246336_(!s.available(AIR, now) && s.available(STRAFE, now), "Independent uses were not respected")
        // Spending all five strafing-run uses leaves every equipped Eagle empty, which is the
        // condition for the automatic shared rearm.
        repeat(5) { fun use(id: String) {
            val token = UUID.randomUUID(); h.m_246336_(s.reserve(id, token, now), "Eagle cannot dispatch $id at $now")
            h.m_246336_(!s.available(if (id == AIR) STRAFE else AIR, now), "Another Eagle dispatched simultaneously")
            s.beginArrival(id, token, now + 1, now + 50); now += 50; s.advance(now)
            if (!s.rearming(now)) h.m_246336_(!s.available(STRAFE, now + 142), "Shared Eagle turnaround bypassed")
            now += 143; s.advance(now)
        }; use(STRAFE) }
        h.m_246336_(s.rearming(now) && !s.available(AIR, now), "All depleted Eagles did not automatically rearm")
        val end = s.rearmEnd
        // The saved state is reloaded and advanced straight to the recorded rearmEnd, so the rearm
        // must complete on load-time catch-up and refill both pools to 3 and 5.
        StratagemCooldownState.load(s.save()).also { it.advance(end) }
            .also { restored ->
                h.m_246336_(restored.available(AIR, end) && restored.entry(AIR).remaining == 3 && restored.entry(STRAFE).remaining == 5,
                    "Rearm failed to restore all independent pools after reload")
            }
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 5, m_177046_ = "sentry_test")
    fun manualRearmRejectsStaleCallsAndSurvivesOfflineTime(h: GameTestHelper) {
        val s = StratagemCooldownState(); s.equip(listOf(AIR, STRAFE))
        // A use is charged when the arrival begins, not when the call is reserved, so the
        // airstrike drops from 3 to 2 here.
        val token = UUID.randomUUID(); s.reserve(AIR, token, 100L); s.beginArrival(AIR, token, 101L, 150L)
        h.m_246336_(s.entry(AIR).remaining == 2, "Call did not consume exactly one use")
        // Rescheduling the same token's arrival must update the call without charging a second
        // use.
        s.beginArrival(AIR, token, 102L, 151L)
        h.m_246336_(s.entry(AIR).remaining == 2, "Rescheduled arrival double-charged the use")
        // Manual rearm uses the upgraded 2052-tick duration, so starting at 110 gives a rearmEnd
        // of 2162.
        h.m_246336_(s.rearm(110L) && s.rearmEnd == 110L + 2052L, "Manual early-rearm upgrade not applied")
        // Once the shared rearm has begun, the older token can no longer begin an arrival that
        // would disturb it.
        h.m_246336_(!s.available(STRAFE, 111L) && !s.beginArrival(AIR, token, 112L, 300L), "Old call can overwrite shared rearm")
        // The ledger written into a fresh tag must hold exactly one entry under "Players" for the
        // one player added.
        val data = CooldownSavedData().also { it.players[UUID.randomUUID()] = s }; data.m_7176_(CompoundTag())
            .let { h.m_246336_(it.m_128437_("Players", 10).size == 1, "Player ledger was not saved") }
        // Tick 5000 is past the 2162 rearm end, so the reloaded state must finish the rearm and be
        // back to 3 uses.
        StratagemCooldownState.load(s.save()).also { it.advance(5000L) }
            .also { restored ->
                h.m_246336_(restored.available(AIR, 5000L) && restored.entry(AIR).remaining == 3, "Offline rearm did not finish")
            }
        // Three airstrike calls 200 ticks apart, each landing 4 ticks after its reserve tick,
        // empty the only equipped Eagle and trigger the automatic rearm; advancing to 10,000 after
        // reload must finish all of it.
        StratagemCooldownState().also { it.equip(listOf(AIR)) }.also { s -> var t=0L; repeat(3) { val id = UUID.randomUUID(); s.reserve(AIR, id, t); s.beginArrival(AIR, id, t+1, t+5); t+=200L; s.advance(t) } }
            .also { s -> StratagemCooldownState.load(s.save()).also { it.advance(10_000L) }.also { h.m_246336_(it.available(AIR, 10_000L), "Offline arrival and automatic rearm did not catch up") } }
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 5, m_177046_ = "sentry_test")
    fun failureCancellationAndBypass(h: GameTestHelper) {
        val s = StratagemCooldownState(); s.equip(listOf(AIR))
        val token = UUID.randomUUID(); s.reserve(AIR, token, 100L); s.beginArrival(AIR, token, 101L, 150L)
        // Cancelling with a token that did not make the call must leave the charged use in place.
        s.cancel(AIR, UUID.randomUUID()); h.m_246336_(s.entry(AIR).remaining == 2, "Wrong token modified an accepted call")
        // Cancelling twice with the right token must refund the use only once.
        s.cancel(AIR, token); s.cancel(AIR, token)
        h.m_246336_(s.entry(AIR).remaining == 3 && s.available(AIR, 102L), "Failed drop was charged or refunded twice")
        // This reservation never gets an arrival, so advancing 1200 ticks to 1303 must release it.
        s.reserve(MG, UUID.randomUUID(), 103L); s.advance(1303L)
        h.m_246336_(s.available(MG, 1303L), "Lost beacon reservation never expires")
        s.reserve(AIR, token, 1400L); s.beginArrival(AIR, token, 1401L, 1450L); s.advance(1450L)
        // Turning cooldowns off must clear the running cooldown and the spent uses at once.
        s.setEnabled(false, 1451L)
        h.m_246336_(s.available(AIR, 1451L) && s.entry(AIR).remaining == 3, "Bypass does not clear wait/use limits")
        StratagemCooldownState.load(s.save()).also {
            h.m_246336_(!it.enabled, "Bypass setting lost on reload")
            // Re-enabling must not bring back the cooldown that the bypass cleared.
            it.setEnabled(true, 1500L); h.m_246336_(it.available(AIR, 1500L), "Re-enabling left stale cooldowns")
        }
        h.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 5, m_177046_ = "sentry_test")
    fun validatedInputThrowCommandAndOwnerIsolation(h: GameTestHelper) {
        // A fake player with a fresh random profile lets StratagemCooldowns.state(p) return a
        // ledger that no other test shares.
        val p = FakePlayerFactory.get(h.m_177100_(), GameProfile(UUID.randomUUID(), "CooldownInput"))
        val hand = InteractionHand.MAIN_HAND; val stack = ItemStack(ModItems.BEACON.get())
        p.m_150109_().m_6211_(); p.m_21008_(hand, stack)
        BeaconData.setItems(stack, listOf(ItemStack(ModItems.MACHINE_GUN_SENTRY.get()), ItemStack(ModItems.EAGLE_AIRSTRIKE.get()))); val identity = BeaconData.ensureIdentity(stack)
        val s = StratagemCooldowns.state(p)
        try {
            // The sentry is put into an arriving call before any input, so entering its code must
            // be rejected on the server.
            val token = UUID.randomUUID(); val now = StratagemCooldowns.now(p.f_8924_); s.reserve(MG, token, now); s.beginArrival(MG, token, now, now + 100)
            Stratagems.get(MG)!!.code.forEach { BeaconInput.accept(p, hand, identity, it) }
            h.m_246336_(BeaconData.selected(stack) == null, "Server input accepts a cooling stratagem")
            BeaconData.activate(stack, Stratagems.get(MG)!!)
            // Marking the beacon active directly, without valid input, must still fail the throw
            // check because the sentry is unavailable.
            h.m_246336_(!(ModItems.BEACON.get() as BeaconItem).throwActivated(p, hand, identity), "Forged/stale activation bypasses throw check")
            BeaconData.clear(stack); BeaconInput.reset(p.m_20148_())
            // Input is reset first so the rearm code is read from a clean sequence; entering it
            // must start the shared rearm at once and select nothing.
            Stratagems.eagleRearm.code.forEach { BeaconInput.accept(p, hand, identity, it) }
            h.m_246336_(s.rearming(now) && BeaconData.selected(stack) == null, "Rearm code did not start immediate shared rearm")
            // A state looked up for another random id must be untouched by this player's calls.
            h.m_246336_(StratagemCooldowns.state(p.f_8924_, UUID.randomUUID()).available(MG, now), "Players share cooldowns")
            // The bare command toggles the sender's flag, and the later forms set it explicitly or
            // target the player through @s.
            p.f_8924_.m_129892_().m_230957_(p.m_20203_().m_81325_(2), "helldivers cooldown")
            h.m_246336_(!s.enabled, "Self toggle command failed")
            p.f_8924_.m_129892_().m_230957_(p.m_20203_().m_81325_(2), "helldivers cooldown set true")
            h.m_246336_(s.enabled, "Explicit enable command failed")
            p.f_8924_.m_129892_().m_230957_(p.m_20203_().m_81325_(2), "helldivers cooldown @s")
            h.m_246336_(!s.enabled, "Target player toggle command failed")
            p.f_8924_.m_129892_().m_230957_(p.m_20203_().m_81325_(2), "helldivers cooldown set true @s")
            h.m_246336_(s.enabled, "Target player explicit enable command failed")
            // Encoding and then decoding the snapshot must give an equal packet, and the buffer is
            // released even if the check throws.
            val packet = CooldownSnapshotPacket(now, s.save()); val buf = FriendlyByteBuf(Unpooled.buffer())
            try { packet.encode(buf); h.m_246336_(CooldownSnapshotPacket.decode(buf) == packet, "Owner snapshot changed during serialization") } finally { buf.release() }
        } finally { BeaconInput.logout(p.m_20148_()); p.m_150109_().m_6211_(); CooldownSavedData.get(p.f_8924_).players.remove(p.m_20148_()) }
        h.m_177412_()
    }
}
