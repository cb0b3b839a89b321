/*
 * Runs the stratagem beacon feature through Forge game tests in the "sentry_test" template,
 * covering the marker countdown, the card loadout stored inside the beacon stack, code entry, the
 * thrown ball's collision and deployment rules, and the failure packet. Most tests build entities
 * directly and push them through a save to a CompoundTag and a load into a fresh entity, then
 * check that clocks, selections, cues and ownership come through unchanged. Multi-tick tests pass
 * a lambda that is checked again on later ticks, and they keep their progress in local variables
 * captured by that lambda, so each stage runs once and later stages see its results. The three
 * private helpers lay the shared stone floor, spawn an activated test ball, and find markers near
 * a block.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.BeaconCollision
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModSounds
import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import com.example.sbwhelldiver.network.BeaconFailurePacket
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.BeaconInput
import com.example.sbwhelldiver.stratagem.StratagemDefinition
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.authlib.GameProfile
import io.netty.buffer.Unpooled
import java.util.UUID
import java.util.function.Consumer
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.event.PlayLevelSoundEvent
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate
import net.minecraftforge.registries.ForgeRegistries

/** Framework-managed Forge GameTest methods. */
@GameTestHolder("sbw_helldiver")
@PrefixGameTestTemplate(false)
object BeaconGameTests {
    /**
     * A delayed first server tick must not silently skip or duplicate the beam activation cue, while a
     * restored marker that was already deployed must never replay that cue after reload.
     */
    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun delayedBeamActivationPlaysOnceAndSurvivesReload(helper: GameTestHelper) {
        // The marker is built here but never handed to the level's add call, so only the direct
        // calls below move it forward.
        val marker = ModEntities.STRATAGEM_MARKER.get()
            .m_20615_(helper.m_177100_()) as StratagemMarker
        // Template-relative position (15, 205, 15); the x and z then get +0.5 so the marker sits
        // at the block's centre, the exact point that the sound filter below compares against.
        val origin = helper.m_177449_(BlockPos(15, 205, 15))
        marker.m_6034_(
            origin.m_123341_() + 0.5,
            origin.m_123342_().toDouble(),
            origin.m_123343_() + 0.5,
        )
        // The non-null assertion makes the test fail at once if this definition is not registered.
        val definition = Stratagems["machine_gun_sentry"]!!
        // A 200-tick delay with no owner means the countdown cannot finish during this ten-tick
        // test, so any beam cue must come from activation and not from arrival.
        marker.configure(definition.dropId, delayTicks = 200, owner = null)
        // Pretend the marker was started five ticks ago.
        val tag = CompoundTag()
        // Save, rewrite StartedAt, then load back: for a game time of 1000 the tag gets 995, so
        // the marker believes its first tick is five ticks late.
        marker.m_20240_(tag)
        tag.m_128356_("StartedAt", helper.m_177100_().m_46467_() - 5)
        marker.m_20258_(tag)

        // One counter spans both the original and the restored marker, so the second check at 1
        // proves the reload added nothing.
        var beamCues = 0
        // Sounds from another level, or from a position whose compared value is 1.0e-4 or more
        // away from the marker, are ignored so that other entities in the level cannot raise the
        // count.
        val recordBeam = Consumer<PlayLevelSoundEvent> { event ->
            if (
                event.level !== helper.m_177100_() ||
                event.position.m_82557_(marker.m_20182_()) >= 1.0e-4
            ) {
                return@Consumer
            }

            // Events with no sound are skipped before the non-null read below.
            val sound = event.sound?.m_203334_() ?: return@Consumer
            // Only the registered "beacon_deploy" event counts as a beam cue; every other sound at
            // the marker is ignored.
            if (sound != ModSounds.EVENTS.getValue("beacon_deploy").get()) return@Consumer
            beamCues += 1
            // Each counted cue must also be in SoundSource.PLAYERS and report 64.0 when queried
            // with 1.0f, or the test fails naming the wrong slider or range.
            helper.m_246336_(
                event.source == SoundSource.PLAYERS &&
                    event.sound!!.m_203334_().m_215668_(1.0f) == 64.0f,
                "Beam activation used the block-volume slider or the short default range",
            )
        }
        // The listener is registered only for this test's duration, so cues from other tests are
        // not counted against this marker.
        MinecraftForge.EVENT_BUS.addListener(recordBeam)
        try {
            // A delayed first tick must still emit the one-time beam cue.
            marker.m_8119_()
            // The extra call and the second tick check that the cue is one-shot: after tick, play,
            // tick the count must still be exactly 1.
            marker.playActivationSound()
            marker.m_8119_()
            helper.m_246336_(
                beamCues == 1,
                "A delayed first tick silently lost or duplicated the beam activation cue",
            )

            // The same tag is overwritten with the now-deployed state, so the restored marker
            // starts from a marker that has already played its cue.
            marker.m_20240_(tag)
            val restored = ModEntities.STRATAGEM_MARKER.get()
                .m_20615_(helper.m_177100_()) as StratagemMarker
            restored.m_20258_(tag)
            restored.m_8119_()
            restored.playActivationSound()
            helper.m_246336_(
                beamCues == 1,
                "Loading an already deployed beacon replayed its activation cue",
            )
        } finally {
            // Runs even when a check inside the try fails, so the listener never stays on the bus.
            MinecraftForge.EVENT_BUS.unregister(recordBeam)
        }

        helper.m_177412_()
    }

    /**
     * Builds fresh stacks on every call, so tests may change or insert them freely; the order
     * matters, since index 0 is the machine gun card, index 1 serves as a duplicate and index 2 is
     * the rocket card removed later.
     */
    private fun cards() = listOf(
        ItemStack(ModItems.MACHINE_GUN_SENTRY.get()),
        ItemStack(ModItems.GATLING_SENTRY.get()),
        ItemStack(ModItems.ROCKET_SENTRY.get()),
        ItemStack(ModItems.AUTOCANNON_SENTRY.get()),
    )

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun loadoutPreservesPhysicalItems(helper: GameTestHelper) {
        // A random UUID gives each run its own fake player profile.
        val player = FakePlayerFactory.get(helper.m_177100_(), GameProfile(UUID.randomUUID(), "LoadoutTest"))
        val beacon = ItemStack(ModItems.BEACON.get())
        // The beacon is placed in the main hand because the menu below is bound to MAIN_HAND and
        // must find its stack there.
        player.m_21008_(InteractionHand.MAIN_HAND, beacon)
        // Two of each card go into inventory slots 9 to 12, so a correct load leaves exactly one
        // behind in each slot.
        cards().forEachIndexed { index, card ->
            player.m_150109_().m_6836_(9 + index, card.m_255036_(2))
        }
        val menu = BeaconLoadoutMenu(1, player.m_150109_(), InteractionHand.MAIN_HAND)

        // Moves from menu slots 4 to 7 in turn, one per card; each move must put one copy into the
        // beacon and leave the other in the inventory.
        repeat(4) { menu.m_7648_(player, 4 + it) }

        // The loadout can hold nulls for empty positions, so only non-null entries are counted.
        helper.m_246336_(BeaconData.loadout(beacon).filterNotNull().size == 4, "Four cards were not saved inside the beacon")
        helper.m_246336_(
            (9..12).all { player.m_150109_().m_8020_(it).m_41613_() == 1 },
            "Loadout duplicated or lost card stacks",
        )
        // Loadout slot 0 must refuse a second gatling card, because that card is already loaded,
        // and it must also refuse a plain vanilla item.
        helper.m_246336_(!menu.f_38839_[0].m_5857_(cards()[1]), "Duplicate card may be loaded")
        helper.m_246336_(!menu.f_38839_[0].m_5857_(ItemStack(Items.f_42415_)), "Non-stratagem may be loaded")
        // Moving from menu slot 31 must return an empty stack and leave the identical beacon
        // object in the main hand.
        helper.m_246336_(menu.m_7648_(player, 31).m_41619_() && player.m_21205_() === beacon, "Beacon may be moved out of its own menu")

        // Round-trips the beacon stack through a CompoundTag; the loadout read from the copy must
        // equal the original's.
        val loaded = ItemStack.m_41712_(beacon.m_41739_(CompoundTag()))
        helper.m_246336_(BeaconData.loadout(loaded) == BeaconData.loadout(beacon), "Loadout did not survive save/load")
        // Moving from menu slot 2 takes the rocket card, the third card, back out of the beacon.
        menu.m_7648_(player, 2)
        helper.m_246336_(BeaconData.loadout(beacon).filterNotNull().size == 3, "Removing a card did not update NBT")
        // Counts rocket cards across all 36 inventory slots, since the returned card may land
        // anywhere: the one left behind plus the returned one must make 2.
        val returned = (0..35).sumOf { slot ->
            if (player.m_150109_().m_8020_(slot).m_41720_() == ModItems.ROCKET_SENTRY.get()) {
                player.m_150109_().m_8020_(slot).m_41613_()
            } else {
                0
            }
        }
        helper.m_246336_(returned == 2, "Removing a card failed to return the physical item")
        helper.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun codesRequireLoadedCardAndIdentity(helper: GameTestHelper) {
        val player = FakePlayerFactory.get(helper.m_177100_(), GameProfile(UUID.randomUUID(), "InputTest"))
        val beacon = ItemStack(ModItems.BEACON.get())
        player.m_21008_(InteractionHand.MAIN_HAND, beacon)
        // This identity is the only UUID that the input checks below accept for this stack; random
        // UUIDs play the role of forged ones.
        val identity = BeaconData.ensureIdentity(beacon)
        // All four cards are loaded but none is selected, so right-clicking must not count as a
        // throw.
        BeaconData.setItems(beacon, cards())

        helper.m_246336_(!ModItems.BEACON.get().m_7203_(helper.m_177100_(), player, InteractionHand.MAIN_HAND).m_19089_().m_19077_(), "Uncharged beacon may be thrown")

        // Each definition is tested alone, with only its own card loaded, and ends with a clear so
        // the next one starts unselected.
        Stratagems.definitions.forEach { definition ->
            val item = ForgeRegistries.ITEMS.getValue(definition.itemId)!!
            BeaconData.setItems(beacon, listOf(ItemStack(item)))
            // The full correct code sent under a random UUID must select nothing.
            definition.code.forEach { direction ->
                BeaconInput.accept(player, InteractionHand.MAIN_HAND, UUID.randomUUID(), direction)
            }
            helper.m_246336_(BeaconData.selected(beacon) == null, "Forged identity activated a beacon")

            // Shifts the first direction by one, modulo 4, so it can never match: for a first
            // direction of 3 this sends 0.
            val invalidFirst = (definition.code.first() + 1) % 4
            BeaconInput.accept(player, InteractionHand.MAIN_HAND, identity, invalidFirst)
            helper.m_246336_(BeaconData.selected(beacon) == null, "Invalid prefix activated a beacon")

            // The correct code sent right after a wrong prefix must still select, so a mismatch
            // has to leave input ready to start over rather than stuck partway.
            definition.code.forEach { direction -> BeaconInput.accept(player, InteractionHand.MAIN_HAND, identity, direction) }
            helper.m_246336_(BeaconData.selected(beacon) == definition, "Original ${definition.id} code failed")
            BeaconData.clear(beacon)
        }

        // The code of a card that is not loaded must not select anything.
        BeaconData.setItems(beacon, listOf(cards()[0]))
        val rocket = Stratagems["rocket_sentry"]!!
        rocket.code.forEach { direction -> BeaconInput.accept(player, InteractionHand.MAIN_HAND, identity, direction) }
        helper.m_246336_(BeaconData.selected(beacon) == null, "An unloaded card was called")
        // Clears input progress kept under the player's UUID, so it does not carry over to later
        // tests.
        BeaconInput.reset(player.m_20148_())
        helper.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun reselectSwitchAndLeftThrowAreServerValidated(helper: GameTestHelper) {
        val player = FakePlayerFactory.get(helper.m_177100_(), GameProfile(UUID.randomUUID(), "ReselectTest"))
        val beacon = ItemStack(ModItems.BEACON.get())
        val item = beacon.m_41720_() as BeaconItem
        player.m_21008_(InteractionHand.MAIN_HAND, beacon)
        val identity = BeaconData.ensureIdentity(beacon)
        BeaconData.setItems(beacon, cards())
        val machine = Stratagems["machine_gun_sentry"]!!
        val gatling = Stratagems["gatling_sentry"]!!

        // Each call first checks that the code for the given definition selects it; calling it
        // while another card is selected proves that switching works.
        fun activate(definition: StratagemDefinition) {
            // Send the reselect opcode (-2) first, then the full code.
            BeaconInput.accept(player, InteractionHand.MAIN_HAND, identity, -2)
            definition.code.forEach { direction -> BeaconInput.accept(player, InteractionHand.MAIN_HAND, identity, direction) }
            helper.m_246336_(BeaconData.selected(beacon) == definition, "Failed to select ${definition.id}")
        }

        activate(machine)
        val level = helper.m_177100_()
        // A plain right-click must not throw and must keep the current selection.
        helper.m_246336_(!item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_().m_19077_(), "Right click still throws")
        helper.m_246336_(BeaconData.selected(beacon) == machine, "Ordinary right click cleared the selected card")

        // A reselect with a forged identity must leave the selection alone.
        BeaconInput.accept(player, InteractionHand.MAIN_HAND, UUID.randomUUID(), -2)
        helper.m_246336_(BeaconData.selected(beacon) == machine, "Forged reselect cleared the beacon")
        // After the forged reselect is rejected, a valid reselect must still switch from the
        // machine gun card to the gatling card.
        activate(gatling)

        // Changing this inventory field to 1 and then calling observeHands is treated as moving
        // the main hand off the beacon; selection must be cleared and a throw refused.
        player.m_150109_().f_35977_ = 1
        BeaconInput.observeHands(player)
        helper.m_246336_(BeaconData.selected(beacon) == null, "Switching main hand retained activation")
        helper.m_246336_(!item.throwActivated(player, InteractionHand.MAIN_HAND, identity), "Stale hand threw the beacon")

        // Setting the field back to 0 puts the beacon back in the main hand, so it can be
        // activated again for the throw checks.
        player.m_150109_().f_35977_ = 0
        activate(machine)
        // The throw checks run in order: a forged UUID fails, the valid identity succeeds once,
        // and a repeat with that identity fails because the selection was used up.
        helper.m_246336_(!item.throwActivated(player, InteractionHand.MAIN_HAND, UUID.randomUUID()), "Forged identity may throw")
        helper.m_246336_(item.throwActivated(player, InteractionHand.MAIN_HAND, identity), "Validated left throw failed")
        helper.m_246336_(!item.throwActivated(player, InteractionHand.MAIN_HAND, identity), "Repeated left packet duplicated a throw")
        // A throw leaves the held stack at count 1 with all four cards still inside, and only
        // clears the selection.
        helper.m_246336_(
            beacon.m_41613_() == 1 && BeaconData.selected(beacon) == null &&
                BeaconData.loadout(beacon).filterNotNull().size == 4,
            "Throw lost the reusable beacon or its physical cards",
        )

        // Removes the thrown ball entities within 4 blocks of the player, so they cannot affect
        // the off-hand case.
        helper.m_177100_().m_45976_(StratagemBeacon::class.java, player.m_20191_().m_82400_(4.0))
            .forEach { it.m_146870_() }
        // Off-hand case: another item goes in the main hand and the beacon in the off hand, and it
        // is activated directly through BeaconData rather than by a code.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack(Items.f_42398_))
        player.m_21008_(InteractionHand.OFF_HAND, beacon)
        BeaconInput.observeHands(player)
        BeaconData.activate(beacon, machine)
        // Changing the field to 2 must clear an off-hand activation too, since any main-hand
        // switch clears it.
        player.m_150109_().f_35977_ = 2
        BeaconInput.observeHands(player)
        helper.m_246336_(BeaconData.selected(beacon) == null, "Main-hand switch retained off-hand activation")
        // Drops the input state kept for this player's UUID.
        BeaconInput.logout(player.m_20148_())
        helper.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 180, m_177046_ = "sentry_test")
    fun countdownAndPodShareArrivalDeadline(helper: GameTestHelper) {
        // Builds the same 31x31 stone floor at y=128 as beaconFloor, with the height kept in a
        // local so the checks can use it.
        val floorY = 128
        for (x in 0 until 31) {
            for (z in 0 until 31) {
                helper.m_177245_(BlockPos(x, floorY, z), Blocks.f_50752_)
            }
        }
        val base = helper.m_177449_(BlockPos(15, floorY + 1, 15))
        var marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(helper.m_177100_()) as StratagemMarker
        val owner = UUID.randomUUID()
        // The marker sits 0.015 above the floor's top face; the rolling test expects deployed
        // markers at the same height.
        marker.m_6027_(base.m_123341_() + 0.5, base.m_123342_() + 0.015, base.m_123343_() + 0.5)
        val definition = Stratagems["machine_gun_sentry"]!!
        // 80 ticks is the visible four-second countdown; the owner UUID is used below to pick out
        // this test's pod among all sentry pods.
        marker.configure(
            definition.dropId,
            delayTicks = 80,
            owner = owner,
            normal = Direction.UP,
            groundY = base.m_123342_().toDouble(),
        )
        helper.m_177100_().m_7967_(marker)

        // The arrival deadline is the 80-tick countdown plus 20 ticks of flight after zero, 100
        // ticks after the marker is added.
        val deadline = helper.m_177100_().m_46467_() + 100
        var pod: SentryHellpodEntity? = null
        var savedBeforeLaunch = false
        var savedAirborne = false
        var restoredAirborne = false
        var lastFallingY = Double.NaN
        helper.m_177423_ {
            // The search box reaches 1400 blocks up and down from the base, so it still finds a
            // pod that starts 720 or more blocks above the ground.
            val spawnedPods = helper.m_177100_().m_45976_(
                SentryHellpodEntity::class.java,
                AABB(base).m_82377_(4.0, 1400.0, 4.0),
            ).filter { it.m_21805_() == owner }
            // Once any pod has been seen, exactly one owned pod must exist on every later tick,
            // including after the pod is swapped for its restored copy.
            if (pod != null) helper.m_246336_(spawnedPods.size == 1, "Countdown spawned no pod or duplicate pods")
            if (spawnedPods.isNotEmpty()) pod = spawnedPods.single()

            // First save and load at elapsed tick 3: no pod may exist yet; the marker is saved,
            // removed and replaced by a fresh entity loaded from that tag.
            if (!savedBeforeLaunch && marker.elapsedTicks >= 3) {
                helper.m_246336_(
                    pod == null && marker.podUUID == null,
                    "Pod spawned too early and would drift through the countdown",
                )
                val markerTag = CompoundTag()
                marker.m_20240_(markerTag)
                marker.m_146870_()
                marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(helper.m_177100_()) as StratagemMarker
                marker.m_20258_(markerTag)
                helper.m_177100_().m_7967_(marker)
                savedBeforeLaunch = true
            }

            // Second reload at elapsed tick 60 or later, with the pod in flight: the new marker
            // must keep the pod's UUID and the same ticksLeft.
            if (!savedAirborne && marker.elapsedTicks >= 60 && pod != null) {
                val ticksLeftBeforeLoad = marker.ticksLeft
                val tag = CompoundTag()
                marker.m_20240_(tag)
                marker.m_146870_()
                marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(helper.m_177100_()) as StratagemMarker
                marker.m_20258_(tag)
                helper.m_177100_().m_7967_(marker)
                val restoredUuid = marker.podUUID
                helper.m_246336_(
                    restoredUuid == pod!!.m_20148_() && marker.ticksLeft == ticksLeftBeforeLoad,
                    "Marker save lost the spawned pod / clock",
                )
                savedAirborne = true
            }

            // At elapsed tick 65 or later the pod itself is saved, removed and restored as a new
            // entity, and the pod variable is repointed so later checks follow the copy.
            if (!restoredAirborne && marker.elapsedTicks >= 65 && pod != null) {
                val podTag = CompoundTag()
                pod!!.m_20240_(podTag)
                pod!!.m_146870_()
                val restored = ModEntities.MACHINE_GUN_SENTRY.get().m_20615_(helper.m_177100_()) as SentryHellpodEntity
                restored.m_20258_(podTag)
                helper.m_177100_().m_7967_(restored)
                pod = restored
                restoredAirborne = true
            }

            // Reloads must not stretch the countdown: duration must stay 80 on every tick.
            helper.m_246336_(marker.duration == 80, "Visible four-second countdown was extended")
            // For elapsed ticks 80 to 99 the countdown shows zero, yet the marker must stay alive
            // with its pod still falling.
            if (marker.elapsedTicks in 80 until 100) {
                helper.m_246336_(
                    marker.ticksLeft == 0 && !marker.m_213877_() && pod?.phase == AbstractHellpodEntity.Phase.FALLING,
                    "The beam/pod did not remain airborne for one second after zero",
                )
            }
            // Before the deadline the pod must keep falling, and its height may never rise by more
            // than 1.0e-3 between two checks.
            if (helper.m_177100_().m_46467_() < deadline && pod != null) {
                helper.m_246336_(
                    pod!!.phase == AbstractHellpodEntity.Phase.FALLING,
                    "Pod impacted before countdown plus one second",
                )
                if (!lastFallingY.isNaN()) {
                    helper.m_246336_(pod!!.m_20186_() <= lastFallingY + 1.0e-3, "Pod rose during its descent")
                }
                lastFallingY = pod!!.m_20186_()
            }
            // Runs on the first check after the deadline: the marker must be gone and the pod at
            // impact, with the saved schedule matching the deadline.
            if (helper.m_177100_().m_46467_() > deadline) {
                helper.m_246336_(
                    marker.m_213877_() && pod!!.phase == AbstractHellpodEntity.Phase.IMPACT,
                    "Five-second arrival deadline did not match actual impact",
                )
                val impactTag = CompoundTag()
                pod!!.m_20240_(impactTag)
                helper.m_246336_(
                    impactTag.m_128454_("ScheduledArrival") == deadline,
                    "Saved descent lost its exact deadline",
                )
                // Arrival minus launch must be 95 ticks, so launch falls 95 ticks before the
                // deadline, at elapsed tick 5; this is why no pod may exist at tick 3.
                helper.m_246336_(
                    impactTag.m_128454_("ScheduledArrival") - impactTag.m_128454_("ScheduledLaunch") == 95L,
                    "Airborne descent did not last exactly 4.75 seconds",
                )
                // The start must be at least 720 blocks above the base, which over 95 ticks means
                // an average fall of more than 7.5 blocks per tick.
                helper.m_246336_(
                    impactTag.m_128459_("ScheduledStartY") - base.m_123342_() >= 720.0,
                    "Spawn height did not reach the requested fast descent minimum",
                )
                helper.m_246336_(
                    abs(pod!!.m_20186_() - impactTag.m_128459_("HellpodRestY")) < 1.0e-3,
                    "Scheduled pod missed its ground position",
                )
                // The last recorded falling height must be at least 0.75 above the final position,
                // so the pod was still moving fast when it landed.
                helper.m_246336_(
                    lastFallingY - pod!!.m_20186_() >= 0.75,
                    "Pod slowed to a soft landing instead of retaining impact speed",
                )
                // Ownership must survive all three reloads, so all three flags are required here.
                helper.m_246336_(
                    savedBeforeLaunch && savedAirborne && restoredAirborne && pod!!.m_21805_() == owner,
                    "Save/load lost call ownership",
                )
                helper.m_177208_(Blocks.f_50752_, BlockPos(15, floorY, 15))
                pod!!.m_146870_()
                helper.m_177412_()
            }
        }
    }

    /** Lays a 31x31 stone floor at y=128. */
    private fun beaconFloor(helper: GameTestHelper) {
        for (x in 0 until 31) {
            for (z in 0 until 31) {
                helper.m_177245_(BlockPos(x, 128, z), Blocks.f_50752_)
            }
        }
    }

    /**
     * Coordinates are relative to the template origin; the ball carries a beacon stack with one
     * machine gun card already activated, so any exposed landing can deploy at once.
     */
    private fun testBeacon(
        helper: GameTestHelper,
        x: Double,
        y: Double,
        z: Double,
        velocity: Vec3,
        owner: ServerPlayer = FakePlayerFactory.get(
            helper.m_177100_(),
            GameProfile(UUID.randomUUID(), "BeaconBounce"),
        ),
    ): StratagemBeacon {
        val origin = helper.m_177449_(BlockPos(0, 0, 0))
        return StratagemBeacon(ModEntities.STRATAGEM_BEACON.get(), owner, helper.m_177100_()).apply {
            m_6034_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z)
            val stack = ItemStack(ModItems.BEACON.get())
            BeaconData.setItems(stack, listOf(ItemStack(ModItems.MACHINE_GUN_SENTRY.get())))
            val definition = Stratagems["machine_gun_sentry"]!!
            BeaconData.activate(stack, definition)
            // The activated stack and the velocity are set before the ball is added to the level,
            // so its first tick already has both.
            m_37446_(stack)
            m_20256_(velocity)
            helper.m_177100_().m_7967_(this)
        }
    }

    /**
     * Searches the block at the given template position, inflated by 2 on every axis, so a marker
     * placed 0.015 above the floor is still found.
     */
    private fun markersNear(helper: GameTestHelper, pos: BlockPos) = helper.m_177100_().m_45976_(
        StratagemMarker::class.java,
        AABB(helper.m_177449_(pos)).m_82400_(2.0),
    )

    @JvmStatic
    @GameTest(m_177042_ = 15, m_177046_ = "sentry_test")
    fun beaconOnlyDeploysOnTopAndBouncesOffSidesAndCeilings(helper: GameTestHelper) {
        // A column at (10, 129..135) forms a side wall, and a 5x5 slab at y=132 over x 18..22 and
        // z 12..16 forms a ceiling.
        beaconFloor(helper)
        // Side wall and a ceiling must reflect the beacon instead of triggering or clipping it.
        for (y in 129 until 136) helper.m_177245_(BlockPos(10, y, 10), Blocks.f_50752_)
        for (x in 18 until 23) {
            for (z in 12 until 17) helper.m_177245_(BlockPos(x, 132, z), Blocks.f_50752_)
        }

        // The top ball falls 1.0 per tick onto the floor face at y=129, the side ball moves +0.8
        // toward the wall face at x=10, and the ceiling ball rises toward the slab's underside at
        // y=132.
        val top = testBeacon(helper, 6.5, 129.80, 6.5, Vec3(0.0, -1.0, 0.0))
        val side = testBeacon(helper, 9.50, 130.50, 10.5, Vec3(0.8, 0.0, 0.0))
        val ceiling = testBeacon(helper, 20.50, 131.30, 14.5, Vec3(0.0, 1.0, 0.0))

        helper.m_177306_(2L) {
            helper.m_246336_(
                top.m_213877_() && markersNear(helper, BlockPos(6, 129, 6)).size == 1,
                "Exposed upper face did not deploy exactly once",
            )
            helper.m_246336_(!side.m_213877_() && side.m_20184_().f_82479_ < 0.0, "Side collision did not reflect the beacon")
            // The side ball's centre must stay at least 0.125 short of the wall's face at x=10.
            val wallPlaneWorldX = helper.m_177449_(BlockPos(10, 0, 0)).m_123341_() - 0.125
            helper.m_246336_(
                side.m_20185_() < wallPlaneWorldX,
                "Reflected beacon penetrated the wall",
            )
            helper.m_246336_(
                !ceiling.m_213877_() && ceiling.m_20184_().f_82480_ < 0.0,
                "Underside collision did not bounce downward",
            )
            helper.m_246336_(
                markersNear(helper, BlockPos(10, 130, 10)).isEmpty() &&
                    markersNear(helper, BlockPos(20, 131, 14)).isEmpty(),
                "A side or underside collision called a pod",
            )
            side.m_146870_()
            ceiling.m_146870_()
            markersNear(helper, BlockPos(6, 129, 6)).forEach { it.m_146870_() }
            helper.m_177412_()
        }
    }

    @JvmStatic
    @GameTest(m_177042_ = 40, m_177046_ = "sentry_test")
    fun beaconChecksAllNineColumnsIncludingTransparentCornerRoof(helper: GameTestHelper) {
        beaconFloor(helper)
        // A single block at (19, 134, 19) covers one corner of the 3x3 column area around the
        // ball, which is centred on column (20, 20).
        helper.m_177245_(BlockPos(19, 134, 19), Blocks.f_50058_)

        val ball = testBeacon(helper, 20.5, 129.30, 20.5, Vec3(0.0, -0.4, 0.0))
        // After 8 ticks the ball must be neither removed nor failed; covered ground is rejected
        // but can be retried.
        helper.m_177306_(8L) {
            helper.m_246336_(
                !ball.m_213877_() && !ball.deploymentFailed,
                "Beacon deployed with a roof over a corner of its 3x3 area",
            )
            helper.m_246336_(
                markersNear(helper, BlockPos(20, 129, 20)).isEmpty(),
                "Covered beacon spawned a marker",
            )
            // Removing this single upper corner must make the whole 3x3 selection retryable.
            helper.m_177245_(BlockPos(19, 134, 19), Blocks.f_50016_)
        }

        // At the 30-tick check a marker facing UP must exist and the ball must be gone, proving
        // the retry used the uncovered columns.
        helper.m_177306_(30L) {
            val markers = markersNear(helper, BlockPos(20, 129, 20))
            helper.m_246336_(
                ball.m_213877_() && markers.size == 1 && markers.single().face == Direction.UP,
                "Beacon did not retry and deploy after all nine columns became exposed",
            )
            markers.forEach { it.m_146870_() }
            helper.m_177412_()
        }
    }

    @JvmStatic
    @GameTest(m_177042_ = 100, m_177046_ = "sentry_test")
    fun beaconRollsFromCoveredGroundIntoAnExposedLanding(helper: GameTestHelper) {
        beaconFloor(helper)
        // An 8x8 roof at y=134 covers x 5..12 and z 5..12, and the ball starts under it rolling +x
        // at 0.45.
        for (x in 5 until 13) {
            for (z in 5 until 13) helper.m_177245_(BlockPos(x, 134, z), Blocks.f_50752_)
        }
        // The 3x3 area spans the centre column minus one to plus one, so it is clear only once the
        // ball's x is at least origin+14, where x-1 = 13 is past the roof.
        val ball = testBeacon(helper, 10.5, 129.20, 9.5, Vec3(0.45, -0.35, 0.0))
        val origin = helper.m_177449_(BlockPos(0, 0, 0))

        var sawRejectedGround = false
        helper.m_177423_ {
            // Records that the ball was still alive while inside the covered range, proving it
            // touched rejected ground before deploying.
            if (!ball.m_213877_() && ball.m_20185_() < origin.m_123341_() + 14) sawRejectedGround = true
            // The search box around (18, 129, 9) stretches 10 blocks along x, covering the whole
            // rolling path past the roof.
            val markers = helper.m_177100_().m_45976_(
                StratagemMarker::class.java,
                AABB(helper.m_177449_(BlockPos(18, 129, 9))).m_82377_(10.0, 2.0, 2.0),
            )
            if (markers.isEmpty()) return@m_177423_

            helper.m_246336_(
                sawRejectedGround && ball.m_213877_() && !ball.deploymentFailed,
                "Covered beacon failed instead of rolling into the open",
            )
            // The single marker must lie at x of origin+14 or more and 0.015 above the floor top,
            // the same height the countdown test uses.
            helper.m_246336_(
                markers.size == 1 &&
                    markers.single().m_20185_() >= origin.m_123341_() + 14 &&
                    abs(markers.single().m_20186_() - (origin.m_123342_() + 129.015)) < 1.0e-3,
                "Beacon deployed before the entire 3x3 area cleared the roof or on the wrong surface",
            )
            markers.forEach { it.m_146870_() }
            helper.m_177412_()
        }
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun beaconUpperHemisphereHitsRaisedWall(helper: GameTestHelper) {
        beaconFloor(helper)
        // Its centre is below this wall, but the top of the sphere reaches into it.
        helper.m_177245_(BlockPos(10, 130, 10), Blocks.f_50752_)
        // With a 0.16 radius the ball's top reaches 130.06, inside the block above y=130, even
        // though its centre at 129.90 is below it.
        val ball = testBeacon(helper, 9.45, 129.90, 10.5, Vec3(1.0, 0.0, 0.0))
        helper.m_177306_(1L) {
            helper.m_246336_(
                !ball.m_213877_() && ball.m_20184_().f_82479_ < 0.0,
                "Upper hemisphere passed through a raised wall",
            )
            // The wall face is at the block's low x edge; the sphere's front, centre plus radius,
            // must not pass it by more than 1.0e-3.
            val wallPlaneWorldX = helper.m_177449_(BlockPos(10, 130, 10)).m_123341_().toDouble()
            helper.m_246336_(
                ball.m_20185_() + ball.ballRadius <= wallPlaneWorldX + 1.0e-3,
                "Whole sphere penetrated the wall",
            )
            // A width of 0.32 means a collider radius of 0.16, matching the radius assumed in
            // these checks.
            helper.m_246336_(
                abs(ball.m_20205_() - 0.32f) < 1.0e-6,
                "Collider does not match the rendered ball",
            )
            ball.m_146870_()
            helper.m_177412_()
        }
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun beaconTopOfSphereHitsLowCeiling(helper: GameTestHelper) {
        beaconFloor(helper)
        for (x in 18 until 23) {
            for (z in 12 until 17) helper.m_177245_(BlockPos(x, 132, z), Blocks.f_50752_)
        }
        // The ball's top starts at 131.66; one step of 0.4 would carry it to 132.06, past the
        // slab's underside at 132.
        val ball = testBeacon(helper, 20.5, 131.50, 14.5, Vec3(0.0, 0.4, 0.0))
        helper.m_177306_(1L) {
            helper.m_246336_(!ball.m_213877_() && ball.m_20184_().f_82480_ < 0.0, "Ball only collided after its bottom reached the ceiling")
            val ceilingPlaneY = helper.m_177449_(BlockPos(20, 132, 14)).m_123342_().toDouble()
            // The top of the ball's box, not only its centre, must stay at or below the ceiling
            // plane.
            helper.m_246336_(ball.m_20191_().f_82292_ <= ceilingPlaneY + 1.0e-3, "The upper half of the ball penetrated the ceiling")
            helper.m_246336_(markersNear(helper, BlockPos(20, 131, 14)).isEmpty(), "Ceiling contact deployed a beacon")
            ball.m_146870_()
            helper.m_177412_()
        }
    }

    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun beaconSphereHasRoundedCornersAndCannotTunnel(helper: GameTestHelper) {
        // A unit cube from (10, 131, 11) to (11, 132, 12), swept at 12 blocks per step with radius
        // 0.16.
        val target = AABB(10.0, 131.0, 11.0, 11.0, 132.0, 12.0)
        val velocity = Vec3(12.0, 0.0, 0.0)
        val radius = 0.16

        // This path lies inside the box-inflated corner but misses the sphere's rounded corner.
        helper.m_246336_(
            BeaconCollision.sweep(Vec3(9.0, 130.88, 10.88), velocity, radius, target) == null,
            "A sphere-free corner was blocked by an inflated cube",
        )
        // Offsets of 0.08 give a distance of about 0.113, so the sphere first touches the corner
        // point (10, 131, 11), and the contact normal points negative on all three axes.
        val roundedCorner = BeaconCollision.sweep(Vec3(9.0, 130.92, 10.92), velocity, radius, target)
        helper.m_246336_(
            roundedCorner != null && roundedCorner.normal.f_82479_ < 0.0 &&
                roundedCorner.normal.f_82480_ < 0.0 && roundedCorner.normal.f_82481_ < 0.0,
            "Fast sphere did not contact the rounded voxel corner",
        )
        helper.m_246336_(
            abs(roundedCorner!!.center.m_82554_(roundedCorner.point) - radius) < 1.0e-7,
            "Contact did not lie on the sphere surface",
        )

        // A single fast step must not skip over the whole block.
        val tunnelling = BeaconCollision.sweep(Vec3(9.0, 131.5, 11.5), velocity, radius, target)
        // Through the face the contact comes at centre x 9.84, a fraction of 0.84/12 = 0.07 of the
        // step, below 0.10.
        helper.m_246336_(tunnelling!!.fraction < 0.10, "High-speed throw skipped a whole block")
        helper.m_177412_()
    }

    // Round-trips the failure packet, including its empty slot.
    @JvmStatic
    @GameTest(m_177042_ = 10, m_177046_ = "sentry_test")
    fun deploymentFailurePacketKeepsFourSlotPositions(helper: GameTestHelper) {
        val failure = BeaconFailurePacket(
            "rocket_sentry",
            listOf("machine_gun_sentry", "", "rocket_sentry", "autocannon_sentry"),
        )

        // The buffer is freed in finally, even if encode or decode throws.
        val buffer = FriendlyByteBuf(Unpooled.buffer())
        try {
            failure.encode(buffer)
            val decoded = BeaconFailurePacket.decode(buffer)
            helper.m_246336_(
                decoded == failure && decoded.loadoutIds[1].isEmpty(),
                "Failure packet moved a card or omitted its empty slot",
            )
            // Zero readable bytes left proves decode consumed exactly what encode wrote.
            helper.m_246336_(
                buffer.readableBytes() == 0,
                "Failure packet left unread data",
            )
        } finally {
            buffer.release()
        }
        helper.m_177412_()
    }

    @JvmStatic
    @GameTest(m_177042_ = 140, m_177046_ = "sentry_test")
    fun beaconFailureUsesFirstBounceDeadlineAcrossSaveAndRepeatedHits(helper: GameTestHelper) {
        beaconFloor(helper)
        // A 5x5 slab at y=132 over x 9..13 and z 9..13 covers the ball's whole 3x3 area, so every
        // landing is rejected until the deadline.
        for (x in 9 until 14) {
            for (z in 9 until 14) helper.m_177245_(BlockPos(x, 132, z), Blocks.f_50752_)
        }
        val receivedMessages = mutableListOf<Component>()
        // Records every message sent to the thrower; each must go to the action bar.
        val owner = object : FakePlayer(
            helper.m_177100_(),
            GameProfile(UUID.randomUUID(), "BeaconFailure"),
        ) {
            // Any message reaching this override fails the test if its boolean is false; the
            // checks below also require that no message arrives through it at all.
            override fun m_5661_(message: Component, actionBar: Boolean) {
                helper.m_246336_(actionBar, "Deployment failure must be shown to the thrower")
                receivedMessages.add(message)
            }
        }

        var ball = testBeacon(helper, 11.5, 129.30, 11.5, Vec3(0.0, -0.4, 0.0), owner)
        var firstBounceAt = -1L
        var restored = false
        var observedFailure = false
        helper.m_177423_ {
            // Each tick the ball is saved to read BeaconFirstBounceAt; the first non-negative
            // value is taken as the reference, and nothing is checked before it appears.
            val tag = CompoundTag()
            ball.m_20240_(tag)
            val savedFirstBounce = tag.m_128454_("BeaconFirstBounceAt")
            if (savedFirstBounce >= 0L && firstBounceAt < 0L) firstBounceAt = savedFirstBounce
            if (firstBounceAt < 0L) return@m_177423_

            // Later bounces must never move the saved first-bounce time.
            helper.m_246336_(
                savedFirstBounce == firstBounceAt,
                "Subsequent ground bounces reset the retry timer",
            )
            val elapsed = helper.m_177100_().m_46467_() - firstBounceAt
            // Once, 40 or more ticks after the first bounce, the ball is replaced by a copy loaded
            // from this tick's tag, and the owner is set again on the copy.
            if (!restored && elapsed >= 40L) {
                ball.m_146870_()
                ball = ModEntities.STRATAGEM_BEACON.get().m_20615_(helper.m_177100_())
                    as StratagemBeacon
                ball.m_20258_(tag)
                ball.m_5602_(owner)
                helper.m_177100_().m_7967_(ball)
                restored = true
            }

            // During the first 100 ticks after the first bounce, failure must not yet be flagged;
            // the retry window is five seconds of 20 ticks.
            if (elapsed < 100L) {
                helper.m_246336_(
                    !ball.deploymentFailed && receivedMessages.isEmpty(),
                    "Deployment failed before five seconds after first bounce",
                )
            }
            // The first check at 100 or more must come at exactly 100 and after the reload, so a
            // save cannot shift the deadline: a first bounce at tick T fails at T+100.
            if (elapsed >= 100L && !observedFailure) {
                helper.m_246336_(
                    elapsed == 100L &&
                        ball.deploymentFailed && restored,
                    "Save/load changed the exact five-second retry deadline",
                )
                helper.m_246336_(
                    receivedMessages.isEmpty(),
                    "Deployment failure was duplicated in the centre/action bar",
                )
                // A failed ball must stop moving and must not place a marker at its landing block.
                helper.m_246336_(
                    ball.m_20184_() == Vec3.f_82478_ &&
                        markersNear(helper, BlockPos(11, 129, 11)).isEmpty(),
                    "Failed beacon continued deploying or moving",
                )
                observedFailure = true
            }
            // By 121 ticks after the first bounce, 21 after the failure, the failed ball must have
            // been removed.
            if (elapsed >= 121L) {
                helper.m_246336_(
                    ball.m_213877_() && observedFailure && receivedMessages.isEmpty(),
                    "Failed beacon lingered forever or added a centre message",
                )
                helper.m_177412_()
            }
        }
    }
}
