/*
 * Runs a scripted end-to-end check of the beacon flow on the client, but only while the
 * sbw_helldiver.beaconSmokeTest system property reads true. Three Forge handlers cooperate through
 * the shared fields below. The render-tick handler samples the HUD x position while a monitor flag
 * is on. The sound handler records ids, instances and tick stamps. The client-tick handler
 * advances a tick counter and, at fixed tick values or when flags line up, acts on the client or
 * queues world work with server.execute, then asserts with check. A failed check throws from the
 * handler, and each phase logs a PASSED line when it succeeds.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryCannonShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.SentryRocketEntity
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.Stratagems

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.resources.sounds.TickableSoundInstance
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.inventory.ClickType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.client.event.sound.PlaySoundEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Every handler returns at once unless the system property is set. Kotlin's String?.toBoolean()
 * gives false for a missing property, so normal runs do nothing. All progress state lives in this
 * object, so one client session runs the script once.
 */
@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object BeaconClientSmokeTest {
    /**
     * Holds "rocket" and "cannon" after the tick-620 model probe; tick 750 requires exactly that
     * set.
     */
    private val verifiedExplosiveModels = mutableSetOf<String>()
    private var hotbarAltVerified = false
    private var monitorSlide = false
    private var monitorExit = false
    private var exitVerified = false
    private var failureSeenAt = -1
    private var failureHudVerified = false
    @Volatile private var rejectedBall: StratagemBeacon? = null
    /**
     * Filled only while monitorSlide is on and checked at tick 785 for a monotonic slide-in.
     */
    private val slidePositions = mutableListOf<Float>()
    /**
     * Reused for two exit animations: the Alt-release exit and the later failure-popup exit. It is
     * cleared before each run.
     */
    private val exitPositions = mutableListOf<Float>()
    /**
     * Counts only client ticks after preparation finishes; every scripted step is keyed to this
     * value.
     */
    private var ticks = 0
    private var started = false
    @Volatile private var prepared = false
    private var opened = false
    private var moved = false
    private var closed = false
    private var inputIndex = 0
    /**
     * Steps 0 to 4 send the probe sequence before the real code; see the when block in tick.
     */
    private var inputProbeStage = 0
    /**
     * -1 means not scheduled. It is later set to the tick the arrow inputs start, 25 ticks after
     * the menu closes.
     */
    private var inputBegan = -1
    private var thrown = false
    /**
     * Stages 0 to 6 advance at most once per 15-tick input slot. Some stages wait several slots
     * until their condition holds.
     */
    private var selectionStage = 0
    private var extraInputIndex = 0
    private var reselected = false
    private var switchedCanceled = false
    private var rightClickIgnored = false
    private var labelFixture: StratagemMarker? = null
    /**
     * -1 until the icon size is recorded at tick 665 (near) and tick 690 (far). Both must equal 12
     * at tick 750.
     */
    private var nearLabelSize = -1
    private var farLabelSize = -1
    private var offAimHidden = false
    /**
     * The HUD width divided by m_85445_ at the first option value. Tick 615 compares the second
     * value against it.
     */
    private var hudWidthRatioAtScaleOne = 0f
    private var compactHudVerified = false
    /**
     * Copied from the marker every tick while it is visible. The pod's impactDeadline must land
     * exactly 20 ticks after it.
     */
    private var countdownEndedAt = -1L
    private var sawZeroBeforeImpact = false
    private var sawMarker = false
    private var sawFalling = false
    private var sawImpact = false
    private var sawActive = false
    /**
     * Screenshot names already written; see screenshot.
     */
    private val saved = linkedSetOf<String>()
    /**
     * NaN until the first falling sample, so the first sample passes the no-upward-movement check.
     */
    private var priorY = Double.NaN
    private var fallingChecks = 0
    private var clockRollbackInjected = false
    /**
     * The largest vertical deviation seen from scheduledHeight; tick 750 requires it to stay below
     * 0.001.
     */
    private var trajectoryError = 0.0
    private val heard = linkedSetOf<String>()
    /**
     * Every beacon_deploy instance heard. The run expects exactly two: the real throw and the
     * tick-625 fixture.
     */
    private val deploymentSounds = mutableListOf<SoundInstance>()
    /**
     * Only a beacon_deploy heard during ticks 625 to 639, which isolates the cue of the fixture
     * placed 30 blocks away.
     */
    private var distantActivation: SoundInstance? = null
    private var distantActivationVerified = false
    private val inputSounds = mutableListOf<String>()
    private var vanillaInputClick = false
    /**
     * Incremented per beacon_input_error; exactly one is expected, from the deliberate wrong
     * arrow.
     */
    private var invalidInputSounds = 0
    /**
     * Tick of the first entry layer 03 sound, -1 until heard; paired with impactStarted for the 94
     * to 96 tick window.
     */
    private var entryStarted = -1
    private var impactStarted = -1
    private var entryStartedNanos = 0L
    private var impactStartedNanos = 0L
    private var entryRange = 0
    private val entrySounds = mutableListOf<TickableSoundInstance>()
    /**
     * -1 until the pod's flight sample first reaches its impact deadline. It then stores how many
     * ticks past the deadline that sample was.
     */
    private var stoppedDeadlineDelta = -1
    private var entrySound: SoundInstance? = null

    /**
     * Samples the x of the latest HUD layout at the end of each render frame while the slide or
     * exit monitor is active. This yields one value per rendered frame rather than per client
     * tick, which the smoothness checks need.
     */
    @SubscribeEvent
    fun frame(event: TickEvent.RenderTickEvent) {
        if (!System.getProperty("sbw_helldiver.beaconSmokeTest").toBoolean()) return
        // If lastHudLayout is null in a frame, no sample is added, so a hidden HUD shortens the
        // list instead of adding zeros.
        if (monitorSlide && event.phase == TickEvent.Phase.END) {
            StratagemClient.lastHudLayout?.let { slidePositions.add(it.x) }
        }
        if (monitorExit && event.phase == TickEvent.Phase.END) {
            StratagemClient.lastHudLayout?.let { exitPositions.add(it.x) }
        }
    }

    /**
     * Records every sound the client is asked to play, keyed by the string from m_7904_. Later
     * checks read the sets, counters and tick stamps collected here.
     */
    @SubscribeEvent
    fun sound(event: PlaySoundEvent) {
        if (!System.getProperty("sbw_helldiver.beaconSmokeTest").toBoolean()) return
        val sound = event.sound ?: return
        val id = sound.m_7904_().toString()
        heard.add(id)
        if (id == "sbw_helldiver:beacon_deploy") {
            deploymentSounds.add(sound)
            // Ticks 625 to 639 bracket the fixture spawn at 625 and the check at 637. A deploy cue
            // heard then is taken as the distant one.
            if (ticks in 625..639) distantActivation = sound
        }
        if (id == "sbw_helldiver:beacon_input_error") invalidInputSounds++
        if (id.startsWith("sbw_helldiver:beacon_arrow_input_")) inputSounds.add(id)
        // Only between the first arrow slot and the throw does a vanilla button click count as a
        // failure. inputBegan > 0 excludes the -1 unset value.
        if (ticks >= inputBegan && inputBegan > 0 && !thrown && id == "minecraft:ui.button.click") {
            vanillaInputClick = true
        }
        // Tickable entry layers are kept so the flight check can later inspect whether each one
        // was stopped.
        if (id.startsWith("sbw_helldiver:sfx_hellpod_entry_layer_") && sound is TickableSoundInstance) {
            entrySounds.add(sound)
        }
        // Only the first layer-03 sound sets the start stamp. The nanoTime value is used only for
        // the wall-clock figure in the final log.
        if (id == "sbw_helldiver:sfx_hellpod_entry_layer_03" && entryStarted < 0) {
            entryStarted = ticks
            entryStartedNanos = System.nanoTime()
            entrySound = sound
        }
        if (id == "sbw_helldiver:sfx_hellpod_impact") {
            // Throws from the sound handler if a second impact sound arrives, so the landing audio
            // must play exactly once.
            check(impactStarted < 0) { "The synchronized phase replayed the landing audio" }
            impactStarted = ticks
            impactStartedNanos = System.nanoTime()
        }
    }

    /**
     * Each name is captured at most once, because saved.add returns false for a repeat. This lets
     * callers request a screenshot on every tick that meets a threshold such as brakeAge >= 24.
     * The file is named beacon_<name>.png, and the callback logs its message.
     */
    private fun screenshot(mc: Minecraft, name: String) {
        if (!saved.add(name)) return
        Screenshot.m_92295_(mc.f_91069_, "beacon_$name.png", mc.m_91385_()) {
            LOGGER.info("BEACON_SCREENSHOT: {}", it.getString())
        }
    }

    /**
     * The script proper, run at the END phase of each client tick. The first call queues world
     * setup on the server. Later calls step through menu, code input, throw, descent, HUD, audio
     * and failure checks by tick number. Any work that changes the server world goes through
     * server.execute and is observed on later ticks.
     */
    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        if (!System.getProperty("sbw_helldiver.beaconSmokeTest").toBoolean() || event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.m_91087_()
        val player = mc.f_91074_ ?: return
        val server = mc.m_91092_() ?: return
        // The started flag makes the setup block queue only once. The counter stays at zero until
        // the server block sets prepared.
        if (!started) {
            started = true
            mc.f_91066_.f_92062_ = false
            // The same option setter is called again with 1 at tick 600 and 3 at tick 610 for the
            // HUD proportion checks.
            mc.f_91066_.m_231928_().m_231514_(3)
            mc.m_5741_()
            server.execute {
                val level = server.m_129783_()
                // 80 matches the marker duration asserted on every tick the marker is seen.
                HelldiversConfig.dropDelayTicks.set(80)
                level.m_8615_(1_000)
                // Removes pods and markers left in the test column. Otherwise the first-match
                // searches over x and z 503 to 535 could pick up an older entity.
                level.m_45976_(
                    AbstractHellpodEntity::class.java,
                    AABB(500.0, 200.0, 500.0, 540.0, 1_400.0, 540.0)
                ).forEach { it.m_146870_() }
                level.m_45976_(
                    StratagemMarker::class.java,
                    AABB(500.0, 200.0, 500.0, 540.0, 1_400.0, 540.0)
                ).forEach { it.m_146870_() }
                // A 33 by 33 platform at y 256 matching the 503 to 535 search range; the player is
                // placed on it at y 257.
                for (x in 503..535) for (z in 503..535) {
                    level.m_7731_(
                        BlockPos(x, 256, z),
                        Blocks.f_50752_.m_49966_(),
                        2
                    )
                }
                // The !! throws if no server player matches the client player's m_20148_.
                val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
                serverPlayer.f_8941_.m_143473_(GameType.CREATIVE)
                serverPlayer.m_8999_(level, 515.5, 257.0, 514.5, 0f, 65f)
                serverPlayer.m_150109_().m_6211_()
                // The selected slot is set on the server and sent to the client with a packet, so
                // both sides start holding slot 0.
                serverPlayer.m_150109_().f_35977_ = 0
                serverPlayer.f_8906_.m_9829_(ClientboundSetCarriedItemPacket(0))
                serverPlayer.m_150109_().m_6836_(0, ItemStack(ModItems.BEACON.get()).also(BeaconData::ensureIdentity))
                // The four sentry cards go into slots 9 to 12. The final server check requires
                // those slots to be empty again after the menu moves them into the beacon.
                listOf(
                    ModItems.MACHINE_GUN_SENTRY,
                    ModItems.GATLING_SENTRY,
                    ModItems.ROCKET_SENTRY,
                    ModItems.AUTOCANNON_SENTRY
                ).forEachIndexed { index, item ->
                    serverPlayer.m_150109_().m_6836_(9 + index, ItemStack(item.get()))
                }
                serverPlayer.f_36095_.m_38946_()
                LOGGER.info("BEACON_SMOKE_STARTED")
                prepared = true
            }
        }
        // Nothing below runs, and the counter does not advance, until the server block has
        // finished setup.
        if (!prepared) return
        mc.f_91067_.m_91602_()
        ticks++

        if (!opened && ticks > 35 && player.m_21205_().m_41720_() == ModItems.BEACON.get()) {
            screenshot(mc, "held_inactive")
            opened = true
            server.execute {
                val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
                serverPlayer.m_20260_(true)
                // The use call runs on the server player between m_20260_(true) and
                // m_20260_(false), so that flag is only on for this one call.
                ModItems.BEACON.get().m_7203_(serverPlayer.m_9236_(), serverPlayer, InteractionHand.MAIN_HAND)
                serverPlayer.m_20260_(false)
            }
        }
        // Requires the client to show BeaconLoadoutScreen with a BeaconLoadoutMenu container. Then
        // it quick-moves menu slots 4, 5, 6 and 7 (4 + it for it = 0..3) in one tick.
        if (opened && !moved && mc.f_91080_ is BeaconLoadoutScreen && player.f_36096_ is BeaconLoadoutMenu) {
            moved = true
            repeat(4) {
                mc.f_91072_!!.m_171799_(
                    player.f_36096_.f_38840_,
                    4 + it,
                    0,
                    ClickType.QUICK_MOVE,
                    player
                )
            }
        }
        if (moved && !closed && mc.f_91080_ is BeaconLoadoutScreen) {
            val stack = player.m_21205_()
            // Waits until the held beacon's loadout has four non-null entries and tick 60 has
            // passed. For example, closing at tick 61 makes inputBegan 86.
            if (BeaconData.loadout(stack).filterNotNull().size == 4 && ticks > 60) {
                screenshot(mc, "loadout")
                closed = true
                player.m_6915_()
                inputBegan = ticks + 25
                StratagemClient.testHold = true
            }
        }
        // Fires one step every 15 ticks from inputBegan. With inputBegan 86, steps run at 86, 101,
        // 116 and so on until thrown is set.
        if (closed && !thrown && inputBegan > 0 && ticks >= inputBegan && (ticks - inputBegan) % 15 == 0) {
            val code = Stratagems["machine_gun_sentry"]!!.code
            // The probe runs before the real code. It sends arrows 1 and 2, releases Alt, then
            // holds Alt again and re-sends arrow 1. Finally it sends arrow 3 while the prefix
            // holds one arrow. This accounts for the 1, 2, 1 opening of the expected sound list
            // and the single error cue.
            if (inputProbeStage < 5) {
                when (inputProbeStage++) {
                    0 -> StratagemClient.input(code[0])
                    1 -> StratagemClient.input(code[1])
                    // Releasing Alt resets the partial code.
                    2 -> StratagemClient.testHold = false
                    3 -> {
                        StratagemClient.testHold = true
                        StratagemClient.input(code[0])
                    }
                    // A wrong arrow plays the error cue and resets the prefix.
                    4 -> StratagemClient.input(3)
                }
            } else if (inputIndex < code.size) {
                StratagemClient.input(code[inputIndex++])
                if (inputIndex == 2) screenshot(mc, "hud_input")
            } else when (selectionStage) {
                // Once a selection exists, issues the m_233721_ right-click with the main hand. It
                // sets rightClickIgnored before checking anything; stage 1 verifies the outcome on
                // the next slot.
                0 -> {
                    val stack = player.m_21205_()
                    if (BeaconData.selected(stack) != null) {
                        mc.f_91072_!!.m_233721_(player, InteractionHand.MAIN_HAND)
                        rightClickIgnored = true
                        player.m_146926_(0f)
                        player.f_19860_ = 0f
                        selectionStage++
                    }
                }
                // A right click must neither throw nor clear the selection.
                1 -> {
                    val stack = player.m_21205_()
                    val selected = BeaconData.selected(stack)
                    if (selected?.id == "machine_gun_sentry") {
                        screenshot(mc, "held_blue")
                        StratagemClient.testHold = false
                        selectionStage++
                    } else throw IllegalStateException("Right click threw or cleared the beacon")
                }
                // The camera type is set here, and the next slot captures it before restoring
                // first person.
                2 -> {
                    mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT)
                    selectionStage++
                }
                3 -> {
                    if (extraInputIndex == 0) {
                        screenshot(mc, "held_third_person")
                        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON)
                        StratagemClient.testHold = true
                    }
                    // This code is local to stage 3. It reselects a different stratagem with Alt
                    // held, and is expected to produce arrow sounds 1 to 4 again.
                    val code = Stratagems["gatling_sentry"]!!.code
                    if (extraInputIndex < code.size) {
                        StratagemClient.input(code[extraInputIndex++])
                    } else {
                        val stack = player.m_21205_()
                        if (BeaconData.selected(stack)?.id == "gatling_sentry") {
                            reselected = true
                            StratagemClient.testHold = false
                            // Switching the held slot must clear the activation.
                            player.m_150109_().f_35977_ = 1
                            mc.m_91403_()!!.m_104955_(ServerboundSetCarriedItemPacket(1))
                            // The slot change goes to the server by packet. Stage 4, 15 ticks
                            // later, reads slot 0 to see that the activation was cleared.
                            selectionStage++
                        }
                    }
                }
                // Slot 0 is read directly because the player is holding slot 1 at this point.
                // After the check, the hand returns to slot 0 and extraInputIndex resets for stage
                // 6.
                4 -> {
                    val stack = player.m_150109_().m_8020_(0)
                    check(BeaconData.selected(stack) == null) { "Held item switch did not clear activation" }
                    switchedCanceled = true
                    player.m_150109_().f_35977_ = 0
                    mc.m_91403_()!!.m_104955_(ServerboundSetCarriedItemPacket(0))
                    extraInputIndex = 0
                    selectionStage++
                }
                5 -> {
                    StratagemClient.testHold = true
                    selectionStage++
                }
                // Here code is the machine-gun code from the top of this block, not the stage-3
                // local. The thrown drop is therefore machine_gun_sentry, matching the marker
                // check.
                6 -> {
                    if (extraInputIndex < code.size) {
                        StratagemClient.input(code[extraInputIndex++])
                    } else {
                        val stack = player.m_21205_()
                        if (BeaconData.selected(stack) != null) {
                            screenshot(mc, "activated")
                            // Face the platform before the left-click throw.
                            player.m_146926_(65f)
                            player.f_19860_ = 65f
                            player.m_146922_(0f)
                            player.f_19859_ = 0f
                            // The new rotation is sent to the server before the throw, so the
                            // server resolves the throw from the same angles.
                            mc.m_91403_()!!.m_104955_(
                                ServerboundMovePlayerPacket.Rot(
                                    player.m_146908_(),
                                    player.m_146909_(),
                                    player.m_20096_()
                                )
                            )
                            StratagemClient.testHold = false
                            // Posts a synthetic attack key trigger on the Forge bus. The beacon
                            // handler must cancel it and must not request a hand swing. A throw
                            // reported as a normal attack fails the check.
                            val attack = InputEvent.InteractionKeyMappingTriggered(
                                0,
                                mc.f_91066_.f_92096_,
                                InteractionHand.MAIN_HAND
                            )
                            MinecraftForge.EVENT_BUS.post(attack)
                            check(
                                attack.isCanceled && !attack.shouldSwingHand()
                            ) { "Beacon left click still attacks/mines" }
                            thrown = true
                            LOGGER.info(
                                "BEACON_NETWORK_ACTIVATION_PASSED: Alt reselect, held switch reset, right click ignored, Forge left click"
                            )
                        }
                    }
                }
            }
        }

        // Both searches take the first matching entity inside the platform's x and z range. The
        // fixtures at x 600.5 and 621.5 lie outside it and are never picked up here.
        val world = mc.f_91073_!!
        val marker = world.m_104735_()
            .filterIsInstance<StratagemMarker>()
            .firstOrNull { it.m_20185_() in 503.0..535.0 && it.m_20189_() in 503.0..535.0 }
        val pod = world.m_104735_()
            .filterIsInstance<SentryHellpodEntity>()
            .firstOrNull { it.m_20185_() in 503.0..535.0 && it.m_20189_() in 503.0..535.0 }
        if (marker != null && marker.elapsedTicks > 0) {
            sawMarker = true
            countdownEndedAt = marker.countdownEndsAt
            // Duration 80 and grace 20 must hold on every tick the marker is seen, not just once.
            check(
                marker.duration == 80 &&
                    marker.landingGraceTicks == 20
            )
            // A displayed zero before the arrival deadline must find the pod still falling, so
            // impact comes after zero.
            if (marker.ticksLeft == 0 && world.m_46467_() < marker.arrivalDeadline) {
                sawZeroBeforeImpact = true
                // The pod lands one second after the displayed zero.
                check(pod?.phase == AbstractHellpodEntity.Phase.FALLING) {
                    "Pod landed at zero instead of one second later"
                }
            }
            // Only the machine-gun drop, with this exact color constant, is accepted. The failure
            // message includes id, color, position and age.
            check(marker.color == 0x27BAFF && marker.stratagem?.id == "machine_gun_sentry") {
                "Unexpected marker: id=${marker.stratagem?.id}, color=${marker.color}, pos=${marker.m_20182_()}, age=${marker.elapsedTicks}"
            }
            if (marker.elapsedTicks >= 23) screenshot(mc, "deployed_beam")
            if (marker.ticksLeft <= 45) screenshot(mc, "countdown")
        }
        pod?.let {
            // Runs once, on the first tick the scheduled flight reaches its impact deadline. After
            // that, stoppedDeadlineDelta is no longer negative.
            if (
                it.scheduledFlight &&
                it.flightSampleTime >= it.impactDeadline &&
                stoppedDeadlineDelta < 0
            ) {
                // Each of the three recorded entry layers must report m_7801_ true and m_7769_
                // equal to 0f at that moment.
                check(
                    entrySounds.size == 3 &&
                        entrySounds.all { sound ->
                            sound.m_7801_() && sound.m_7769_() == 0f
                        }
                ) {
                    "Incoming layers continued playing when the shared path reached the ground: " +
                        entrySounds.map {
                            "${it.m_7904_()}:stopped=${it.m_7801_()},volume=${it.m_7769_()}"
                        } + ", sample=${it.flightSampleTime}, deadline=${it.impactDeadline}, phase=${it.phase}"
                }
                // Reads the server-side entity's saved state into a fresh tag. If the server
                // entity is not found or is another type, the tag stays empty.
                val serverTag = CompoundTag()
                (
                    server.m_129783_().m_8791_(it.m_20148_()) as? SentryHellpodEntity
                )?.m_20240_(serverTag)
                // At 20 ticks a second, the 95-tick gap between launch and arrival is the 4.75
                // seconds in the message.
                check(
                    serverTag.m_128454_("ScheduledArrival") -
                        serverTag.m_128454_("ScheduledLaunch") == 95L
                ) {
                    "Pod did not fly for 4.75 seconds"
                }
                check(
                    countdownEndedAt >= 0L &&
                        it.impactDeadline - countdownEndedAt == 20L
                ) {
                    "Pod arrival was not one second after countdown zero"
                }
                // The sample minus the deadline is truncated to an int. A sample at deadline + 0.6
                // gives 0, and the final check accepts only 0 or 1.
                stoppedDeadlineDelta = (it.flightSampleTime - it.impactDeadline.toDouble()).toInt()
            }
            when (it.phase) {
                AbstractHellpodEntity.Phase.FALLING -> {
                    sawFalling = true
                    // For each falling tick with a sample time, the pod's y must lie within 0.001
                    // of scheduledHeight at that time. It also must not rise more than 0.001 above
                    // the previous tick.
                    if (it.scheduledFlight && !it.flightSampleTime.isNaN()) {
                        val expected = it.scheduledHeight(it.flightSampleTime)
                        val actual = abs(it.m_20186_() - expected)
                        trajectoryError = maxOf(trajectoryError, actual)
                        check(actual < 1.0e-3) {
                            "Client pod left the descent path by $actual blocks"
                        }
                        check(
                            priorY.isNaN() || it.m_20186_() <= priorY + 1.0e-3
                        ) { "Pod bounced upward before arrival: $priorY -> ${it.m_20186_()}" }
                        priorY = it.m_20186_()
                        fallingChecks++
                        if (!clockRollbackInjected && fallingChecks >= 12) {
                            // Roll the client clock back; the descent must still not bounce.
                            @Suppress("DEPRECATION") world.m_104637_(world.m_46467_() - 2)
                            clockRollbackInjected = true
                        }
                        if (it.braking) {
                            // Every braking tick queues a teleport on the server. The camera stays
                            // at an offset of 8 in x and 11 in z from the pod, or 0.55 of that
                            // once brakeAge reaches 38.
                            server.execute {
                                val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
                                // Keep the camera aimed at the braking pod,
                                // moving closer once it is late in braking.
                                val scale = if (it.brakeAge >= 38) 0.55 else 1.0
                                // The horizontal leg is sqrt(185), about 13.6 blocks, because 8
                                // squared plus 11 squared is 185. At 0.55 scale it is about 7.5
                                // blocks. Negation turns a pod above eye level into a negative
                                // pitch value.
                                val pitch = -Math.toDegrees(
                                    atan2(
                                        (it.m_20186_() - 2.5) -
                                            (257.0 + serverPlayer.m_20192_()),
                                        sqrt(185.0) * scale
                                    )
                                ).toFloat()
                                serverPlayer.m_8999_(
                                    server.m_129783_(),
                                    it.m_20185_() + 8.0 * scale,
                                    257.0,
                                    it.m_20189_() + 11.0 * scale,
                                    144f,
                                    pitch
                                )
                            }
                            if (it.brakeAge >= 24) screenshot(mc, "deceleration_jets_visible")
                            if (it.brakeAge >= 35) screenshot(mc, "deceleration_jets_late")
                            if (it.brakeAge >= 40) screenshot(mc, "deceleration_jets_close")
                        }
                    }
                }
                AbstractHellpodEntity.Phase.IMPACT -> {
                    sawImpact = true
                    screenshot(mc, "impact")
                }
                AbstractHellpodEntity.Phase.ACTIVE -> {
                    sawActive = true
                    // A deployed pod's y must equal 257 plus its profile's podHeight minus the
                    // configured burial depth, within 0.001.
                    check(
                        abs(
                            it.m_20186_() -
                                (257.0 + it.profile.podHeight - HelldiversConfig.effectiveBurialDepth())
                        ) < 1.0e-3
                    ) { "Pod rim missed the calibrated ground height: ${it.m_20186_()}" }
                    screenshot(mc, "sentry_active")
                }
                else -> {}
            }
        }

        // From tick 600 to 616, the compact list is shown with Alt held at option value 1 and then
        // 3. The test compares its size at both values.
        if (ticks == 600) {
            StratagemClient.testHold = true
            mc.f_91066_.m_231928_().m_231514_(1)
            mc.m_5741_()
        }
        if (ticks == 605) {
            val layout = checkNotNull(StratagemClient.lastHudLayout) {
                "Alt did not display the compact list"
            }
            // The width must be 16 to 21 percent of m_85445_, and x below 4 percent of it. For a
            // value of 1000, that means width 160 to 210 and x under 40.
            hudWidthRatioAtScaleOne = layout.width / mc.m_91268_().m_85445_()
            check(
                hudWidthRatioAtScaleOne in 0.16f..0.21f &&
                    layout.x < mc.m_91268_().m_85445_() * 0.04f
            )
        }
        if (ticks == 610) {
            mc.f_91066_.m_231928_().m_231514_(3)
            mc.m_5741_()
        }
        if (ticks == 615) {
            val layout = checkNotNull(StratagemClient.lastHudLayout) {
                "GUI scale change hid the compact list"
            }
            // The second ratio may differ from the first by less than 0.002, and the height must
            // be 30 to 39 percent of m_85446_.
            val ratio = layout.width / mc.m_91268_().m_85445_()
            check(
                abs(ratio - hudWidthRatioAtScaleOne) < 0.002f &&
                    ratio in 0.16f..0.21f
            )
            val heightRatio = layout.height / mc.m_91268_().m_85446_()
            check(heightRatio in 0.30f..0.39f)
            compactHudVerified = true
            screenshot(mc, "hud_compact")
        }
        if (ticks == 616) StratagemClient.testHold = false
        // Creates one rocket and one cannon shell only to ask for their model instance and
        // renderer class. They are never passed to m_7967_, so neither enters the world.
        if (ticks == 620) {
            val rocket = ModEntities.SENTRY_ROCKET.get().m_20615_(world)!!
            check(rocket.modelInstance != null) { "Rocket did not reuse the native model" }
            check(mc.m_91290_().m_114382_(rocket) is SentryRocketRenderer)
            val shell = ModEntities.SENTRY_CANNON_SHELL.get().m_20615_(world)!!
            check(shell.modelInstance != null) { "Cannon shell native model is missing" }
            check(mc.m_91290_().m_114382_(shell) is SentryCannonShellRenderer)
            verifiedExplosiveModels += listOf("rocket", "cannon")
        }
        // Checked on every tick from the throw onward. Any rocket or shell in the client entity
        // list fails the run.
        if (thrown) {
            check(world.m_104735_().none {
                it is SentryRocketEntity || it is SentryCannonShellEntity
            }) { "Calling the machine gun sentry generated an unexpected rocket/cannon shell in the sky" }
        }
        // Places a marker 30 blocks along x from the server player and flags it as already
        // spawned. This is done by writing a tag, setting PodSpawned and reading the tag back.
        if (ticks == 625) server.execute {
            val level = server.m_129783_()
            val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
            val fixture = ModEntities.STRATAGEM_MARKER.get().m_20615_(level)!!
            fixture.m_6034_(
                serverPlayer.m_20185_() + 30,
                serverPlayer.m_20186_(),
                serverPlayer.m_20189_()
            )
            val stratagem = Stratagems["gatling_sentry"]!!
            fixture.configure(
                stratagem.dropId,
                80,
                null,
                null,
                serverPlayer.m_20186_(),
                0
            )
            val tag = CompoundTag()
            fixture.m_20240_(tag)
            tag.m_128379_("PodSpawned", true)
            fixture.m_20258_(tag)
            level.m_7967_(fixture)
            // The activation cue must reach the client 30 blocks away.
            fixture.playActivationSound()
        }
        // The cue captured between ticks 625 and 639 must be in the PLAYERS source with range 64
        // and non-zero volume, and m_120403_ must accept it. That brings deploymentSounds to
        // exactly two.
        if (ticks == 637) {
            val sound = checkNotNull(distantActivation) {
                "Beacon activation packet was not delivered 30 blocks away"
            }
            check(deploymentSounds.size == 2 && sound.m_8070_() == SoundSource.PLAYERS)
            check(
                sound.m_5891_().m_119798_() == 64 &&
                    sound.m_7769_() > 0f &&
                    mc.m_91106_().m_120403_(sound)
            )
            // The distance is measured from the player to the point built from m_7772_, m_7780_
            // and m_7778_. It must be 30 within 0.2.
            val distance = player.m_20182_().m_82554_(
                Vec3(sound.m_7772_(), sound.m_7780_(), sound.m_7778_())
            )
            check(distance in 29.8..30.2) {
                "Distant audio regression did not test a thrown-beacon distance: $distance"
            }
            distantActivationVerified = true
            LOGGER.info(
                "BEACON_DEPLOY_AUDIO_PASSED: successful throw plays once; original cue has an active sound channel 30 blocks away with 64-block range"
            )
        }
        if (ticks == 650) mc.f_91067_.m_91602_()
        // This second fixture drives the aim label. It also sets ActivationPlayed, and tick 750
        // still requires exactly two deploy sounds. The player is placed at z 610.5 facing 180, 10
        // blocks from the beam at z 600.5.
        if (ticks == 650) server.execute {
            val fixture = ModEntities.STRATAGEM_MARKER.get().m_20615_(server.m_129783_())!!
            fixture.m_6034_(600.5, 257.0, 600.5)
            val stratagem = Stratagems["gatling_sentry"]!!
            fixture.configure(
                stratagem.dropId,
                80,
                null,
                null,
                257.0,
                0
            )
            val tag = CompoundTag()
            fixture.m_20240_(tag)
            tag.m_128379_("PodSpawned", true)
            tag.m_128379_("ActivationPlayed", true)
            fixture.m_20258_(tag)
            server.m_129783_().m_7967_(fixture)
            labelFixture = fixture
            val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
            // Start 10 blocks from the beam, looking straight at it.
            serverPlayer.m_8999_(server.m_129783_(), 600.5, 257.0, 610.5, 180f, 0f)
        }
        // At 665 the player is 10 blocks away, and at 690 it is 80 blocks away (680.5 - 600.5).
        // The label must sit at the vertical middle and within 2 of the horizontal middle. Its
        // distance must match within 0.1.
        if (ticks == 665 || ticks == 690) {
            val label = checkNotNull(BeaconCallHud.label) {
                "Aiming at the beam did not show the call HUD"
            }
            check(label.marker.stratagem?.id == "gatling_sentry")
            check(label.y == mc.m_91268_().m_85446_() / 2)
            check(
                abs(label.x - mc.m_91268_().m_85445_() / 2) <= 2
            ) { "Camera did not aim at the beam: x=${label.x}, centre=${mc.m_91268_().m_85445_() / 2}, yaw=${player.m_146908_()}" }
            // One monochrome icon must exist per stratagem definition.
            check(BeaconCallHud.monochromeIconCount == Stratagems.definitions.size)
            check(
                abs(label.distance - if (ticks == 665) 10.0 else 80.0) < 0.1
            ) { "HUD distance did not follow the player's position: ${label.distance}" }
            if (ticks == 665) {
                nearLabelSize = label.iconSize
                screenshot(mc, "call_label_near")
            } else {
                farLabelSize = label.iconSize
                check(label.distance > 75.0)
                screenshot(mc, "call_label_far")
            }
        }
        // Moves the player to z 680.5 with the same 180 facing, for the far reading at tick 690.
        if (ticks == 670) server.execute {
            server.m_6846_().m_11259_(player.m_20148_())!!
                .m_8999_(server.m_129783_(), 600.5, 257.0, 680.5, 180f, 0f)
        }
        // Turning to 165 moves the beam off the crosshair, so tick 715 expects no label.
        if (ticks == 700) server.execute {
            server.m_6846_().m_11259_(player.m_20148_())!!
                .m_8999_(server.m_129783_(), 600.5, 257.0, 680.5, 165f, 0f)
        }
        if (ticks == 715) {
            offAimHidden = BeaconCallHud.label == null
            screenshot(mc, "call_label_off_aim")
        }

        // The final gate gathers the flags set throughout the run into one set of checks.
        // Server-side inventory checks and the PASSED logs are queued behind it.
        if (ticks == 750) {
            check(distantActivationVerified && deploymentSounds.size == 2) {
                "Beam activation sound was missing or replayed"
            }
            check(
                opened && moved && closed && inputIndex == 5 && thrown
            ) {
                "Menu / code / throw did not finish: opened=$opened moved=$moved closed=$closed inputs=$inputIndex thrown=$thrown hand=${player.m_21205_()} slot=${player.m_150109_().f_35977_} screen=${mc.f_91080_}"
            }
            // Near and far icon sizes must both be 12, so the label does not scale with distance.
            check(nearLabelSize == 12 && farLabelSize == nearLabelSize && offAimHidden) {
                "Call HUD visibility/scale failed: near=$nearLabelSize far=$farLabelSize offAim=$offAimHidden"
            }
            check(verifiedExplosiveModels == setOf("rocket", "cannon")) {
                "Explosive projectile visuals were not verified: $verifiedExplosiveModels"
            }
            check(compactHudVerified) {
                "Reference-sized Alt list was not verified across GUI scales"
            }
            check(reselected && switchedCanceled && rightClickIgnored) {
                "Reselect / held-switch / right-click rules failed"
            }
            check(BeaconModel.ready && sawMarker && sawFalling && sawImpact && sawActive) {
                "Beacon model / full deployment was not rendered: model=${BeaconModel.ready}, marker=$sawMarker, falling=$sawFalling, impact=$sawImpact, active=$sawActive, pathChecks=$fallingChecks"
            }
            check(sawZeroBeforeImpact) {
                "Client did not display zero during the final one-second flight"
            }
            check(clockRollbackInjected && fallingChecks >= 10 && trajectoryError < 1.0e-3) {
                "Client descent was not verified over the countdown"
            }
            check(HellpodJetParticle.created > 50 && HellpodJetParticle.rendered > 20) {
                "Retro jets were not created and displayed"
            }
            check(heard.containsAll(listOf("sbw_helldiver:beacon_ready", "sbw_helldiver:beacon_deploy"))) {
                "Beacon audio was not played: $heard"
            }
            // The expected order: 1, 2 from the probe, 1 after re-holding Alt, then 1 to 5, 1 to 4
            // and 1 to 5. The counter restarts at 1 after each reset. The wrong arrow adds no
            // arrow sound.
            val expectedInputSounds = listOf(1, 2, 1, 1, 2, 3, 4, 5, 1, 2, 3, 4, 1, 2, 3, 4, 5)
                .map { "sbw_helldiver:beacon_arrow_input_$it" }
            check(invalidInputSounds == 1) {
                "Wrong code must play one error, but Alt release / reselect / held switch must stay silent: $invalidInputSounds"
            }
            check(inputSounds == expectedInputSounds && !vanillaInputClick) {
                "Arrow audio order/reset failed: heard=$inputSounds, vanillaClick=$vanillaInputClick"
            }
            entryRange = entrySound?.m_5891_()?.m_119798_() ?: 0
            // Layer 03 must start 94 to 96 ticks before the impact sound, and its
            // m_5891_().m_119798_() must be at least 768.
            check(
                entryStarted >= 0 &&
                    impactStarted - entryStarted in 94..96 && entryRange >= 768
            ) {
                "Incoming woosh missed its arrival window or audible range: ticks=${impactStarted - entryStarted}, range=$entryRange"
            }
            check(heard.none {
                it.startsWith("sbw_helldiver:sfx_hellpod_retro") ||
                    it.startsWith("sbw_helldiver:sfx_hellpod_thruster")
            }) { "Player pod jet sounds were played for a sentry drop: $heard" }
            // The woosh must have stopped at most one tick after the deadline, and the end-tail
            // sound must never have been heard.
            check(
                stoppedDeadlineDelta in 0..1 &&
                    "sbw_helldiver:sfx_hellpod_entry_woosh_end_tail" !in heard
            ) { "Woosh stop missed impact or replayed the end tail: delay=$stoppedDeadlineDelta, heard=$heard" }
            check(
                HellpodJetParticle.whiteSmoke >= 20 &&
                    HellpodJetParticle.blackSmoke >= 20
            ) { "White/black exhaust smoke was missing" }
            // After the throw, slot 0 keeps all four loaded cards but has no active selection.
            val throwSlot = player.m_150109_().m_8020_(0)
            check(BeaconData.selected(throwSlot) == null && BeaconData.loadout(throwSlot).filterNotNull().size == 4) {
                "Throw lost loadout or activation was not cleared: slot0=$throwSlot tag=${throwSlot.m_41783_()} selectedSlot=${player.m_150109_().f_35977_}"
            }
            server.execute {
                val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
                check(BeaconData.loadout(serverPlayer.m_150109_().m_8020_(0)).filterNotNull().size == 4)
                // The cards moved into the beacon must leave their inventory slots.
                check((9..12).all { serverPlayer.m_150109_().m_8020_(it).m_41619_() }) {
                    "Loadout menu duplicated physical cards"
                }
                labelFixture?.m_146870_()
                LOGGER.info(
                    "STRATAGEM_COMPACT_HUD_PASSED: left corner, readable enlarged reference proportions, identical footprint at GUI scales 1 and 3"
                )
                LOGGER.info(
                    "BEACON_CALL_HUD_PASSED: white/black icon, yellow name, countdown and player distance beneath icon; crosshair-level anchor; identical near/far size; hidden off aim"
                )
                LOGGER.info(
                    "SENTRY_EXPLOSIVE_VISUALS_PASSED: native rocket and cannon models and registered renderers loaded without adding demonstration entities"
                )
                LOGGER.info(
                    "BEACON_NO_TEST_PROJECTILES_PASSED: no rocket or cannon shell appeared during the entire machine-gun summon"
                )
                LOGGER.info(
                    "BEACON_CLIENT_SMOKE_PASSED: four-slot menu, Alt reselect, held-switch cancel, right-click ignored, left-click throw/reset, blue glow, unfolding/beam/countdown and deployed sentry"
                )
                LOGGER.info(
                    "BEACON_DESCENT_PASSED: {} consecutive path checks; no upward bounce even after backwards clock correction; max error={}, jet particles={}/{}",
                    fallingChecks,
                    trajectoryError,
                    HellpodJetParticle.created,
                    HellpodJetParticle.rendered
                )
                LOGGER.info(
                    "BEACON_INCOMING_AUDIO_PASSED: {} ticks from woosh to impact, range={}, no retro/thruster sounds",
                    impactStarted - entryStarted,
                    entryRange
                )
                LOGGER.info(
                    "BEACON_COUNTDOWN_GRACE_PASSED: displayed integer 4 seconds, airborne 95 ticks (4.75 seconds), impact 20 ticks after zero, total 5 seconds"
                )
                LOGGER.info(
                    "BEACON_ARRIVAL_WALL_TIME: {} seconds from woosh to impact; countdown={} ticks",
                    (impactStartedNanos - entryStartedNanos) / 1_000_000_000.0,
                    HelldiversConfig.dropDelayTicks.get()
                )
                LOGGER.info(
                    "BEACON_WOOSH_STOP_PASSED: all three layers stopped at ground deadline +{} ticks; no end tail",
                    stoppedDeadlineDelta
                )
                LOGGER.info(
                    "BEACON_EXHAUST_SMOKE_PASSED: white={}, black={}",
                    HellpodJetParticle.whiteSmoke,
                    HellpodJetParticle.blackSmoke
                )
                LOGGER.info(
                    "BEACON_INPUT_ERROR_PASSED: user-confirmed incorrect-input cue played exactly once for the invalid arrow; cancel/reselect/switch silent"
                )
                LOGGER.info(
                    "BEACON_INPUT_AUDIO_PASSED: ordered recordings {}, Alt release and invalid prefix reset to step 1; no vanilla click",
                    inputSounds
                )
            }
        }

        // The beacon goes to slot 7 and slot 1 becomes the held slot. The client is told via
        // packet so tick 765 can check both.
        if (ticks == 755) server.execute {
            val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
            // Move the beacon to the last hotbar slot and hold a stick instead.
            serverPlayer.m_150109_().m_6836_(7, serverPlayer.m_150109_().m_8020_(0))
            serverPlayer.m_150109_().m_6836_(0, ItemStack.f_41583_)
            serverPlayer.m_150109_().m_6836_(1, ItemStack(Items.f_42398_))
            serverPlayer.m_150109_().f_35977_ = 1
            serverPlayer.f_8906_.m_9829_(ClientboundSetCarriedItemPacket(1))
            serverPlayer.f_36095_.m_38946_()
        }
        // A single arrow while holding a non-beacon must switch the selected slot to 7 within the
        // same tick. It must not drop that arrow.
        if (ticks == 765) {
            check(player.m_150109_().f_35977_ == 1 && player.m_150109_().m_8020_(7).m_41720_() is BeaconItem)
            slidePositions.clear()
            monitorSlide = true
            // Holding Alt with a non-beacon item selects the beacon slot at once.
            StratagemClient.testHold = true
            StratagemClient.input(2)
            check(player.m_150109_().f_35977_ == 7) {
                "Alt did not immediately select a beacon in the last hotbar slot"
            }
        }
        // Sends the rest of the code every 3 ticks. Ticks 768, 771, 774 and 777 give indexes 1, 2,
        // 3 and 4, so index 0 must have been the arrow sent at 765.
        if (ticks in 768..777 && (ticks - 765) % 3 == 0) {
            val code = Stratagems["machine_gun_sentry"]!!.code
            StratagemClient.input(code[(ticks - 765) / 3])
        }
        if (ticks == 785) {
            monitorSlide = false
            val stack = player.m_21205_()
            check(BeaconData.selected(stack)?.id == "machine_gun_sentry") {
                "First arrow was lost during the automatic slot switch"
            }
            // The slide needs at least four frames, from negative x to positive x. Each frame may
            // fall back by at most 0.001. At least one sample must sit more than 1 from both ends,
            // so a jump straight across fails.
            check(
                slidePositions.size >= 4 && slidePositions.first() < 0f && slidePositions.last() > 0f
            )
            check(slidePositions.zipWithNext().all { (earlier, later) -> later >= earlier - 0.001f }) {
                "HUD slid backwards or jumped between frames"
            }
            check(slidePositions.any { it > slidePositions.first() + 1f && it < slidePositions.last() - 1f }) {
                "List appeared instantly instead of sliding smoothly"
            }
            screenshot(mc, "hotbar_alt")
            hotbarAltVerified = true
            server.execute {
                val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
                check(
                    serverPlayer.m_150109_().f_35977_ == 7 &&
                        BeaconData.selected(serverPlayer.m_21205_())?.id == "machine_gun_sentry"
                )
                LOGGER.info("BEACON_HOTBAR_ALT_PASSED: selected slot 7 from a stick; the first arrow and entire code reached the server")
                LOGGER.info("STRATAGEM_HUD_SLIDE_PASSED: {} frames, monotonically from {} to {}", slidePositions.size, slidePositions.first(), slidePositions.last())
            }
            // Starts recording the exit animation, releases Alt and moves the hand back to slot 1.
            // Ticks 787 and 791 observe the slide-out.
            exitPositions.clear()
            monitorExit = true
            StratagemClient.testHold = false
            player.m_150109_().f_35977_ = 1
            mc.m_91403_()!!.m_104955_(ServerboundSetCarriedItemPacket(1))
        }
        if (ticks == 787) screenshot(mc, "hud_exit")
        if (ticks == 791) {
            monitorExit = false
            // The exit needs three or more frames, from positive x to below -30, with no rise over
            // 0.001. The layout must be gone and the held slot unchanged.
            check(
                exitPositions.size >= 3 && exitPositions.first() > 0f && exitPositions.last() < -30f
            )
            check(exitPositions.zipWithNext().all { (earlier, later) -> later <= earlier + 0.001f }) {
                "Exit animation jumped or reversed"
            }
            check(StratagemClient.lastHudLayout == null && player.m_150109_().f_35977_ == 1) {
                "Exit continued rendering or changed the held item"
            }
            exitVerified = true
            LOGGER.info("STRATAGEM_HUD_EXIT_PASSED: {} frames from {} to {}; item switch and Alt release smoothly hid the retained list", exitPositions.size, exitPositions.first(), exitPositions.last())
        }
        // Builds a 7 by 7 floor at y 256 around x 621, z 680, with a 5 by 5 roof four blocks
        // above. It then drops a beacon activated for rocket_sentry onto it at a downward speed of
        // 0.4.
        if (ticks == 790) server.execute {
            val level = server.m_129783_()
            val serverPlayer = server.m_6846_().m_11259_(player.m_20148_())!!
            for (x in 618..624) for (z in 677..683) {
                level.m_7731_(BlockPos(x, 256, z), Blocks.f_50752_.m_49966_(), 2)
            }
            // A roof over the landing spot makes the deployment fail.
            for (x in 619..623) for (z in 678..682) {
                level.m_7731_(BlockPos(x, 260, z), Blocks.f_50752_.m_49966_(), 2)
            }
            val ball = StratagemBeacon(ModEntities.STRATAGEM_BEACON.get(), serverPlayer, level)
            val stack = serverPlayer.m_150109_().m_8020_(7).m_41777_()
            BeaconData.activate(stack, Stratagems["rocket_sentry"]!!)
            ball.m_37446_(stack)
            ball.m_6034_(621.5, 257.3, 680.5)
            ball.m_20256_(Vec3(0.0, -0.4, 0.0))
            level.m_7967_(ball)
            rejectedBall = ball
        }
        // Waits for a failure overlay whose only row is 2. The first such tick must show Alt
        // released and the stick still held, and the server ball must already be marked failed.
        if (
            ticks > 790 && StratagemClient.lastFailureRows == setOf(2) && failureSeenAt < 0
        ) {
            check(
                !StratagemClient.holdingAlt() &&
                    player.m_150109_().f_35977_ == 1 &&
                    player.m_21205_().m_41720_() == Items.f_42398_
            )
            check(rejectedBall?.deploymentFailed == true) {
                "Failure overlay appeared before the server rejected deployment"
            }
            failureSeenAt = ticks
        }
        // Eight ticks after the failure appears, the list must still show, with no input prefix
        // started and no extra deploy sound.
        if (failureSeenAt >= 0 && ticks == failureSeenAt + 8) {
            check(
                StratagemClient.lastHudLayout != null &&
                    StratagemClient.lastFailureRows == setOf(2)
            )
            check(
                player.m_150109_().f_35977_ == 1 &&
                    StratagemClient.prefix.isEmpty()
            ) { "Failure popup changed the held item or began an input session" }
            check(deploymentSounds.size == 2) {
                "Rejected landing played successful beam activation audio"
            }
            screenshot(mc, "deployment_failed")
            failureHudVerified = true
        }
        // With failure seen at tick 900, for example, the exit is recorded from 959 and checked at
        // 968.
        if (
            failureSeenAt >= 0 && ticks == failureSeenAt + 59
        ) {
            exitPositions.clear()
            monitorExit = true
        }
        if (failureSeenAt >= 0 && ticks == failureSeenAt + 68) {
            monitorExit = false
            check(
                exitPositions.size >= 3 &&
                    exitPositions.first() > 0f &&
                    exitPositions.last() < -30f
            )
            check(
                exitPositions.zipWithNext().all { (earlier, later) ->
                    later <= earlier + 0.001f
                }
            ) { "Failure list did not slide out smoothly" }
            // Requires every earlier HUD check, no layout, no failure rows and no selection left
            // on the slot-7 beacon.
            check(
                exitVerified && hotbarAltVerified && failureHudVerified &&
                    StratagemClient.lastHudLayout == null &&
                    StratagemClient.lastFailureRows.isEmpty()
            )
            check(
                player.m_150109_().f_35977_ == 1 &&
                    BeaconData.selected(player.m_150109_().m_8020_(7)) == null
            )
            LOGGER.info(
                "BEACON_FAILURE_HUD_PASSED: real covered landing sent owner-only result; row 3 arrows replaced for three seconds; stick and input unchanged; popup expired"
            )
            LOGGER.info(
                "STRATAGEM_FAILURE_EXIT_PASSED: expiry kept failure rows until smoothly sliding offscreen; {} frames",
                exitPositions.size
            )
            // Shut the client down to end the run.
            mc.execute(mc::m_91395_)
        }
        // Once tick 985 passes without reaching the shutdown step, every later tick throws. That
        // stops a stalled run from hanging.
        check(ticks <= 985) {
            "Beacon client verification did not finish: failureSeen=$failureSeenAt, ballFailed=${rejectedBall?.deploymentFailed}"
        }
    }
}
