/*
 * Runs a scripted client smoke test, but only when the system property
 * sbw_helldiver.clientSmokeTest is "true". The client tick handler counts ticks and, on its first
 * run, builds a scene on the integrated server through server.execute. It then moves the spectator
 * camera, takes screenshots and logs state at fixed ticks, spawns and damages a wreck, and at tick
 * 800 checks every gathered flag and counter before stopping the client. Server-side join handlers
 * record spawn velocities in concurrent maps that client-side checks compare against, and the
 * @Volatile wreck fields carry values between server tasks and the client tick.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.ClientRenderHandler
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.SentryCannonShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "sbw_helldiver", bus = Mod.EventBusSubscriber.Bus.FORGE, value = [Dist.CLIENT])
object ClientSmokeTest {
    /**
     * Set on the first counted tick so the scene is built once; ticks counts only client END ticks
     * where both the player and the integrated server exist, and every scheduled step keys off it.
     */
    private var started = false
    private var ticks = 0
    /**
     * Start time of the previous render frame; 0 means none has been seen, so no interval is
     * recorded yet.
     */
    private var lastFrameNanos = 0L
    /**
     * Cap UUIDs seen unsettled and settled; a cap can be in both, and the final check expects four
     * of each, one per pod.
     */
    private val airborneCaps = mutableSetOf<UUID>()
    private val landedCaps = mutableSetOf<UUID>()
    /**
     * Render-frame intervals in milliseconds, gathered only during the wreck window and summarised
     * at tick 800.
     */
    private val wreckFramesMs = mutableListOf<Double>()
    /**
     * Written by the tick-540 server task and read by the client tick and the server tick fixture.
     */
    @Volatile
    private var wreckId: UUID? = null
    /**
     * Server game time until which the wreck is held at 1 HP; -1 makes the fixture return at once,
     * because any game time is at least -1.
     */
    @Volatile
    private var holdWreckUntil = -1L
    /**
     * These flags are set by the per-tick wreck checks and must all be true at tick 800;
     * capturedNativeWreck limits the colour screenshot to one.
     */
    private var sawNativeWreck = false
    private var sawSpentPod = false
    private var capturedNativeWreck = false
    /**
     * Set by the tick-790 server task once the wreck entity is gone.
     */
    @Volatile
    private var wreckExpired = false

    @SubscribeEvent
    fun profileWreckFrames(event: TickEvent.RenderTickEvent) {
        if (!System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() ||
            event.phase != TickEvent.Phase.START
        ) return
        val now = System.nanoTime()
        // Frame times are kept only for client ticks 550 to 680, around the wreck kill;
        // nanoseconds divided by 1e6 give milliseconds, so 16,700,000 ns records 16.7.
        if (ticks in 550..680 && lastFrameNanos > 0L) {
            val elapsed = (now - lastFrameNanos) / 1_000_000.0
            wreckFramesMs += elapsed
            if (elapsed > 80.0) {
                LOGGER.info("WRECK_LONG_FRAME: clientTick={}, ms={}", ticks, elapsed)
            }
        }
        // Updated on every frame, even outside the window, so the first frame inside it already
        // has a valid predecessor.
        lastFrameNanos = now
    }

    @SubscribeEvent
    fun cannonJoin(event: EntityJoinLevelEvent) {
        // Only server-side shells are recorded, keyed by entity id, so the client copy can be
        // compared with the velocity the server gave it.
        if (!System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() ||
            event.level.isClientSide
        ) return
        (event.entity as? SentryCannonShellEntity)?.let {
            cannonSpawnMotion[it.id] = it.deltaMovement
        }
    }

    /**
     * Checks up to eight distinct shells. It returns quietly while the shell has no decoded spawn
     * motion and throws if the server recorded none for that id. It then tests three lerpMotion
     * updates: an update clamped to ±3.9 per axis must leave the exact velocity unchanged, a
     * float-rounded update must be accepted, and a final update restores the exact velocity.
     * Example: with x = 5.2 the clamped update sends 3.9, and deltaMovement must still read 5.2.
     * When every axis is already within ±3.9, the clamped update equals the exact velocity and
     * this check passes trivially.
     */
    fun verifyCannonSpawn(shell: SentryCannonShellEntity) {
        if (checkedCannonSpawns.size >= 8 || shell.id in checkedCannonSpawns) return
        val decoded = shell.initialSpawnMotion ?: return
        val expected = cannonSpawnMotion[shell.id] ?: error("Missing server cannon spawn")
        // The decoded spawn motion must match the server's almost exactly, and the shell's gravity
        // must be 0.03.
        check(decoded.distanceTo(expected) < 1e-9 &&
            abs(shell.customGravity - 0.03f) < 1e-8)

        val exact = shell.deltaMovement
        shell.lerpMotion(
            exact.x.coerceIn(-3.9, 3.9),
            exact.y.coerceIn(-3.9, 3.9),
            exact.z.coerceIn(-3.9, 3.9),
        )
        check(shell.deltaMovement == exact) { "Cannon accepted vanilla's clipped velocity update" }

        // Float rounding shifts each component by far less than the 2e-6 tolerance for velocities
        // of a few blocks per tick, so this update must be taken as real motion.
        shell.lerpMotion(exact.x.toFloat().toDouble(), exact.y.toFloat().toDouble(),
            exact.z.toFloat().toDouble())
        check(shell.deltaMovement.distanceTo(exact) < 2e-6) {
            "Native full-speed motion sync was rejected"
        }
        // Puts the exact server velocity back so the test leaves the shell's flight unchanged.
        shell.lerpMotion(exact.x, exact.y, exact.z)
        checkedCannonSpawns += shell.id
        // The pass line is logged once, when the set first reaches eight.
        if (checkedCannonSpawns.size == 8) {
            LOGGER.info("CANNON_SPAWN_MOTION_PASSED: eight real shells use exact velocity/gravity, ignore clipped updates and accept native full-motion sync")
        }
    }
    private val cannonSpawnMotion = ConcurrentHashMap<Int, Vec3>()
    private val checkedCannonSpawns = mutableSetOf<Int>()

    // Keeps the destroyed test wreck at 1 HP for a short window so its wreck state can be observed.
    @SubscribeEvent
    fun holdWreckMaterialFixture(event: TickEvent.ServerTickEvent) {
        if (!System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() ||
            event.phase != TickEvent.Phase.END
        ) {
            return
        }
        val level = Minecraft.getInstance().singleplayerServer?.overworld() ?: return
        // Nothing happens until tick 550 sets the deadline to gameTime + 12, so the wreck is
        // pinned for 12 server ticks.
        if (level.gameTime >= holdWreckUntil) return
        (wreckId?.let(level::getEntity) as? SentryHellpodEntity)?.let {
            if (it.phase == AbstractHellpodEntity.Phase.DESTROYED) it.health = 1f
        }
    }

    /**
     * Log counts per side, where true means client and false means server, capped at eight lines
     * each.
     */
    private val bulletJoins = mutableMapOf<Boolean, Int>()
    /**
     * Server-side sentry bullet velocities by entity id; new entries stop once the map holds 64.
     */
    val bulletSpawnMotion = ConcurrentHashMap<Int, Vec3>()

    @SubscribeEvent
    fun bulletJoin(event: EntityJoinLevelEvent) {
        // Unlike cannonJoin, this handler runs on both sides: the server records motion and both
        // sides log.
        if (!System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() ||
            event.entity.type != ModEntities.SENTRY_BULLET.get()
        ) {
            return
        }
        if (!event.level.isClientSide && bulletSpawnMotion.size < 64) {
            bulletSpawnMotion[event.entity.id] = event.entity.deltaMovement
        }
        val count = bulletJoins[event.level.isClientSide] ?: 0
        if (count >= 8) return
        bulletJoins[event.level.isClientSide] = count + 1
        LOGGER.info(
            "BULLET_SPAWN_CHECK client={}: id={} pos={} velocity={}",
            event.level.isClientSide, event.entity.id, event.entity.position(), event.entity.deltaMovement
        )
    }

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        if (!System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() || event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return
        val server = mc.singleplayerServer ?: return
        // The scene setup is queued on the server thread, so it runs after this client tick rather
        // than inside it.
        if (!started) {
            started = true
            mc.options.hideGui = true
            server.execute {
                val level = server.overworld()
                // Sentries last 400 ticks and caps 600, so pods, caps and the wreck expire before
                // the final check at tick 800.
                HelldiversConfig.sentryLifetimeTicks.set(400)
                HelldiversConfig.burialDepth.set(5.45)
                HelldiversConfig.capLifetimeTicks.set(600)
                // Clears any caps already in the test box, so the cap counts cover only the pods
                // spawned below.
                level.getEntitiesOfClass(HellpodCapEntity::class.java, AABB(500.0, 250.0, 500.0, 540.0, 300.0, 540.0))
                    .forEach { it.discard() }
                level.setDayTime(1_000L)
                // Lays a 33 by 30 bedrock floor at y 256; flag 2 sends the block changes to
                // clients.
                for (x in 503..535) for (z in 507..536) {
                    level.setBlock(BlockPos(x, 256, z), Blocks.BEDROCK.defaultBlockState(), 2)
                }
                val pods = listOf(
                    ModEntities.MACHINE_GUN_SENTRY.get(),
                    ModEntities.GATLING_SENTRY.get(),
                    ModEntities.ROCKET_SENTRY.get(),
                    ModEntities.AUTOCANNON_SENTRY.get(),
                )
                // Drops four pods from y 290 at x 510.5, 516.5, 522.5 and 528.5. Each gets a husk
                // target at z 528.5 that has no AI, takes no damage and does not fall, so it stays
                // put. The first husk is shifted 4 blocks in x and 2 up.
                pods.forEachIndexed { index, type ->
                    val ground = type.create(level) as SentryHellpodEntity
                    ground.setOwnerUUID(player.uuid)
                    val x = 510.5 + index * 6.0
                    ground.moveTo(x, 290.0, 512.5, 0f, 0f)
                    level.addFreshEntity(ground)

                    val husk = EntityType.HUSK.create(level) as Husk
                    husk.setNoAi(true)
                    husk.setInvulnerable(true)
                    husk.setNoGravity(true)
                    husk.moveTo(
                        x + if (index == 0) 4.0 else 0.0,
                        257.0 + if (index == 0) 2.0 else 0.0,
                        528.5,
                        0f,
                        0f,
                    )
                    level.addFreshEntity(husk)
                }
                // The player becomes a spectator and is moved to the overview camera, which tick
                // 460 returns to.
                server.playerList.getPlayer(player.uuid)?.apply {
                    gameMode.changeGameModeForPlayer(GameType.SPECTATOR)
                    teleportTo(level, 519.5, 263.0, 537.0, 180f, 18f)
                }
                LOGGER.info("CLIENT_SMOKE_STARTED")
            }
        }
        // The mouse is released on every counted tick.
        mc.mouseHandler.releaseMouse()
        ticks++
        if (ticks in 80..400) {
            ClientRenderHandler.setBulletRenderOffset(player.eyePosition.add(50.0, 20.0, -30.0))
        }
        val level = mc.level
        // Caps are sorted on every tick, so the sets gather every cap the client ever rendered in
        // each state.
        val caps = level!!.entitiesForRendering()
            .filterIsInstance<HellpodCapEntity>()
        caps.forEach { if (it.settled) landedCaps += it.uuid else airborneCaps += it.uuid }

        // Camera moves are queued on the server at fixed ticks to frame each phase of the scene.
        if (ticks == 150) server.execute {
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(server.overworld(), 515.2, 261.0, 519.0, 145f, 24f)
        }
        if (ticks == 205) server.execute {
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(server.overworld(), 511.45, 257.38, 513.9, 147f, 4f)
        }
        if (ticks == 240) server.execute {
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(server.overworld(), 513.2, 257.05, 514.6, -90f, 0f)
        }
        if (ticks == 265) server.execute {
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(server.overworld(), 526.8, 260.0, 516.8, 130f, 20f)
        }
        if (ticks == 335) server.execute {
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(server.overworld(), 525.5, 257.35, 512.0, -90f, -5f)
        }
        if (ticks == 460) server.execute {
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(server.overworld(), 519.5, 263.0, 537.0, 180f, 18f)
        }
        // At each listed tick, saves sentry_test_<tick>.png and logs pod states, the sound
        // timeline and the caps seen this tick.
        if (ticks in listOf(65, 75, 105, 180, 220, 250, 310, 350, 365, 375, 530, 760)) {
            Screenshot.grab(mc.gameDirectory, "sentry_test_$ticks.png", mc.mainRenderTarget) {
                LOGGER.info("CLIENT_SMOKE_SCREENSHOT: {}", it.string)
            }
            val pods = mc.level!!.entitiesForRendering()
                .filterIsInstance<SentryHellpodEntity>()
            LOGGER.info(
                "CLIENT_SMOKE_STATE {}: {}",
                ticks,
                pods.map { "${it.profile.id}:${it.phase}:age=${it.phaseAge}:reload=${it.reloading}:clip=${it.clipRemaining}" }
            )
            LOGGER.info(
                "CLIENT_SMOKE_AUDIO {}: {}",
                ticks,
                SoundTimeline.debugReport()
            )
            LOGGER.info(
                "CLIENT_SMOKE_CAPS {}: {}",
                ticks,
                caps.map { "${it.uuid}:settled=${it.settled}:pos=${it.position()}" }
            )
        }
        // Spawns an already-landed autocannon pod to be destroyed into a wreck.
        if (ticks == 540) server.execute {
            // The pod is saved to NBT, given the ACTIVE phase, a rest height and a released cap,
            // then reloaded, so it appears already landed and deployed without a drop.
            val level = server.overworld()
            val wreck = ModEntities.AUTOCANNON_SENTRY.get().create(level) as SentryHellpodEntity
            wreck.moveTo(520.5, 257.0955884, 522.5, 0f, 0f)
            val tag = CompoundTag()
            wreck.saveWithoutId(tag)
            tag.putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
            tag.putDouble("HellpodRestY", wreck.y)
            tag.putBoolean("HellpodCapReleased", true)
            wreck.load(tag)
            level.addFreshEntity(wreck)
            // The id is published so the client tick and the server fixture can find this entity.
            wreckId = wreck.uuid
            server.playerList.getPlayer(player.uuid)
                ?.teleportTo(level, 521.8, 258.5, 526.8, 165f, 15f)
        }
        // A 100-damage player attack must leave the pod a wreck at exactly 1 HP; the 12-tick hold
        // then keeps it there while it is observed.
        if (ticks == 550) server.execute {
            val level = server.overworld()
            val wreck = requireNotNull(wreckId)
                .let(level::getEntity) as SentryHellpodEntity
            val sources = level.damageSources()
            val attacker = requireNotNull(server.playerList.getPlayer(player.uuid))
            wreck.hurt(sources.playerAttack(attacker), 100f)
            check(wreck.isWreck && wreck.health == 1f)
            holdWreckUntil = level.gameTime + 12L
        }
        // Checks the client copy of the wreck on every tick after it is spawned, and skips this
        // while it has not yet been rendered.
        wreckId?.let { uuid ->
            val wreck = mc.level!!.entitiesForRendering()
                .filterIsInstance<SentryHellpodEntity>()
                .firstOrNull { it.uuid == uuid }
            // While DESTROYED, the wreck must be at or below 1 HP and neither firing nor
            // reloading. The colour screenshot waits until the renderer reports its intact-pod
            // pass.
            if (wreck?.phase == AbstractHellpodEntity.Phase.DESTROYED) {
                check(wreck.isWreck && wreck.health <= 1f &&
                    !wreck.firingRecently && !wreck.reloading)
                sawNativeWreck = true
                if (!capturedNativeWreck && HellpodRenderer.checkedIntactPodPass) {
                    capturedNativeWreck = true
                    Screenshot.grab(
                        mc.gameDirectory,
                        "sentry_wreck_pod_color.png",
                        mc.mainRenderTarget,
                    ) {
                        LOGGER.info("WRECK_POD_COLOR_SCREENSHOT: {}", it.string)
                    }
                }
            }
            // Once SPENT, the pod is no longer a wreck, is back at 120 HP and has a bounding box
            // under 0.14 high.
            if (wreck?.phase == AbstractHellpodEntity.Phase.SPENT) {
                check(!wreck.isWreck && wreck.health == 120f &&
                    wreck.boundingBox.ysize < 0.14)
                sawSpentPod = true
            }
        }
        if (ticks == 610) Screenshot.grab(
            mc.gameDirectory,
            "sentry_native_wreck.png",
            mc.mainRenderTarget,
        ) {
            LOGGER.info("WRECK_SCREENSHOT: {}", it.string)
        }
        // At tick 790 the server reports whether the wreck entity is gone; with no wreck id the
        // result is false.
        if (ticks == 790) server.execute {
            wreckExpired = wreckId?.let { server.overworld().getEntity(it) == null } ?: false
        }
        if (ticks == 800) {
            // One prepared wreck texture is expected for each non-supply profile.
            check(HellpodRenderer.checkedWreckTextureCache &&
                WreckTextureCache.preparedTextures.size ==
                AssetCatalog.profiles.values.count { !it.isSupply })
            check(wreckFramesMs.isNotEmpty())
            // The median is element size/2 of the sorted list, and p99 is element
            // min(floor(size*0.99), lastIndex); with 130 frames these are elements 65 and 128.
            val ordered = wreckFramesMs.sorted()
            LOGGER.info(
                "WRECK_FRAME_PROFILE: frames={}, medianMs={}, p99Ms={}, maxMs={}",
                ordered.size,
                ordered[ordered.size / 2],
                ordered[minOf((ordered.size * 0.99).toInt(), ordered.lastIndex)],
                ordered.last(),
            )
            // Requires eight verified cannon spawns and 24 checked shell vertices from the
            // renderer.
            check(checkedCannonSpawns.size >= 8 &&
                SentryCannonShellRenderer.checkedVertices == 24) {
                "Cannon sync/geometry regressions were not exercised"
            }
            // Turns off the bullet render offset before the tracer checks.
            ClientRenderHandler.setBulletRenderOffset(null)
            check(SentryBulletRenderer.checkedVertices == 24) {
                "Live tracer geometry was not verified"
            }
            check(SentryBulletRenderer.checkedSpawnMotion.size >= 8) {
                "Full-speed bullet spawn motion was not verified"
            }
            check(HellpodCapRenderer.Model.instance != null) {
                "Independent cap geometry was not loaded"
            }
            // Exactly four caps must have been seen airborne and landed, and none may still be
            // rendered, since their 600-tick lifetime has passed.
            check(airborneCaps.size == 4 && landedCaps.size == 4 && caps.isEmpty()) {
                "Cap lifecycle failed: airborne=${airborneCaps.size}, landed=${landedCaps.size}, remaining=${caps.size}"
            }
            // Three distinct keys must appear in the created and grounded maps, with three
            // rendered entries.
            check(CasingParticle.created.keys.size == 3 &&
                CasingParticle.grounded.keys.size == 3 &&
                CasingParticle.rendered.size == 3) {
                "Casing particles failed: created=${CasingParticle.created}, " +
                    "landed=${CasingParticle.grounded}, rendered=${CasingParticle.rendered}"
            }
            LOGGER.info(
                "CLIENT_CASINGS_PASSED: created={}, landed={}, rendered={}",
                CasingParticle.created,
                CasingParticle.grounded,
                CasingParticle.rendered,
            )
            // Requires at least 20 machine-gun cases thrown and 10 rendered exit comparisons.
            check(CasingParticle.machineGunThrown >= 20 &&
                HellpodRenderer.checkedMachineGunShellShots >= 10) {
                "MG exit/trajectory was not verified"
            }
            LOGGER.info(
                "MG_EJECTION_PASSED: {} cases cleared receiver; {} live rendered exit comparisons",
                CasingParticle.machineGunThrown,
                HellpodRenderer.checkedMachineGunShellShots,
            )
            check(CasingParticle.cannonThrown >= 10) {
                "Cannon cases were not thrown clear of their port"
            }
            LOGGER.info(
                "CANNON_EJECTION_PASSED: {} cases rose and moved clear of the top port",
                CasingParticle.cannonThrown,
            )
            // Combines the wreck observations made here with the renderer's closed-pose and
            // intact-colour flags.
            check(sawNativeWreck && sawSpentPod && wreckExpired &&
                HellpodRenderer.checkedDestroyedPose &&
                HellpodRenderer.checkedIntactPodPass) {
                "Wreck visual check: sawWreck=$sawNativeWreck sawSpent=$sawSpentPod " +
                    "expired=$wreckExpired closedPose=" +
                    HellpodRenderer.checkedDestroyedPose +
                    " intactColor=" +
                    HellpodRenderer.checkedIntactPodPass
            }
            LOGGER.info(
                "SENTRY_NATIVE_WRECK_CLIENT_PASSED: native 1HP wreck burns and self-explodes; original-color pod renders separately; turret removed, eight iris blades closed, pod expires ten seconds later"
            )
            // Audio checks are handed to the sound timeline before the final pass lines are
            // logged.
            SoundTimeline.verifySmokeTest()
            LOGGER.info(
                "CLIENT_SMOKE_PASSED: 4 physical caps flew, landed and expired; cap audio, delayed cannon layers, fire stops and loop cleanup"
            )
            LOGGER.info("CLIENT_SMOKE_COMPLETE: {}", SoundTimeline.debugReport())
            // Reached only if every check passed, since any failing check throws first; the client
            // then shuts down.
            mc.stop()
        }
    }
}
