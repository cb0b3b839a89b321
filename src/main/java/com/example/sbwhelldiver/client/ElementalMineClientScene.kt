/*
 * Runs an unattended client-side smoke test of the elemental mine effects, but only when the
 * sbw_helldiver.elementalSmokeTest property is set. On the first usable client tick it prepares
 * the integrated server's overworld. From then on the server tick walks a numbered stage machine
 * that drops minefield pods, detonates single mines, spawns an EMS field and a flame sentry, and
 * moves the camera. The GUI render hook reads the same stage and start tick and grabs named
 * screenshots inside set windows. Once finished is set, the client tick checks that the required
 * captures exist, writes client_passed.txt and stops the game; the volatile fields carry this
 * shared state between the server and client threads.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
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

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object ElementalMineClientScene {
    /**
     * Kotlin's toBoolean on a missing (null) property gives false, so every handler below returns
     * at once in normal play.
     */
    private val enabled = System.getProperty("sbw_helldiver.elementalSmokeTest").toBoolean()
    /**
     * Lazy, so the capture property is only read once the test runs; Path.of throws if that
     * property is absent.
     */
    private val out by lazy { Path.of(System.getProperty("sbw_helldiver.elementalCapture")) }
    /**
     * Scene points: stages 1 and 2 drop pods at the first two, and stages 3 and 4 detonate single
     * mines at the last two; setup lays a floor around each one.
     */
    private val firePod = Vec3(1610.5, 257.0, 1610.5)
    private val gasPod = Vec3(1660.5, 257.0, 1610.5)
    private val fireFx = Vec3(1610.5, 257.0, 1660.5)
    private val gasFx = Vec3(1640.5, 257.0, 1660.5)
    /**
     * Set on the first usable client tick so that setup is scheduled only once; only the client
     * thread touches it.
     */
    private var launched = false

    /**
     * These are written on the server thread and read by the client tick and render hooks. ready
     * gates both until setup is done, stage and started fix the script position and its age, focus
     * is the point the client keeps looking at, podId is the dispenser the render hook watches,
     * and finished ends the run.
     */
    @Volatile private var ready = false
    @Volatile private var stage = 0
    @Volatile private var started = 0L
    @Volatile private var focus = firePod.add(0.0, 1.2, 0.0)
    @Volatile private var podId: UUID? = null
    @Volatile private var finished = false
    /**
     * Client ticks since setup, checked against the 1900-tick timeout.
     */
    private var ticks = 0
    /**
     * UUIDs of the stage 7 flame sentry and its zombie target, used by the stage 8 teleport,
     * logging and render lookup.
     */
    private var flameId: UUID? = null
    private var flameTargetId: UUID? = null

    /**
     * Names of the screenshots already taken. Each name is added only once, which both prevents
     * repeat grabs and is what the finish check tests.
     */
    private val captures = mutableSetOf<String>()
    /**
     * One entry per minefield pod that passed its 48-mine check, written to the result file.
     */
    private val counts = mutableListOf<Int>()

    /**
     * Teleports the first player to at and sets yaw and pitch to look from the eye at target, also
     * storing target in focus so the client keeps re-aiming there. Example: at = firePod+(4,2,-5)
     * and target = firePod+(0,1.3,0) give d.x = -4 and d.z = 5, so yaw = atan2(4, 5) ≈ 38.7
     * degrees; a target below the eye gives a positive pitch, which faces down.
     */
    private fun camera(l: ServerLevel, at: Vec3, target: Vec3) {
        focus = target
        val p = l.server.playerList.players.first()
        val d = target.subtract(at.add(0.0, p.getEyeHeight().toDouble(), 0.0))
        p.teleportTo(l, at.x, at.y, at.z, Math.toDegrees(Math.atan2(-d.x, d.z)).toFloat(),
            -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())).toFloat())
    }

    /**
     * Clears podId first, so the render hook stops matching the previous dispenser until stage 1
     * or 2 finds the new one. It then places a stratagem marker 0.01 above the point, configured
     * with the given id and owned by the first player.
     */
    private fun drop(l: ServerLevel, id: String, at: Vec3) {
        podId = null
        val m = ModEntities.STRATAGEM_MARKER.get().create(l)!!
        m.moveTo(at.add(0.0, 0.01, 0.0))
        m.configure(ResourceLocation("sbw_helldiver", id), 60,
            l.server.playerList.players.first().uuid, Direction.UP, 257.0)
        l.addFreshEntity(m)
    }

    /**
     * Stamps the stage and the game time it began; every stage wait and every render capture
     * window is measured as gameTime minus started.
     */
    private fun state(l: ServerLevel, n: Int) {
        stage = n; started = l.gameTime
    }

    @SubscribeEvent
    fun client(e: TickEvent.ClientTickEvent) {
        // Only the END phase runs, so this fires once per client tick.
        if (!enabled || e.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        val p = mc.player ?: return
        val s = mc.singleplayerServer ?: return
        // Stops the unattended window from pausing when it loses focus; a loading overlay or a
        // pause still skips the tick.
        mc.options.pauseOnLostFocus = false
        if (mc.overlay != null || mc.isPaused) return
        if (!launched) {
            launched = true
            // Screenshots are grabbed under the screenshots folder of out, so that folder has to
            // exist before the first capture.
            Files.createDirectories(out.resolve("screenshots"))
            mc.options.hideGui = false
            mc.options.gamma().set(1.0)
            mc.options.fov().set(62)
            mc.options.guiScale().set(2)
            mc.options.framerateLimit().set(60)
            // Applies the new GUI scale and display settings before any frame is captured.
            mc.resizeDisplay()
            // World setup runs on the server thread. ready is set only at its end, so the client
            // and server handlers wait until the world is prepared.
            s.execute {
                val l = s.overworld()
                // Chunks 98 to 106 span blocks 1568 to 1711, which covers every scene point's
                // floor of plus or minus 22 blocks (1588 to 1682), so nothing unloads mid-scene.
                for (x in 98 until 107) for (z in 98 until 107) {
                    l.setChunkForced(x, z, true)
                    l.getChunk(x, z)
                }
                // Discards every non-player entity in the scene box, so only entities spawned by
                // the script remain.
                l.getEntities(null as Entity?, AABB(1570.0, 250.0, 1570.0, 1690.0, 320.0, 1690.0)) { it !is Player }
                    .forEach { it.discard() }
                // Spawning off, daylight cycle stopped at time 6000 and clear weather keep every
                // frame lit the same and free of stray mobs.
                l.gameRules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, s)
                l.gameRules.getRule(GameRules.RULE_DAYLIGHT).set(false, s)
                l.setDayTime(6000)
                l.setWeatherParameters(100000, 0, false, false)

                // Floor under each scene point with a line every 5 blocks.
                for (c in listOf(firePod, gasPod, fireFx, gasFx)) for (x in -22..22) for (z in -22..22) {
                    // Flag 2 sends the change to clients without neighbour updates. Offsets
                    // divisible by 5 become red wool lines; this includes 0 and negatives such as
                    // -15, because Kotlin's remainder is then 0, so one line always runs under the
                    // scene point.
                    l.setBlock(
                        BlockPos.containing(c.add(x.toDouble(), -1.0, z.toDouble())),
                        if (x % 5 == 0 || z % 5 == 0) Blocks.RED_WOOL.defaultBlockState()
                        else Blocks.WHITE_CONCRETE.defaultBlockState(),
                        2
                    )
                }
                s.playerList.getPlayer(p.uuid)!!.setGameMode(GameType.SPECTATOR)
                camera(l, firePod.add(4.0, 2.0, -5.0), firePod.add(0.0, 1.3, 0.0))
                // Effects-only mode skips the minefield pods and goes straight to stage 3 with an
                // incendiary mine detonated at fireFx. Otherwise the incendiary minefield is
                // dropped at firePod and stage 1 waits for it.
                if (System.getProperty("sbw_helldiver.elementalEffectsOnly").toBoolean()) {
                    val mine = ModEntities.INCENDIARY_MINE.get().create(l)!!
                    mine.setPos(fireFx)
                    l.addFreshEntity(mine)
                    mine.detonate()
                    camera(l, fireFx.add(6.0, 1.2, -7.0), fireFx.add(0.0, 0.5, 0.0))
                    state(l, 3)
                } else {
                    drop(l, "incendiary_minefield", firePod)
                    state(l, 1)
                }
                ready = true
                LOGGER.info("ELEMENTAL_SCENE_READY four separated boards, spectator, grid=5m")
            }
        }
        if (!ready) return

        // Counts ticks for the timeout, then re-aims at focus with the same yaw and pitch formula
        // as camera(). Setting yRotO and xRotO as well leaves nothing to interpolate between
        // frames.
        ticks++
        val d = focus.subtract(p.eyePosition)
        p.setYRot(Math.toDegrees(Math.atan2(-d.x, d.z)).toFloat())
        p.yRotO = p.yRot
        p.setXRot(-Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())).toFloat())
        p.xRotO = p.xRot

        // Runs once the server sets finished. check throws, failing the run, if the area-effect
        // shaders are not ready or a required capture is missing. The effects-only list drops the
        // two pod-opening shots, and the effects0336 property adds the EMS and flame shots.
        if (finished) {
            val needed = if (System.getProperty("sbw_helldiver.elementalEffectsOnly").toBoolean())
                listOf("ground_fire", "gas_cloud", "gas_inside", "status_icons")
            else listOf("fire_open", "gas_open", "ground_fire", "gas_cloud", "gas_inside", "status_icons")
            check(AreaEffectRenderTypes.isReady() && captures.containsAll(needed)) {
                "Missing shader or capture: $captures"
            }
            if (System.getProperty("sbw_helldiver.effects0336").toBoolean()) {
                check(captures.containsAll(listOf("ems_field", "flame_jet"))) { "Updated effects did not render: $captures" }
            }
            // The result file lists the mine counts, shader state and captured names; mc.stop then
            // ends the client.
            Files.writeString(out.resolve("client_passed.txt"),
                "payload_counts=$counts\nshaders_ready=${AreaEffectRenderTypes.isReady()}\nimages=$captures\n")
            LOGGER.info("ELEMENTAL_SCENE_CLIENT_PASSED counts={} shaders=true images={}", counts, captures)
            mc.stop()
        }
        // 1900 client ticks is about 95 seconds at 20 ticks per second; going past it throws and
        // reports the current stage.
        check(ticks <= 1900) { "Elemental scene timed out stage=$stage" }
    }

    @SubscribeEvent
    fun server(e: TickEvent.ServerTickEvent) {
        // Runs only between setup and finished; age counts server ticks since the current stage
        // began.
        if (!enabled || !ready || finished || e.phase != TickEvent.Phase.END) return
        val l = e.server.overworld()
        val age = l.gameTime - started
        when (stage) {
            1, 2 -> {
                val c = if (stage == 1) firePod else gasPod
                val pod = l.getEntitiesOfClass(MineDispenserEntity::class.java,
                    AABB(c, c).inflate(5.0)).firstOrNull()
                // Published every tick so the render hook can find the same dispenser on the
                // client.
                podId = pod?.uuid
                // Advances only once the pod is ACTIVE, has spread for at least 60 ticks and the
                // stage is at least 300 ticks old; otherwise this repeats on the next tick.
                if (pod != null && pod.phase == AbstractHellpodEntity.Phase.ACTIVE &&
                    pod.spreadAge >= 60 && age >= 300
                ) {
                    // Counts only mines within 22 blocks whose dispenserId is this pod's.
                    val mines = l.getEntitiesOfClass(AntiPersonnelMineEntity::class.java,
                        AABB(c, c).inflate(22.0)) { it.dispenserId == pod.uuid }
                    // Wait until all 48 mines of this pod have settled and armed.
                    if (mines.size != 48 || mines.any { !(it.settled && it.armed) }) return
                    counts.add(mines.size)
                    // After the fire pod, the camera and the next drop move to gasPod. After the
                    // gas pod, a no-AI cow with 500 health goes half a block from fireFx, and an
                    // incendiary mine there is triggered by 1 point of generic damage.
                    if (stage == 1) {
                        camera(l, gasPod.add(4.0, 2.0, -5.0), gasPod.add(0.0, 1.3, 0.0))
                        drop(l, "gas_minefield", gasPod)
                        state(l, 2)
                    } else {
                        val safe = EntityType.COW.create(l)!!
                        safe.setNoAi(true)
                        safe.setPos(fireFx.add(0.5, 0.0, 0.0))
                        safe.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 500.0
                        safe.health = 500.0f
                        l.addFreshEntity(safe)
                        val m = ModEntities.INCENDIARY_MINE.get().create(l)!!
                        m.setPos(fireFx)
                        l.addFreshEntity(m)
                        m.hurt(l.damageSources().generic(), 1.0f)
                        camera(l, fireFx.add(6.0, 1.2, -7.0), fireFx.add(0.0, 0.5, 0.0))
                        state(l, 3)
                    }
                }
            }
            // Stage 3 waits 150 ticks for the fire shot, then does the same with a gas mine one
            // block from another cow, detonated directly, and pulls the camera back.
            3 -> if (age > 150) {
                val safe = EntityType.COW.create(l)!!
                safe.setNoAi(true)
                safe.setPos(gasFx.add(1.0, 0.0, 0.0))
                safe.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 500.0
                safe.health = 500.0f
                l.addFreshEntity(safe)
                val m = ModEntities.GAS_MINE.get().create(l)!!
                m.setPos(gasFx)
                l.addFreshEntity(m)
                m.detonate()
                camera(l, gasFx.add(7.0, 1.5, -8.0), gasFx.add(0.0, 0.9, 0.0))
                state(l, 4)
            }
            // After 100 ticks the view moves from just north of the gas mine, looking south
            // through the cloud.
            4 -> if (age > 100) {
                // Camera moves inside the gas cloud.
                camera(l, gasFx.add(0.0, 0.0, -1.0), gasFx.add(0.0, 1.4, 5.0))
                state(l, 5)
            }
            // After 70 ticks: creative mode, a wider view, and five mod effects for 200 ticks at
            // amplifier 0 with particles and icons shown, so stage 6 can capture the status icons.
            5 -> if (age > 70) {
                val p = e.server.playerList.players.first()
                p.setGameMode(GameType.CREATIVE)
                camera(l, gasFx.add(10.0, 2.0, -9.0), gasFx.add(0.0, 1.0, 0.0))
                for (status in listOf(ModEffects.GAS, ModEffects.CONFUSION, ModEffects.BURNING,
                    ModEffects.PANIC, ModEffects.STUN)) {
                    p.addEffect(MobEffectInstance(status.get(), 200, 0, false, true, true))
                }
                state(l, 6)
            }
            // Clears the effects after 80 ticks; only with effects0336 set does the script
            // continue to the EMS and flame scenes, otherwise it finishes here.
            6 -> if (age > 80) {
                e.server.playerList.players.first().removeAllEffects()
                if (System.getProperty("sbw_helldiver.effects0336").toBoolean()) {
                    e.server.playerList.players.first().setGameMode(GameType.SPECTATOR)
                    MortarFieldEntity.create(l, firePod, MortarFieldEntity.Kind.EMS)
                    camera(l, firePod.add(10.0, 2.0, -11.0), firePod.add(0.0, 1.1, 0.0))
                    state(l, 7)
                } else {
                    finished = true
                }
            }
            7 -> if (age > 90) {
                val entity = ModEntities.FLAME_SENTRY.get().create(l)!! as SentryHellpodEntity
                // Places the sentry below gasPod's height by the burial depth, raised by its
                // profile's pod height.
                val at = gasPod.add(0.0, -HelldiversConfig.effectiveBurialDepth() + entity.profile.podHeight.toDouble(), 0.0)
                entity.setPos(at)
                // Round-trips the entity through NBT to override its state: DEPLOYING with the
                // phase counter at deployTicks - 1, cap released and rest Y at the spawn height.
                val tag = CompoundTag()
                entity.saveWithoutId(tag)
                tag.putInt("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal)
                tag.putInt("HellpodPhaseTicks", entity.deployTicks - 1)
                tag.putDouble("HellpodRestY", at.y)
                tag.putBoolean("HellpodCapReleased", true)
                entity.load(tag)
                l.addFreshEntity(entity)
                flameId = entity.uuid

                // A no-AI zombie with 2000 health, 18 blocks south of gasPod, is kept by UUID as
                // the flame target.
                val victim = EntityType.ZOMBIE.create(l)!!
                victim.setNoAi(true)
                victim.setPos(gasPod.add(0.0, 0.0, 18.0))
                victim.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 2000.0
                victim.health = 2000.0f
                l.addFreshEntity(victim)
                flameTargetId = victim.uuid
                camera(l, gasPod.add(20.0, 3.5, 13.0), gasPod.add(0.0, 2.0, 13.0))
                state(l, 8)
            }
            // Stage 8 lasts until age 345, after which finished lets the client verify and stop.
            8 -> if (age > 345) finished = true
        }

        // Camera positions for the flame sentry scene.
        if (stage == 8 && age == 170L) {
            camera(l, gasPod.add(-20.0, 3.5, 13.0), gasPod.add(0.0, 2.0, 13.0))
        }
        // Each camera switch fires on exactly one tick, because age rises by one per server tick
        // and is compared with ==.
        if (stage == 8 && age == 230L) {
            camera(l, gasPod.add(4.0, 11.0, -3.0), gasPod.add(8.0, 1.5, 12.0))
        }
        if (stage == 8 && age == 290L) {
            camera(l, gasPod.add(-3.0, 3.0, -5.0), gasPod.add(12.0, 1.5, 18.0))
        }

        // Move the target to the side of the sentry.
        if (stage == 8 && age == 90L) {
            (l.getEntity(flameTargetId ?: UUID.randomUUID()))?.teleportTo(gasPod.x + 12.0, gasPod.y, gasPod.z + 18.0)
        }
        // A missing id falls back to a fresh random UUID, which no loaded entity is expected to
        // have, so the lookups give null and the log prints nulls. This runs on the same tick the
        // target is moved to +12, +18 from gasPod.
        if (stage == 8 && age == 90L) {
            LOGGER.info(
                "FLAME_EFFECT_SCENE phase={} state={} ammo={}",
                (l.getEntity(flameId ?: UUID.randomUUID()) as? SentryHellpodEntity)?.phase,
                (l.getEntity(flameId ?: UUID.randomUUID()) as? SentryHellpodEntity)?.flameState,
                (l.getEntity(flameId ?: UUID.randomUUID()) as? SentryHellpodEntity)?.getGunData("Main")?.ammo?.get())
        }
    }

    /**
     * Set.add returns false for names already taken, so each screenshot is grabbed at most once
     * even though the render hook calls this every frame inside its window.
     */
    private fun capture(name: String) {
        if (!captures.add(name)) return
        Screenshot.grab(out.toFile(), "$name.png", Minecraft.getInstance().mainRenderTarget) {}
    }

    @SubscribeEvent
    fun render(e: RenderGuiEvent.Post) {
        if (!enabled || !ready || finished) return
        val mc = Minecraft.getInstance()
        // Client game time minus the server-set started; with no level loaded it falls back to
        // started, giving age 0.
        val age = (mc.level?.gameTime ?: started) - started
        val pod = mc.level?.entitiesForRendering()
            ?.filterIsInstance<MineDispenserEntity>()?.firstOrNull { it.uuid == podId }

        // Pod shots use the dispenser's own phase and spread counters rather than stage age. Only
        // the open shots are required by the finish check.
        if (stage <= 2 && pod != null) {
            val label = if (stage == 1) "fire" else "gas"
            if (pod.phase == AbstractHellpodEntity.Phase.DEPLOYING &&
                pod.phaseAge in 28..35
            ) capture("${label}_open")
            if (pod.spinning && pod.spreadAge in 5..15) capture("${label}_spread")
            if (pod.phase == AbstractHellpodEntity.Phase.ACTIVE && pod.spreadAge >= 55) {
                capture("${label}_deployed")
            }
        }
        // Each threshold lies before that stage's next server wait (75 < 150, 60 < 100, 25 < 70,
        // 25 < 80, 30 < 90), so every shot lands while its stage is still showing.
        if (stage == 3 && age > 75) capture("ground_fire")
        if (stage == 4 && age > 60) capture("gas_cloud")
        if (stage == 5 && age > 25) capture("gas_inside")
        if (stage == 6) {
            // Status icons are drawn on the HUD, so keep it visible.
            mc.options.hideGui = false
            if (age > 25) capture("status_icons")
        }
        if (stage == 7 && age > 30) capture("ems_field")
        if (stage == 8) {
            // Finds the sentry by UUID among rendered entities, then fetches it again by its int
            // id as a SentryHellpodEntity; a missing entity gives -1, a null and no capture.
            val flame = mc.level?.entitiesForRendering()?.firstOrNull { it.uuid == flameId }
            val visual = mc.level?.getEntity(flame?.id ?: -1) as? SentryHellpodEntity
            // Shots are taken only while the flame is SPRAYING after age 50. The angled windows
            // follow the camera moves at 170, 230 and 290. Motion frames are age minus 60 padded
            // to three digits: age 75 gives jet_motion_015, and ages 60 to 139 give 80 frames, 000
            // to 079.
            if (visual?.flameState == FlameClock.State.SPRAYING && age > 50) {
                capture("flame_jet")
                if (age in 196..225) capture("flame_jet_reverse")
                if (age in 250..275) capture("flame_jet_above")
                if (age in 315..340) capture("flame_jet_axial")
                if (age in 104..110) capture("flame_jet_sweep")
                // One numbered frame per tick while the jet is spraying.
                if (age in 60..139) capture("jet_motion_" + (age - 60).toString().padStart(3, '0'))
            }
        }
    }
}
