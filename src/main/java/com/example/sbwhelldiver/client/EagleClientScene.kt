/*
 * Runs an automated client-side test scene for the Eagle airstrike and strafing run, but only when
 * a system property turns it on. On the first client tick, the client handler lowers the render
 * distance and schedules `setup` on the integrated server thread, which throws a beacon from a
 * fixed point. Each server tick then finds the marker and its aircraft, checks arrival timing,
 * payload counts and that only one plane exists, and moves from stage 0 to stage 1 before setting
 * `finished`. The GUI render handler saves the named screenshots that client ticks choose, plus
 * sampled motion frames on a writer thread. When the run is finished, the client checks HUD, audio
 * and counts, writes result.json, restores settings and stops the game.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.EagleBombEntity
import com.example.sbwhelldiver.entity.EagleCannonRoundEntity
import com.example.sbwhelldiver.entity.EagleEntity
import com.example.sbwhelldiver.entity.EagleFlight
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.item.StratagemItem
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.Stratagems
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameRules
import net.minecraft.world.level.GameType
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.registries.ForgeRegistries
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.atan2

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object EagleClientScene {
    /**
     * Every handler returns at once unless the JVM was started with this property set to true.
     */
    private val enabled = java.lang.Boolean.getBoolean("sbw_helldiver.eagleSmokeTest")
    /**
     * Root folder for named screenshots, the motion subfolder and result.json; the system property
     * overrides the default.
     */
    private val out = Path.of(System.getProperty("sbw_helldiver.eagleCapture",
        "D:/Codex/projects/2026-09-19/new-chat/work/eagle/integration/client_capture"))
    // Whether to save sampled rendered frames around the attack run.
    private val recordMotion = java.lang.Boolean.parseBoolean(
        System.getProperty("sbw_helldiver.eagleRecordMotion", "true"))
    /**
     * Stages in which the call HUD showed this scene's marker as arrived; the final check requires
     * exactly {0, 1}.
     */
    private val arrivedHudPasses = linkedSetOf<Int>()
    /**
     * Seconds from call start to marker removal, keyed by stage; putIfAbsent keeps the first tick
     * on which removal was seen.
     */
    private val completedMarkers = linkedMapOf<Int, Double>()
    /**
     * Holds the user's render distance, saved on the first client tick and restored before the
     * game stops.
     */
    private var oldRenderDistance = -1
    private var arrivalChecked = false
    /**
     * Arrival delay in seconds for each pass, in stage order.
     */
    private val arrivals = mutableListOf<Double>()
    /**
     * One daemon thread writes queued frames in submission order, and the bounded queue of 8
     * limits how many captured frames wait in memory.
     */
    private val motionWriter = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(8), java.util.concurrent.ThreadFactory { Thread(it, "EagleCaptureWriter").apply { isDaemon = true } })
    private var motionFrame = 0
    /**
     * Starting at negative infinity lets the first frame inside the window pass the 0.4-tick
     * spacing test.
     */
    private var lastMotionClock = Double.NEGATIVE_INFINITY

    private var requested = false
    private var prepared = false
    private var finished = false
    /**
     * 0 is the airstrike pass and 1 the strafing pass; volatile because the server thread writes
     * it while client tick and render code read it.
     */
    private @Volatile var stage = 0
    /**
     * Plane age copied from the server each tick; it stays -1 until a plane is found.
     */
    private @Volatile var age = -1
    private @Volatile var entityId: UUID? = null
    private var plane: EagleEntity? = null
    private var beacon: StratagemBeacon? = null
    private var marker: StratagemMarker? = null
    private var startTick = 0L
    private var finishedAt = -1L
    /**
     * Fixed spot the beacon is thrown from, also used as the origin when the expected flight
     * heading is recomputed.
     */
    private val throwPoint = Vec3(8.5, 65.0, -26.5)
    /**
     * UUIDs of bombs and cannon rounds seen on any server tick; a set, so each projectile counts
     * once however long it lives.
     */
    private val seen = mutableSetOf<UUID>()
    private val counts = mutableListOf<Int>()
    private var maxPlanes = 0
    private var frameCount = 0
    /**
     * Stems already written, so each named screenshot is taken only once per run.
     */
    private val captures = mutableSetOf<String>()
    private var capture: String? = null

    /**
     * Removes every entity registered under the mod's namespace, plus all projectiles, so each
     * pass starts from an empty scene.
     */
    private fun cleanup(l: ServerLevel) = l.allEntities.filter {
        ForgeRegistries.ENTITY_TYPES.getKey(it.type)?.namespace == "sbw_helldiver" || it is Projectile
    }.forEach { it.discard() }

    /**
     * Runs after the GUI has rendered, so both the named shot and the motion frames include the
     * HUD.
     */
    @SubscribeEvent
    fun screenshot(e: RenderGuiEvent.Post) {
        if (!enabled) return
        val mc = Minecraft.getInstance()
        // captures::add returns false for a stem already saved, so takeIf drops repeats; the
        // pending name is cleared afterwards either way.
        capture?.takeIf(captures::add)?.let { stem ->
            Screenshot.takeScreenshot(mc.mainRenderTarget).use { shot ->
                shot.writeToFile(out.resolve("$stem.png"))
            }
        }
        capture = null
        val p = mc.level?.entitiesForRendering()?.filterIsInstance<EagleEntity>()
            ?.firstOrNull { it.uuid == entityId } ?: return
        // A fractional tick clock; for example, age 120 with a partial tick of 0.5 gives 120.5.
        val clock = (p.age + mc.frameTime).toDouble()
        // Sample a frame at most every 0.4 ticks around the attack run, skipping it
        // while the writer queue is full.
        if (recordMotion && clock in (EagleFlight.attackStart(p.airstrike) - 16.0)..
                (EagleFlight.attackEnd(p.airstrike) + 40.0) && clock - lastMotionClock >= 0.4 &&
                motionWriter.queue.remainingCapacity() > 0) {
            // The window runs from 16 ticks before the attack starts to 40 ticks after it ends.
            lastMotionClock = clock
            // Stage and index are copied into locals, so the queued task records the values from
            // when the frame was taken.
            val current = stage
            val index = motionFrame++
            val name = "s$current" + "_" + index.toString().padStart(5, '0') + ".png"
            // Read back on the render thread; encoding and file I/O run on the writer thread.
            val shot = Screenshot.takeScreenshot(mc.mainRenderTarget)
            // Pixels are already read back here, so the task only encodes, writes the file and
            // appends its index row.
            motionWriter.execute {
                shot.use { it.writeToFile(out.resolve("motion/$name")) }
                // Each row is stage, clock and file name, separated by tabs and appended in the
                // order the writer handles frames.
                Files.writeString(out.resolve("motion/frames.tsv"),
                    "$current\t$clock\t$name\n", StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND)
            }
        }
    }

    /**
     * The default height is evaluated per call: 75 above the target in stage 0 and 35 in stage 1.
     */
    private fun observer(l: ServerLevel, target: Vec3, height: Double =
        if (stage == 0) 75.0 else 35.0) {
        // Uses the first connected player; this throws if the list is empty.
        val p = l.server.playerList.players.first()
        // Stand off to the side of the target and look at a point above it.
        val at = target.add(40.0, 5.0, 60.0)
        // Vector from the player's eye to the aim point.
        val v = target.add(0.0, height, 0.0).subtract(at.add(0.0, p.eyeHeight.toDouble(), 0.0))
        // Yaw is atan2(-x, z) and pitch is negated, because Minecraft pitch is positive when
        // looking down. With target (8.5, 64, 8.5) in stage 0, the player stands at (48.5, 69,
        // 68.5) and v is about (-40, 68.4, -60) for a 1.62 eye height, giving yaw about 146° and
        // pitch about -43.5°, looking up.
        p.teleportTo(l, at.x, at.y, at.z,
            Math.toDegrees(atan2(-v.x, v.z)).toFloat(),
            -Math.toDegrees(atan2(v.y, v.horizontalDistance())).toFloat())
    }

    /**
     * Resets the world and per-pass state, then throws the stage's beacon. Callers must set
     * `stage` first, because the stratagem choice reads it.
     */
    private fun setup(l: ServerLevel) {
        cleanup(l)
        l.gameRules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.server)
        l.gameRules.getRule(GameRules.RULE_DAYLIGHT).set(false, l.server)
        // 6000 is midday, and it stays there because the daylight cycle is off.
        l.setDayTime(6_000)
        // Clear weather.
        l.setWeatherParameters(6_000, 0, false, false)
        val p = l.server.playerList.players.first()
        p.setGameMode(GameType.CREATIVE)
        p.teleportTo(l, throwPoint.x, throwPoint.y, throwPoint.z, 0f, 0f)
        val id = if (stage == 0) "eagle_airstrike" else "eagle_strafing_run"
        val card = if (stage == 0) ModItems.EAGLE_AIRSTRIKE.get() as StratagemItem
            else ModItems.EAGLE_STRAFING_RUN.get() as StratagemItem
        val beaconItem = ItemStack(ModItems.BEACON.get())
        // Loads the beacon item with the stage's card and activates it with the matching
        // definition; the `!!` throws if the id is not registered.
        BeaconData.setItems(beaconItem, listOf(ItemStack(card)))
        val definition = Stratagems.get(id)!!
        BeaconData.activate(beaconItem, definition)
        p.inventory.setItem(0, beaconItem)
        // The beacon goes into slot 0 while the selected slot is 1; the client tick also forces
        // slot 1 every tick.
        p.inventory.selected = 1
        val q = StratagemBeacon(ModEntities.STRATAGEM_BEACON.get(), p, l)
        q.item = beaconItem.copy()
        // Zero inaccuracy makes the throw repeat exactly: toward +z, slightly downward, at speed
        // 1.2.
        q.shoot(0.0, -0.15, 1.0, 1.2f, 0f)
        l.addFreshEntity(q)
        beacon = q
        // Per-pass fields are cleared so the server handler looks up the new marker and plane
        // again.
        plane = null
        marker = null
        entityId = null
        seen.clear()
        arrivalChecked = false
        lastMotionClock = Double.NEGATIVE_INFINITY
        startTick = l.gameTime
        finishedAt = -1
        prepared = true
        // Views the area around (8.5, 64, 8.5) until the marker is found and the camera moves to
        // it.
        observer(l, Vec3(8.5, 64.0, 8.5))
    }

    /**
     * Does nothing until `setup` has run, and stops once `finished` is set; it works only in the
     * END phase, after entities have ticked.
     */
    @SubscribeEvent
    fun server(e: TickEvent.ServerTickEvent) {
        if (!enabled || !prepared || finished || e.phase != TickEvent.Phase.END) return
        val l = e.server.overworld()
        // Each pass has 450 ticks (22.5 seconds); check(false) throws IllegalStateException and
        // fails the run.
        if (l.gameTime - startTick >= 450) check(false) { "Eagle scene timed out at stage $stage" }
        if (marker == null) {
            // Pick up the first server marker and check its color.
            marker = l.allEntities.filterIsInstance<StratagemMarker>().firstOrNull()?.also {
                check(it.color == 0xFF3434) { "Check failed." }
                observer(l, it.position())
            }
        }
        if (plane == null) {
            // The marker's podUUID links it to its aircraft; if the entity does not resolve yet,
            // `plane` stays null and the lookup repeats next tick.
            val id = marker?.podUUID
            if (id != null) {
                plane = l.getEntity(id) as? EagleEntity
                entityId = id
                val p = plane ?: return
                val expected = EagleFlight.heading(throwPoint, p.target, 0f, stage == 0)
                // The flight axis must follow the throw point, not the player's later position.
                check(expected.dot(p.runDirection) > 0.99999999) {
                    "Throwing player's later movement changed flight axis"
                }
            }
        }
        val p = plane ?: return
        age = p.age.toInt()
        // The first tick with a shot fired counts as arrival, and its delay from the call must
        // equal attackStart exactly; for example, 100 ticks would be stored as 5.0 seconds.
        if (p.fired > 0 && !arrivalChecked) {
            arrivalChecked = true
            val ticks = l.gameTime - marker!!.callStartedAt
            check(ticks == EagleFlight.attackStart(stage == 0).toLong()) {
                "Call arrival drift: $ticks ticks"
            }
            arrivals += ticks / 20.0
        }
        // Moves the camera close, aiming 12 blocks up, just after the attack starts, then back to
        // the default framing 9 ticks later.
        if (age == EagleFlight.attackStart(stage == 0) + 1) observer(l, p.target, 12.0)
        if (age == EagleFlight.attackStart(stage == 0) + 10) observer(l, p.target)
        // From the attack start on, the marker may be gone only after the strike is complete.
        check(age < EagleFlight.attackStart(stage == 0) || p.strikeComplete || marker?.isRemoved == false) {
            "Beacon disappeared before payload completion"
        }
        if (marker?.isRemoved == true) {
            check(p.strikeComplete) { "Beacon disappeared before actual impacts" }
            completedMarkers.putIfAbsent(stage, (l.gameTime - marker!!.callStartedAt) / 20.0)
        }
        // Counts planes not yet removed; anything above one fails, so maxPlanes can only end at 0
        // or 1.
        val live = l.allEntities.filterIsInstance<EagleEntity>().filter { !it.isRemoved }.count()
        maxPlanes = maxOf(maxPlanes, live)
        if (live > 1) check(false) { "Duplicate planes" }
        l.allEntities.filter { it is EagleBombEntity || it is EagleCannonRoundEntity }.forEach {
            seen += it.uuid
        }
        if (p.isRemoved) {
            // finishedAt is set once per pass, so the salvo checks run only on the first tick the
            // plane is gone.
            if (finishedAt < 0) {
                finishedAt = l.gameTime
                counts += p.fired
                // The airstrike must fire 6 bombs and the strafing run 100 rounds.
                check(p.fired == if (stage == 0) 6 else 100) {
                    "Aircraft removed before salvo: age=${p.age}, reason=${p.removalReason}, " +
                        "pos=${p.position()}, fired=${p.fired}, started=${p.startedAt}, now=${l.gameTime}"
                }
                check(seen.size == p.fired) { "Missing visible spawned projectiles ${seen.size}/${p.fired}" }
            }
            // Wait 30 ticks after the aircraft is gone, then clear the scene and run the next pass.
            if (l.gameTime - finishedAt > 30) {
                cleanup(l)
                if (stage == 0) { stage = 1; setup(l) } else {
                    prepared = false
                    finished = true
                    LOGGER.info("EAGLE_SCENE_SERVER_PASSED counts={}", counts)
                }
            }
        }
    }

    /**
     * Client ticks keep the scene steady, choose named captures and do the final checks once the
     * server side finishes.
     */
    @SubscribeEvent
    fun client(e: TickEvent.ClientTickEvent) {
        if (!enabled || e.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        // Works only with an integrated server, because setup is handed straight to it.
        val server = mc.server ?: return
        val player = mc.player ?: return
        // Close the pause menu whenever it opens so the integrated server keeps ticking.
        if (mc.screen is PauseScreen) {
            mc.setScreen(null)
            mc.mouseHandler.grabMouse()
        }
        // First-person view and slot 1 are forced every tick, so screenshots always show the same
        // view.
        mc.options.cameraType = CameraType.FIRST_PERSON
        player.inventory.selected = 1
        if (!requested) {
            requested = true
            // Render distance is lowered for the scene and restored at the end.
            oldRenderDistance = mc.options.renderDistance().get()
            mc.options.renderDistance().set(6)
            mc.options.broadcastOptions()
            Files.createDirectories(out.resolve("motion"))
            // World changes are handed to the server thread through execute, not made from the
            // client thread.
            server.execute { setup(server.overworld()) }
        }
        // frameCount counts client ticks on which the tracked plane is in the render list; the
        // final check requires more than 100.
        mc.level?.entitiesForRendering()?.filterIsInstance<EagleEntity>()
            ?.firstOrNull { it.uuid == entityId }?.let {
                frameCount++
                check(EagleRenderer.Model.parts.sumOf { it.size } > 40_000) { "Reviewed Eagle mesh missing" }
            }
        // Ticks relative to attack start; it is negative before a plane exists, because age is -1.
        val t = age - EagleFlight.attackStart(stage == 0)
        BeaconCallHud.label?.marker?.takeIf { it.uuid == marker?.uuid && it.hasArrived }
            ?.let { arrivedHudPasses += stage }
        // Each capture window spans three or four ticks, and the name is offered each tick, but
        // only the first is saved.
        val name = when {
            stage == 0 && t in 4..7 -> "07_空袭已抵达"
            stage == 1 && t in 4..7 -> "08_扫射已抵达"
            stage == 0 && t in 13..15 -> "01_空袭高速通场"
            stage == 0 && t in 20..22 -> "02_飞机实际投弹"
            stage == 0 && t in 27..29 -> "03_空袭飞越信标"
            stage == 1 && t in 9..11 -> "04_扫射沿投掷方向进入"
            stage == 1 && t in 25..27 -> "05_连续机炮扫射"
            stage == 1 && t in 39..41 -> "06_扫射结束拉升"
            else -> null
        }
        if (name != null && name !in captures) capture = name
        // Final checks run on every tick after finishing until the game stops; any failed check
        // throws before result.json is written.
        if (finished) {
            check(arrivedHudPasses == setOf(0, 1) && completedMarkers.size == 2) {
                "Arrival HUD or strike completion missing: hud=$arrivedHudPasses, completed=$completedMarkers"
            }
            // Each Eagle sound must have obtained a playback channel.
            check(EagleAudio.flybys >= 2 && EagleAudio.strafes >= 1 &&
                EagleAudio.allocated.containsAll(listOf(
                    "sfx_eagle_flyby", "sfx_eagle_strafe", "sfx_eagle_engine"))) {
                "Eagle sounds did not obtain playback channels: ${EagleAudio.allocated}"
            }
            check(frameCount > 100 &&
                counts == listOf(6, 100) &&
                maxPlanes == 1) { "Bad client scene: frames=$frameCount, shots=$counts, planes=$maxPlanes" }
            // The JSON is built by hand; `arrivals` prints as a bracketed list of doubles, which
            // is also valid JSON.
            Files.writeString(out.resolve("result.json"),
                "{\"passes\":2,\"actual_beacon_throws\":2,\"bombs\":${counts[0]},\"cannon_rounds\":${counts[1]}," +
                "\"max_simultaneous_aircraft\":$maxPlanes,\"client_frames\":$frameCount," +
                "\"flyby_sounds\":${EagleAudio.flybys},\"strafe_sounds\":${EagleAudio.strafes}," +
                "\"audio_channels_verified\":true,\"arrival_seconds\":$arrivals," +
                "\"render_distance_chunks\":6,\"arrived_hud_verified\":true,\"beacons_wait_for_impacts\":true," +
                "\"beacon_finish_seconds\":[${completedMarkers[0]},${completedMarkers[1]}]," +
                "\"scene_cleaned\":true}")
            LOGGER.info("EAGLE_CLIENT_PASSED captures={} frames={}", captures.size, frameCount)
            // Finish pending frame writes and restore the render distance before quitting.
            motionWriter.shutdown()
            // Waits up to 20 seconds for queued frames before the settings are restored and the
            // client stops.
            motionWriter.awaitTermination(20, TimeUnit.SECONDS)
            mc.options.renderDistance().set(oldRenderDistance)
            mc.options.broadcastOptions()
            mc.stop()
        }
    }
}
