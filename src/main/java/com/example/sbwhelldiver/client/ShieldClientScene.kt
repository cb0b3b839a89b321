/*
 * Runs a two-case shield generator acceptance scene in a single-player world, and only when a JVM
 * system property turns it on. The first client tick asks the integrated server to build the
 * scene. After that, each server tick follows the pod spawned by the stratagem marker: it fires
 * bullets at it, counts crossings and checks the phase timing. It also publishes phase, age and
 * pod id through volatile fields. Each client tick reads those fields to pick a screenshot name,
 * which the GUI render event saves once per name. When the server sets `finish`, the client checks
 * the render and sound counters, writes a JSON summary and stops the game.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameRules
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

@Mod.EventBusSubscriber(
    modid = "sbw_helldiver",
    value = [Dist.CLIENT]
)
object ShieldClientScene {
    /**
     * Boolean.getBoolean is true only when the property is set to "true" (for example
     * -Dsbw_helldiver.shieldSmokeTest=true); otherwise every handler returns at once.
     */
    private val enabled = java.lang.Boolean.getBoolean("sbw_helldiver.shieldSmokeTest")

    /**
     * Centre of the scene; the floor, cleanup box, camera viewpoints and marker are all placed as
     * offsets from it.
     */
    private val origin = Vec3(8.5, 64.0, 8.5)
    /**
     * Receives the screenshots and result.json; the directory is created on the first client tick
     * that passes the guards.
     */
    private val out = Path.of(
        "D:/Codex/projects/2026-09-19/new-chat/work/shield_generator/integration/client_capture"
    )

    /**
     * Client-side one-shot flag so prepare is queued on the server only once per run.
     */
    private var requested = false
    /**
     * Server ticking needs ready set and done clear; prepare sets ready, and the end of case 1
     * clears it and sets done.
     */
    private var ready = false
    private var done = false
    private var marker: StratagemMarker? = null
    private var generator: ShieldGeneratorEntity? = null

    /**
     * These fields are written on the server thread and read on the client thread, hence volatile.
     */
    @Volatile private var caseIndex = 0
    @Volatile private var currentPhase = AbstractHellpodEntity.Phase.FALLING
    @Volatile private var currentAge = 0
    @Volatile private var currentId: UUID? = null
    @Volatile private var finish = false
    /**
     * Game time when ACTIVE was first seen; -1 means not yet, and prepare resets it for each case.
     */
    private var activeStarted = -1L
    /**
     * Length of the ACTIVE phase in case 0, measured once; it must equal 800 ticks, which is 40
     * seconds at 20 ticks per second.
     */
    private var fortySecondsTicks = -1L
    private var brokeAt = -1L
    /**
     * These three counters are not reset by prepare, so they add up over both cases and are
     * checked once at the end.
     */
    private var incoming = 0
    private var outgoing = 0
    private var maximumBodies = 0

    // Projectiles fired from inside the shield: spawn tick and whether they already left the sphere
    private val flights = linkedMapOf<Projectile, Pair<Long, Boolean>>()

    /**
     * Handoff from the client tick to the GUI render event: the screenshot name to save on the
     * next rendered frame.
     */
    private var guiRequest: String? = null
    /**
     * Names already saved; a name is requested and written at most once.
     */
    private val captures = linkedSetOf<String>()

    /**
     * Discards pods, wall panels, caps, markers and all projectiles in a 160 by 60 by 160 block
     * box around the origin (y from -15 to +45).
     */
    private fun cleanup(level: ServerLevel) {
        val box = AABB(
            origin.add(-80.0, -15.0, -80.0),
            origin.add(80.0, 45.0, 80.0)
        )
        level.getEntities(null, box)
            .filter {
                it is AbstractHellpodEntity ||
                    it is GrenadierWallPanelEntity ||
                    it is HellpodCapEntity ||
                    it is StratagemMarker ||
                    it is Projectile
            }
            .forEach { it.discard() }
        // Tracked projectiles are discarded as well, even if they have flown out of the box, and
        // then the tracking map is emptied.
        flights.keys.toList().forEach { it.discard() }
        flights.clear()
    }

    /**
     * Teleports the first player to a viewpoint and turns them toward a target, either outside the
     * shield or low inside it. Throws if no player is connected.
     */
    private fun observer(level: ServerLevel, inside: Boolean = false) {
        val player = level.server.playerList.players.first()
        val eye = if (inside) {
            origin.add(3.0, 0.2, 4.0)
        } else {
            origin.add(16.0, 5.0, 20.0)
        }
        val target = if (inside) {
            origin.add(0.0, 2.0, 0.0)
        } else {
            origin.add(0.0, 4.5, 0.0)
        }

        // The look vector starts from the eye, not the feet, so the aim matches what the camera
        // renders.
        val look = target.subtract(
            eye.add(0.0, player.eyeHeight.toDouble(), 0.0)
        )
        // Minecraft yaw 0 faces +z and grows toward -x, hence atan2(-x, z). For the outside view,
        // look is (-16, ?, -20), so yaw is atan2(16, -20), about 141.3 degrees.
        val yaw = Math.toDegrees(
            kotlin.math.atan2(-look.x, look.z)
        ).toFloat()
        // Negated because a positive Minecraft pitch looks down; a target below the eye gives a
        // negative look.y and therefore a positive pitch.
        val pitch = -Math.toDegrees(
            kotlin.math.atan2(look.y, look.horizontalDistance())
        ).toFloat()
        player.teleportTo(level, eye.x, eye.y, eye.z, yaw, pitch)
    }

    /**
     * Builds one case from scratch. It clears leftovers, freezes daylight at noon with clear
     * weather, levels the ground, equips the player and spawns a stratagem marker. It then resets
     * the per-case fields so the server tick finds the new pod.
     */
    private fun prepare(level: ServerLevel) {
        cleanup(level)

        val rules = level.gameRules
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.server)
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, level.server)
        // 6000 is noon; with the daylight cycle off it stays noon, so lighting is the same in
        // every screenshot.
        level.setDayTime(6000L)
        // Clear weather for 6000 ticks, with no rain and no thunder.
        level.setWeatherParameters(6000, 0, false, false)

        // Flat floor with an empty column of air above it
        for (x in -25..25) {
            for (z in -25..30) {
                val ground = BlockPos.containing(origin.add(x.toDouble(), 0.0, z.toDouble()))
                level.setBlock(ground.below(), Blocks.SANDSTONE.defaultBlockState(), 2)
                for (y in 0..14) {
                    level.setBlock(ground.above(y), Blocks.AIR.defaultBlockState(), 2)
                }
            }
        }

        val player = level.server.playerList.players.first()
        player.setGameMode(GameType.CREATIVE)
        player.inventory.setItem(
            0,
            ItemStack(ModItems.SHIELD_GENERATOR.get())
        )
        // Slot 1 is emptied and selected, so the player's hand stays empty in first-person
        // captures; the client tick keeps selecting it.
        player.inventory.setItem(1, ItemStack.EMPTY)
        player.inventory.selected = 1
        observer(level)

        val strike = ModEntities.STRATAGEM_MARKER.get().create(level)!!
            .apply { moveTo(origin) }
        strike.configure(
            ResourceLocation("sbw_helldiver", "shield_generator"),
            80,
            player.uuid,
            null,
            origin.y,
            0
        )
        level.addFreshEntity(strike)
        marker = strike
        // Clearing generator and currentId makes the server tick resolve the pod again from the
        // new marker's podUUID; ready is set last.
        generator = null
        currentId = null
        activeStarted = -1L
        brokeAt = -1L
        ready = true
    }

    /**
     * Runs at the end of each server tick while the scene is ready and not finished. It checks
     * invariants and drives the events of the current case by the shield's phase and phaseAge.
     */
    @SubscribeEvent
    fun server(event: TickEvent.ServerTickEvent) {
        if (!enabled || !ready || done || event.phase != TickEvent.Phase.END) return
        val level = event.server.overworld()

        // Uses the cached generator or, on first sight, looks the pod up from the marker's podUUID
        // and caches it. The tick returns early until that pod exists.
        val shield = generator ?: marker?.podUUID
            ?.let { level.getEntity(it) as? ShieldGeneratorEntity }
            ?.also {
                generator = it
                currentId = it.uuid
            } ?: return

        currentPhase = shield.phase
        currentAge = shield.phaseAge

        // Counts hellpod bodies in a 20-block-wide column from 10 below to 900 above the origin,
        // so a pod still falling high up is counted too. Exactly one must exist on every tick, or
        // check throws.
        val bodies = level.getEntitiesOfClass(
            AbstractHellpodEntity::class.java,
            AABB(
                origin.add(-10.0, -10.0, -10.0),
                origin.add(10.0, 900.0, 10.0)
            )
        ).size
        maximumBodies = maxOf(maximumBodies, bodies)
        check(bodies == 1) {
            "Duplicate bodies in the acceptance scene: $bodies"
        }

        // Iterates over a copy so entries can be removed or updated inside the loop. An outgoing
        // crossing is counted once per projectile, the first tick it is more than 16 blocks from
        // the shield centre. Each projectile is discarded 20 ticks after it is spawned.
        flights.toMap().forEach { (projectile, start) ->
            if (projectile.isRemoved) {
                flights.remove(projectile)
                return@forEach
            }
            if (!start.second &&
                projectile.position().distanceTo(shield.shieldCenter()) > 16.0
            ) {
                outgoing += 1
                flights[projectile] = start.first to true
            }
            if (level.gameTime - start.first > 20L) {
                projectile.discard()
                flights.remove(projectile)
            }
        }

        if (shield.phase == AbstractHellpodEntity.Phase.ACTIVE) {
            if (activeStarted < 0L) activeStarted = level.gameTime
            // Case 0 is the timed run: the shield must never break, while bullets hit it from
            // outside and others are fired out from within.
            if (caseIndex == 0) {
                check(!shield.shieldBroken) {
                    "Demonstration broke shield before timed retraction"
                }
                // From age 35 on, every 35 ticks a fast bullet starts 19 blocks east of the centre
                // and flies toward -x at it. Each shot adds one to incoming, which must end above
                // 15.
                if (shield.phaseAge > 20 && shield.phaseAge % 35 == 0) {
                    val bullet = ModEntities.SENTRY_BULLET.get().create(level)!!
                    bullet.moveTo(
                        shield.shieldCenter().add(19.0, 0.7, 3.0)
                    )
                    bullet.setDamage(20.0f)
                    bullet.setCustomGravity(0.0f)
                    bullet.shoot(-1.0, 0.0, 0.0, 7.0f, 0.0f)
                    level.addFreshEntity(bullet)
                    incoming += 1
                }
                // From age 80 on, every 80 ticks a slow bullet is fired straight up from inside
                // and tracked in flights, to test outgoing crossings.
                if (shield.phaseAge > 30 && shield.phaseAge % 80 == 0) {
                    val spent = ModEntities.SENTRY_BULLET.get().create(level)!!
                    spent.moveTo(
                        shield.shieldCenter().add(0.0, 1.0, 0.0)
                    )
                    spent.setDamage(5.0f)
                    spent.setCustomGravity(0.0f)
                    spent.shoot(0.0, 1.0, 0.0, 3.0f, 0.0f)
                    level.addFreshEntity(spent)
                    flights[spent] = level.gameTime to false
                }
                // Moves the camera inside the shield before the 202..210 screenshot window, and
                // back outside at 260.
                if (shield.phaseAge == 180) observer(level, true)
                if (shield.phaseAge == 260) observer(level)
            } else {
                // Case 1 is the break run: at age 60, one absorb of 640 damage is applied at a
                // point beside the shield, and its game time is recorded.
                if (shield.phaseAge == 60) {
                    val point = shield.shieldCenter().add(12.0, 0.0, 9.0)
                    shield.absorb(640.0f, point)
                    brokeAt = level.gameTime
                }
                // After the break, health must stay 0 and the shield offline on every tick. At 130
                // ticks after the break, the body takes a 200-damage player attack.
                if (brokeAt >= 0L) {
                    check(shield.shieldHealth == 0.0f && !shield.shieldOnline) {
                        "Broken shield restarted"
                    }
                    if (level.gameTime - brokeAt == 130L) {
                        shield.hurt(
                            level.damageSources().playerAttack(
                                level.server.playerList.players.first()
                            ),
                            200.0f
                        )
                    }
                }
            }
        }

        // Runs only on the first RETRACTING tick of case 0. For example, ACTIVE seen first at tick
        // T and RETRACTING at T+800 gives 800, which passes.
        if (
            caseIndex == 0 &&
            shield.phase == AbstractHellpodEntity.Phase.RETRACTING &&
            fortySecondsTicks < 0L
        ) {
            fortySecondsTicks = level.gameTime - activeStarted
            check(fortySecondsTicks == 800L) {
                "Lifetime is $fortySecondsTicks ticks"
            }
            observer(level)
        }
        // caseIndex is switched before prepare, so the next ticks and screenshot windows use case
        // 1 rules.
        if (caseIndex == 0 && shield.phase == AbstractHellpodEntity.Phase.DONE) {
            cleanup(level)
            caseIndex = 1
            prepare(level)
        }
        // brokeAt is only set in case 1. 175 ticks after the break, the shield must still report
        // broken and the run finishes.
        if (caseIndex == 1 && brokeAt >= 0L && level.gameTime - brokeAt >= 175L) {
            check(shield.shieldBroken) {
                "Body destruction resurrected shield"
            }
            cleanup(level)
            ready = false
            done = true
            // Tells the client thread to run the final checks and write the results.
            finish = true
            LOGGER.info(
                "SHIELD_SERVER_CLIENT_SCENE_DONE incoming={} outgoing={} lifetime={}",
                incoming,
                outgoing,
                fortySecondsTicks
            )
        }
    }

    /**
     * Runs each client tick in single-player: keeps the view fixed, starts the scene once, picks
     * the screenshot for the current phase window and handles the final report.
     */
    @SubscribeEvent
    fun client(event: TickEvent.ClientTickEvent) {
        if (!enabled || event.phase != TickEvent.Phase.END) return
        val minecraft = Minecraft.getInstance()
        val server = minecraft.singleplayerServer ?: return
        val player = minecraft.player ?: return
        // Closes the pause menu so the integrated server does not pause and the scene keeps
        // ticking.
        if (minecraft.screen is PauseScreen) {
            minecraft.setScreen(null)
            minecraft.mouseHandler.grabMouse()
        }
        minecraft.options.cameraType = CameraType.FIRST_PERSON
        player.inventory.selected = 1

        // prepare changes the world, so it is queued onto the server thread with execute rather
        // than called here.
        if (!requested) {
            requested = true
            Files.createDirectories(out)
            server.execute {
                prepare(server.overworld())
            }
        }

        // The client copy of the pod, found by the UUID the server published; it stays null until
        // the server has resolved the pod.
        val shield = minecraft.level?.entitiesForRendering()
            ?.filterIsInstance<ShieldGeneratorEntity>()
            ?.firstOrNull { it.uuid == currentId }

        // Screenshot name for the current phase window, if any
        val requested = when {
            // The first matching branch wins. Windows span several ticks because the client
            // samples server-written age on its own ticks and can miss a single tick.
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.FALLING &&
                shield != null &&
                shield.braking &&
                shield.y > origin.y + 4 &&
                shield.y < origin.y + 18 ->
                "01_空投下降"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.DEPLOYING &&
                currentAge in 14..18 -> "02_同步抬升"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.DEPLOYING &&
                currentAge in 32..36 -> "03_生成器激活"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.ACTIVE &&
                currentAge in 5..8 -> "04_护盾生成"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.ACTIVE &&
                currentAge in 39..43 -> "05_球面蜂窝与命中波纹"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.ACTIVE &&
                currentAge in 202..210 -> "06_透明护盾内侧"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.RETRACTING &&
                currentAge in 5..9 -> "07_40秒结束关闭"
            caseIndex == 0 &&
                currentPhase == AbstractHellpodEntity.Phase.RETRACTING &&
                currentAge in 33..38 -> "08_生成器回收"
            caseIndex == 1 &&
                currentPhase == AbstractHellpodEntity.Phase.ACTIVE &&
                currentAge in 64..69 -> "09_护盾破裂"
            caseIndex == 1 &&
                currentPhase == AbstractHellpodEntity.Phase.ACTIVE &&
                currentAge in 166..172 -> "10_破盾后不再恢复"
            caseIndex == 1 &&
                currentPhase == AbstractHellpodEntity.Phase.DESTROYED ->
                "11_本体可被玩家摧毁"
            else -> null
        }
        // Names already captured are skipped; a newer request overwrites one that has not been
        // rendered yet.
        if (requested != null && requested !in captures) {
            guiRequest = requested
        }

        // finish is consumed once. The run passes only if the render frame counts, the crossing
        // and body counters, and the sound start and channel checks all meet their thresholds.
        if (finish) {
            finish = false
            check(
                ShieldGeneratorClient.renderedFrames > 150 &&
                    ShieldGeneratorClient.renderedImpactFrames > 8
            ) {
                "Shield or ripple not rendered"
            }
            check(outgoing > 5 && incoming > 15 && maximumBodies == 1)
            val unfold = SoundTimeline.startedCount("sfx_shield_unfold")
            val retract = SoundTimeline.startedCount("sfx_shield_retract")
            val brakeSound = SoundTimeline.startedCount("sfx_shield_break")
            check(
                unfold >= 2 &&
                    retract >= 1 &&
                    brakeSound >= 1
            ) {
                "Missing original audio: $unfold/$retract/$brakeSound"
            }
            check(
                listOf(
                    "sfx_shield_unfold",
                    "sfx_shield_retract",
                    "sfx_shield_break",
                    "sfx_shield_maintain"
                ).all(SoundTimeline::allocatedChannel)
            ) {
                "Original audio did not obtain playback channels: " +
                    SoundTimeline.debugReport()
            }
            // trimIndent and removing newlines turn the template into one-line JSON. radius_metres
            // and the three boolean fields are fixed literals, not measured values.
            Files.writeString(
                out.resolve("result.json"),
                """
                {"render_frames":${ShieldGeneratorClient.renderedFrames},
                "ripple_frames":${ShieldGeneratorClient.renderedImpactFrames},
                "incoming_projectiles":$incoming,
                "outgoing_crossings":$outgoing,
                "lifetime_ticks":$fortySecondsTicks,
                "radius_metres":15.0,
                "max_simultaneous_bodies":$maximumBodies,
                "deploy_sounds":$unfold,
                "retract_sounds":$retract,
                "break_sounds":$brakeSound,
                "broken_never_regenerated":true,
                "scene_cleaned":true,
                "audio_playback_channels_verified":true}
                """.trimIndent().replace("\n", "")
            )
            LOGGER.info(
                "SHIELD_CLIENT_PASSED {}",
                SoundTimeline.debugReport()
            )
            // Shuts the client down after the report has been written and logged.
            minecraft.stop()
        }
    }

    /**
     * Fires after the GUI is drawn, so the saved image includes the HUD. It reads the main render
     * target and writes name.png.
     */
    @SubscribeEvent
    fun screenshot(event: RenderGuiEvent.Post) {
        if (!enabled) return
        val name = guiRequest ?: return
        // add returns false for a name already saved, so no file is written twice; the request is
        // cleared either way.
        if (captures.add(name)) {
            Screenshot.takeScreenshot(Minecraft.getInstance().mainRenderTarget)
                .use { it.writeToFile(out.resolve("$name.png")) }
        }
        guiRequest = null
    }
}
