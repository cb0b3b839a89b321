/*
 * Runs an end-to-end smoke test of the flame sentry inside a singleplayer client, and only when
 * the system property sbw_helldiver.flameSmokeTest is "true". The client tick handler builds the
 * scene once on the server thread and then sets prepared. After that, the server tick handler
 * follows the deployed flame pod through ignition, jets, a target gap, resumption, a final gap,
 * shutdown and retraction, and it then checks that seven other sentry types deploy. The client
 * handler holds the camera still, takes screenshots of each state and, once the server sets
 * complete, checks particle and sound counters before stopping the game. Both threads share the
 * object's fields, and the flags read across threads are volatile.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.Stratagems
import java.nio.file.Files
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameRules
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object FlameClientSmokeTest {
    /**
     * Guards the one-time scene setup in the client handler.
     */
    private var started = false
    /**
     * Client tick count, used for frame numbering and the 1500-tick timeout.
     */
    private var ticks = 0
    /**
     * Written on the server thread and read by the client handler; the server handler does nothing
     * until this is set.
     */
    @Volatile private var prepared = false
    @Volatile private var complete = false
    @Volatile private var regressionReady = false
    @Volatile private var podId: UUID? = null
    /**
     * Current husk target; it is replaced after the first gap and discarded at each gap.
     */
    private var enemy: LivingEntity? = null
    /**
     * -1 means the milestone has not happened yet; each later milestone requires the earlier one
     * to be set, so they are reached in order.
     */
    private var ignitionAt = -1L
    private var pauseAt = -1L
    private var resumeAt = -1L
    private var finalGapAt = -1L
    private var shutdownAt = -1L
    private var doneAt = -1L
    /**
     * Last seen shotSerial; any change means the pod fired a new jet.
     */
    private var serial = 0
    private var sawBurn = false
    private var sawPanic = false
    private var sawGround = false
    private var sawDirectDamage = false
    private var sawBurnDamage = false
    /**
     * Target health at the last sample; it starts at 500 to match spawnEnemy.
     */
    private var previousTargetHp = 500f
    @Volatile private var regressionSpawned = false
    /**
     * Game time of each observed jet, used for the spacing and resumption checks.
     */
    private val shots = mutableListOf<Long>()
    /**
     * Distinct flame states seen; the shutdown check requires exactly four.
     */
    private val states = mutableSetOf<FlameClock.State>()
    private val captured = mutableSetOf<String>()
    /**
     * All entity searches are limited to this region, which spans x and z 780 to 910 at full
     * height.
     */
    private val box = AABB(780.0, -64.0, 780.0, 910.0, 320.0, 910.0)
    private const val FOLDER = "火焰炮台验收_0.3.13"

    @SubscribeEvent
    fun server(event: TickEvent.ServerTickEvent) {
        if (!System.getProperty("sbw_helldiver.flameSmokeTest","false").toBoolean() || event.phase != TickEvent.Phase.END || !prepared) return
        val level = event.server.overworld(); val now = level.gameTime
        // Finds the pod by its remembered UUID, or else takes the first flame sentry in the box
        // and remembers its UUID. If neither is found, only the regression check runs.
        val target = podId?.let(level::getEntity) as? SentryHellpodEntity
            ?: level.getEntitiesOfClass(SentryHellpodEntity::class.java, box){ it.profile.isFlame }.firstOrNull()?.also{podId=it.uuid}
            ?: run { finishRegression(level, now); return }
        states += target.flameState
        if (target.flameState == FlameClock.State.IGNITING && ignitionAt < 0) {
            // Records the first IGNITING tick once and requires a full 900-round clip at that
            // point.
            ignitionAt = now; check(target.clipRemaining == 900); LOGGER.info("FLAME_IGNITION_BEGIN: time={} ammo={}", now, target.clipRemaining)
        }
        if (target.shotSerial != serial) {
            serial = target.shotSerial; shots += now
            // each jet consumes two rounds from the 900-round clip
            val expected = 900 - serial * 2
            if (target.clipRemaining != expected) error("Flame ammo incorrect: ${target.clipRemaining}, serial=$serial")
            // The first jet must come exactly 20 ticks after ignition began.
            if (serial == 1 && now - ignitionAt != 20L) error("Flame ignition duration was ${now - ignitionAt} ticks")
            // The health drop since the last sample: 1 or 17 HP counts as direct damage, and 17
            // also counts as burn damage.
            enemy?.let { val d=previousTargetHp-it.health
                if (d==1f||d==17f) sawDirectDamage=true; if(d==17f) sawBurnDamage=true; previousTargetHp=it.health }
            LOGGER.info("FLAME_JET: time={} serial={} ammo={} targetHp={} state={} ref={} removed={} nearby={}", now, serial, target.clipRemaining, enemy?.health, target.flameState, enemy?.id, enemy?.isRemoved, level.getEntitiesOfClass(LivingEntity::class.java, box).map{"${it.id}:${it.type}:${it.health}:${it.position()}:${it.isRemoved}"})
        }
        // Sampled every tick, so a 16 HP drop between two ticks marks burn damage. Because
        // previousTargetHp is updated here every tick, the jet-time check above compares against
        // the previous tick.
        enemy?.let{ if(!it.isRemoved && previousTargetHp-it.health==16f) sawBurnDamage=true; previousTargetHp=it.health }
        enemy?.let { sawBurn=sawBurn||it.hasEffect(ModEffects.BURNING.get()); sawPanic=sawPanic||it.hasEffect(ModEffects.PANIC.get()) }
        // Stops searching once ground fire has been seen.
        if (!sawGround) sawGround = level.getEntitiesOfClass(GroundFireEntity::class.java, box).isNotEmpty()
        // After 12 jets the target is removed to create a gap with nothing to shoot.
        if (serial >= 12 && pauseAt < 0) { enemy?.discard(); pauseAt = now; LOGGER.info("FLAME_TARGET_GAP: time={}", now) }
        // Fifty ticks into the gap the pod must be READY. A fresh 500 HP husk is then spawned, and
        // the health baseline is reset to match it.
        if (pauseAt >= 0 && resumeAt < 0 && now - pauseAt >= 50) {
            if(target.flameState!=FlameClock.State.READY) error("Still spraying; target reference=${enemy?.id}/${enemy?.isRemoved}, nearby=${level.getEntitiesOfClass(LivingEntity::class.java, box).map{"${it.id}:${it.type}:${it.health}:${it.position()}"}}")
            enemy = spawnEnemy(level); previousTargetHp = 500f; resumeAt = now; LOGGER.info("FLAME_TARGET_RESUMED: time={} phase={}", now, target.flameState)
        }
        // A second removal after 20 jets starts the final gap.
        if (resumeAt >= 0 && finalGapAt < 0 && serial >= 20) { enemy?.discard(); finalGapAt = now; LOGGER.info("FLAME_FINAL_GAP: time={}", now) }
        // 241 ticks is just over twelve seconds at 20 ticks per second; by then the pod must be
        // OFF, and the remaining checks run once.
        if (finalGapAt >= 0 && shutdownAt < 0 && now - finalGapAt >= 241) {
            if (target.flameState != FlameClock.State.OFF) error("Flame did not extinguish after twelve seconds")
            // Consecutive jets must be at least 5 ticks apart.
            check(shots.zipWithNext().all { (a,b)-> b-a >= 5 })
            // Example: with resume at 1000, a first jet at 1004 passes and one at 1021 fails. If
            // no jet came after resumeAt, first throws.
            val endedAt = shots.first { it > resumeAt }; if(endedAt-resumeAt>6) error("Idle resumption repeated ignition")
            if(!sawBurn||!sawPanic||!sawGround||states.size!=4) error("Missing flame states/effects: burn=$sawBurn panic=$sawPanic ground=$sawGround states=$states")
            if(!sawDirectDamage||!sawBurnDamage) error("Actual client world did not receive exact 1 HP direct / 16 HP burn")
            shutdownAt = now
            LOGGER.info("FLAME_SERVER_PASSED: shots={} states={} burn={} panic={} ground={} hp={}", shots, states, sawBurn, sawPanic, sawGround, target.health)
        }
        // The equality makes this run on a single tick, 25 ticks after shutdown, and it sets the
        // pod's Main gun ammo to zero.
        if (shutdownAt >= 0 && now - shutdownAt == 25L) target.modifyGunData("Main") { it.ammo.set(0) }
        // Records the first tick the pod reports DONE.
        if (target.phase == AbstractHellpodEntity.Phase.DONE && doneAt < 0) { doneAt = now; LOGGER.info("FLAME_RETRACTION_DONE: time={}", now) }
        // Runs once after DONE. Example position: index 5 lands at x 862.5 and z 832.5, at height
        // 267 plus the profile's podHeight. The first listed player is then moved to view the
        // grid, and first throws if there are no players.
        if (doneAt >= 0 && !regressionSpawned) {
            regressionSpawned = true
            // lay out the seven existing turrets in a grid of four per row
            listOf(ModEntities.MACHINE_GUN_SENTRY, ModEntities.GATLING_SENTRY, ModEntities.ROCKET_SENTRY, ModEntities.AUTOCANNON_SENTRY, ModEntities.MORTAR_SENTRY, ModEntities.GAS_MORTAR_SENTRY, ModEntities.EMS_MORTAR_SENTRY).forEachIndexed { index, type ->
                val turret=(type.get().create(level) as SentryHellpodEntity).also{it.moveTo(852.5+(index%4)*10,267+it.profile.podHeight.toDouble(),818.5+(index/4)*14, 0f, 0f)}; level.addFreshEntity(turret)
            }
            event.server.playerList.players.first().teleportTo(level, 868.0, 264.0, 805.0, 0f, 20f)
        }
        // Called every tick, but it does nothing until 220 ticks after DONE.
        finishRegression(level, now)
    }
    /**
     * Passes only when exactly seven non-flame sentries in the box are all ACTIVE. It then sets
     * the flags the client handler waits for; any other result raises an error.
     */
    private fun finishRegression(level: ServerLevel, now: Long) {
        if(doneAt < 0 || now - doneAt < 220 || complete) return
        val regression = level.getEntitiesOfClass(SentryHellpodEntity::class.java, box){!it.profile.isFlame}
        if(regression.size==7&&regression.all{it.phase==AbstractHellpodEntity.Phase.ACTIVE}) { regressionReady=true; complete = true }
        else error("Regression turrets did not deploy: ${regression.map{"${it.profile.id}:${it.phase}/${it.phaseAge}"}}")
    }
    @SubscribeEvent
    fun client(event: TickEvent.ClientTickEvent) {
        if (!System.getProperty("sbw_helldiver.flameSmokeTest","false").toBoolean() || event.phase!=TickEvent.Phase.END) return
        // Returns until both a local player and an integrated server exist.
        val mc = Minecraft.getInstance(); val player = mc.player ?: return; val server = mc.singleplayerServer ?: return
        // Holds the player still and flying every tick so that screenshots share one viewpoint.
        player.abilities.flying = true; player.deltaMovement = Vec3.ZERO
        if (!started) {
            started = true
            mc.options.hideGui = true
            mc.options.gamma().set(1.0)
            Files.createDirectories(mc.gameDirectory.toPath().resolve("screenshots").resolve(FOLDER))
            // The world is changed through server.execute because this handler runs on the client
            // thread. prepared is set last, so the server handler starts only once the scene
            // exists.
            server.execute {
                // Chunks 48 to 56 cover block coordinates 768 to 911, which contains the whole
                // box.
                val level = server.overworld(); (48..56).forEach { x -> (48..56).forEach { z -> level.getChunk(x,z) } }
                // Clears every non-player entity from the box so that only test entities are
                // counted.
                level.getEntitiesOfClass(Entity::class.java, box){ it !is Player }.forEach{ it.discard() }
                level.setDayTime(1000L)
                level.gameRules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server)
                // solid floor for the drop zone
                val floor = Blocks.BEDROCK.defaultBlockState()
                // Flag 2 sends each change to clients without neighbour updates; the floor spans x
                // 803 to 892 and z 803 to 884 at y 256.
                for (x in 803..892) for (z in 803..884) level.setBlock(BlockPos(x,256,z), floor, 2)
                val control = server.playerList.getPlayer(player.uuid)!!
                control.setGameMode(GameType.CREATIVE); control.abilities.flying=true; control.onUpdateAbilities()
                control.teleportTo(level, 828.0, 260.0, 816.0, 42f, 15f)
                // Builds a beacon holding a flame sentry item with the flame_sentry stratagem
                // active; the check below confirms it is selected.
                val stack = ItemStack(ModItems.FLAME_SENTRY.get()); val beaconData = ItemStack(ModItems.BEACON.get()); BeaconData.setItems(beaconData, listOf(stack)); BeaconData.activate(beaconData, Stratagems.get("flame_sentry")!!)
                check(BeaconData.selected(beaconData)?.id=="flame_sentry"); control.inventory.add(beaconData)
                // The marker sits just above the floor and is configured with the flame_sentry id,
                // the player's UUID, Direction.UP and 257.0.
                val marker = (ModEntities.STRATAGEM_MARKER.get().create(level) as StratagemMarker).also { it.moveTo(821.5, 257.01, 818.5, 0f, 0f); it.configure(ResourceLocation("sbw_helldiver","flame_sentry"),80,control.uuid,Direction.UP,257.0) }
                level.addFreshEntity(marker)
                enemy = spawnEnemy(level)
                prepared = true
                LOGGER.info("FLAME_TEST_SCENE: world=IntegrationTest marker={} target={} camera={}", marker.position(), enemy?.position(), control.position())
            }
        }
        // Reads the volatile flag once so both camera angles in this tick agree.
        ticks++ ; val reg = regressionSpawned
        // Setting the previous-rotation fields to the same values stops the render from
        // interpolating toward an older angle.
        player.yRot = if(reg) 0f else 42f; player.yRotO=player.yRot; player.xRot=if(reg) 20f else 15f; player.xRotO=player.xRot
        val level = mc.level!!
        // Uses the UUID found by the server handler to match the client copy of the pod. Each
        // named state is captured at most once.
        level.entitiesForRendering().filterIsInstance<SentryHellpodEntity>().firstOrNull{it.uuid==podId}?.let{
            if(it.phase==AbstractHellpodEntity.Phase.DEPLOYING) capture(mc,"01_空投展开")
            if(it.flameState==FlameClock.State.IGNITING&&FlameSentryClient.smokeSamples>=24) capture(mc,"02_点火白烟")
            if(it.flameState==FlameClock.State.SPRAYING&&it.shotSerial>=6) capture(mc,"03_火焰射流")
            if(it.flameState==FlameClock.State.READY && pauseAt>=0) capture(mc,"04_停止喷射保持点火")
            if(shutdownAt>=0 && it.flameState==FlameClock.State.OFF) capture(mc,"05_十二秒后熄火")
            if(it.phase==AbstractHellpodEntity.Phase.RETRACTING&&it.phaseAge>=8) capture(mc,"06_空投回收")
            if(it.phase==AbstractHellpodEntity.Phase.DONE) capture(mc,"07_回收完成")
        }
        if(level.entitiesForRendering().any{it is GroundFireEntity}) capture(mc,"地面持续燃烧")
        // Records the flame phase as numbered frames every second tick, so tick 40 writes frame
        // 0020.
        if (prepared && !reg && ticks % 2 == 0) Screenshot.grab(mc.gameDirectory, "$FOLDER/帧_%04d.png".format(ticks / 2), mc.mainRenderTarget) {}
        // Runs after the server regression passes and performs the final client-side checks.
        if (complete && regressionReady) {
            capture(mc, "08_现有七种炮台贴图回归")
            check(FlameSentryClient.smokeSamples>0&&FlameSentryClient.flameSamples>0&&FlameSentryClient.sootSamples>0)
            // Ignition must start exactly once, each of the four fire-start sounds at least twice,
            // and the stop sound at least twice.
            if(SoundTimeline.startedCount("sfx_flame_ignition_1")!=1) error(SoundTimeline.debugReport())
            if(!(1..4).all{SoundTimeline.startedCount("sfx_flame_fire_start_$it")>=2}) error(SoundTimeline.debugReport())
            if(SoundTimeline.startedCount("sfx_flame_fire_stop_1")<2) error(SoundTimeline.debugReport())
            // Also requires that these sounds were given real playback channels.
            val allocated = SoundTimeline.allocatedChannel("sfx_flame_ignition_1") && (1..4).all{SoundTimeline.allocatedChannel("sfx_flame_fire_start_$it")}
            if(!allocated) error("Original flame sounds did not receive real sound channels: ${SoundTimeline.debugReport()}")
            // Only the seven pod-state screenshots are required; the ground-fire and regression
            // captures are not.
            val required = listOf("01_空投展开","02_点火白烟","03_火焰射流","04_停止喷射保持点火","05_十二秒后熄火","06_空投回收","07_回收完成")
            if(!captured.containsAll(required)) error("Missing captured game states: $captured")
            LOGGER.info("FLAME_CLIENT_COMPLETE: smoke={} flame={} captured={} audio={}", FlameSentryClient.smokeSamples, FlameSentryClient.flameSamples, captured, SoundTimeline.debugReport())
            mc.stop()
        }
        // Fails the run after 1500 client ticks and reports every milestone in the message.
        if(ticks > 1500) error("Flame client test timed out: shots=$serial ignition=$ignitionAt gap=$finalGapAt shutdown=$shutdownAt done=$doneAt captured=$captured")
    }
    /**
     * Set.add returns false for a name already taken, so each screenshot is written once.
     */
    private fun capture(mc: Minecraft, name: String) { if(captured.add(name)) Screenshot.grab(mc.gameDirectory, "$FOLDER/$name.png", mc.mainRenderTarget) {} }
    // immobile 500 HP husk used as the flame target
    private fun spawnEnemy(level: ServerLevel) = (EntityType.HUSK.create(level) as Husk).also {
        // Without AI the husk stays in place. Max health is raised first because health is capped
        // at the maximum, so setting 500 first would not hold.
        it.setNoAi(true); it.getAttribute(Attributes.MAX_HEALTH)!!.baseValue=500.0; it.health=500f
        it.moveTo(821.5, 257.0, 834.5, 0f, 0f); level.addFreshEntity(it)
    }
}
