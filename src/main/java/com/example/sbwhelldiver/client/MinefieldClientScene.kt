/*
 * Runs a scripted, client-driven in-game check of the anti-personnel minefield: it builds a flat
 * test area, drops a dispenser, moves a spectator camera through a fixed sequence of stages, and
 * fails by throwing IllegalStateException when any expectation is missed. The server tick handler
 * advances `stage` and spawns or shoots mines. The client tick handler aims the camera, checks
 * resolved sound channels and, once `complete` is set, validates the totals and writes
 * client_passed.txt. The GUI render handler draws the overlay and writes frames and the CSV.
 * `checkLinkage` and `renderedMine` are fed from outside during rendering, and `sounds` inspects
 * every sound event.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.level.GameRules
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.client.event.sound.PlaySoundEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Vector3f

@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object MinefieldClientScene {
    /**
     * The whole scene is inert unless this JVM system property is true; every handler and hook
     * returns early otherwise.
     */
    private val enabled = java.lang.Boolean.getBoolean("sbw_helldiver.minefieldSmokeTest")
    /**
     * Resolved on first use, at launch; if the capture property is missing, requireNotNull throws
     * there.
     */
    private val out by lazy { Path.of(requireNotNull(System.getProperty("sbw_helldiver.minefieldCapture"))) }
    private val normal = Vec3(1420.5, 257.0, 1420.5)
    private val dense = Vec3(1490.5, 257.0, 1420.5)
    /**
     * Every non-player entity inside this box is removed during setup; it spans both test fields.
     */
    private val box = AABB(1380.0, 250.0, 1380.0, 1520.0, 320.0, 1460.0)
    private var launched = false
    @Volatile private var prepared = false
    @Volatile private var stage = 0
    @Volatile private var stageStart = 0L
    @Volatile private var podId: UUID? = null
    /**
     * Point the client tick keeps the camera turned toward; `camera` replaces it on each view
     * change.
     */
    @Volatile private var focus = normal.m_82520_(0.0, 1.0, 0.0)
    @Volatile private var result = ""
    @Volatile private var complete = false
    /**
     * `positions` and `field` share index order because `field` is rebuilt with `positions.map`,
     * so an index in `selected` names the same spot in every case.
     */
    private var positions = emptyList<Vec3>()
    private var field = emptyList<AntiPersonnelMineEntity>()
    private var selected = emptyList<Int>()
    private var caseIndex = 0
    private val results = mutableListOf<Int>()
    private var denseField = emptyList<AntiPersonnelMineEntity>()
    /**
     * Stays -1 until the dispenser is destroyed in stage 6, and is only used to log the elapsed
     * ticks.
     */
    private var interruptedAt = -1L
    private var interruptedCount = 0
    private var frames = 0
    private var lastFrame = 0L
    private var ticks = 0
    private val soundInstances = mutableListOf<SoundInstance>()
    private val played = linkedSetOf<String>()
    private val channels = linkedSetOf<String>()
    private val soundChecks = setOf(
        "sfx_ap_mine_land_1",
        "sfx_ap_mine_explosion_1",
        "sfx_ap_mine_hellpod_impact",
    )
    private var distantExplosions = 0
    private var closeExplosions = 0
    private var closeMine: AntiPersonnelMineEntity? = null
    private val volumes = mutableMapOf<String, MutableSet<Float>>()
    private val captures = linkedSetOf<String>()
    /**
     * Maps stage (2 or 9) to the distinct mine UUIDs rendered during it; as a set, repeated frames
     * count a mine once.
     */
    private val overviewRendered = mutableMapOf<Int, MutableSet<UUID>>()
    private var linkageOpeningFrames = 0
    private var linkageSpinningFrames = 0
    private var maxLinkageError = 0f
    private var maxAxisError = 0f
    /**
     * Starts at the largest float so the first measured overlap always replaces it.
     */
    private var minimumOverlap = Float.MAX_VALUE
    /**
     * One-shot guard so the close view during deployment is set once rather than every tick.
     */
    private var closeCamera = false
    /**
     * One entry per panel: a point in the spinner bone, a point in the panel bone, the start of
     * the shaft in its own bone, and the shaft length; `checkLinkage` maps each into world space.
     */
    private val assemblies = listOf(
        Assembly(1, Vector3f(0.22060367f, 0.8451336f, -0.3820965f), Vector3f(0.23851316f, 1.2852191f, -0.41311663f), Vector3f(0.23416637f, 1.1784065f, -0.4055878f), 0.107165754f),
        Assembly(2, Vector3f(0.44120717f, 0.84513366f, 1.024e-07f), Vector3f(0.47702613f, 1.2852192f, 1.42e-07f), Vector3f(0.46833256f, 1.1784066f, 1.324e-07f), 0.10716583f),
        Assembly(3, Vector3f(0.22060356f, 0.84513366f, 0.38209668f), Vector3f(0.23851305f, 1.2852192f, 0.41311687f), Vector3f(0.23416626f, 1.1784066f, 0.40558803f), 0.10716576f),
        Assembly(4, Vector3f(-0.22060363f, 0.84513366f, 0.38209662f), Vector3f(-0.23851313f, 1.2852192f, 0.41311687f), Vector3f(-0.23416634f, 1.1784066f, 0.405588f), 0.10716577f),
        Assembly(5, Vector3f(-0.44120723f, 0.84513366f, 5.59e-08f), Vector3f(-0.4770262f, 1.2852192f, 4.89e-08f), Vector3f(-0.46833262f, 1.1784066f, 5.06e-08f), 0.10716583f),
        Assembly(6, Vector3f(-0.22060351f, 0.8451336f, -0.38209665f), Vector3f(-0.23851301f, 1.2852191f, -0.41311666f), Vector3f(-0.23416622f, 1.1784066f, -0.40558785f), 0.10716575f),
    )

    /**
     * Validates, on each call, that every panel's sleeve and shaft still line up between spinner
     * and panel for the tracked pod while it deploys or is active, and counts the calls that fall
     * in the opening window or while spinning.
     */
    fun checkLinkage(pod: MineDispenserEntity, instance: VehicleModelInstance) {
        if (!enabled || !prepared || pod.m_20148_() != podId) return
        if (
            pod.phase != AbstractHellpodEntity.Phase.DEPLOYING &&
            pod.phase != AbstractHellpodEntity.Phase.ACTIVE
        ) {
            return
        }
        // For each assembly: `fixed` and `rod` are the two ends, and `axis` is the unit direction
        // between them. The piston must sit on `fixed`, the shaft end on `rod`, and the shaft
        // start a fixed distance along `axis`.
        assemblies.forEach { assembly ->
            val fixed = checkLinkagePoint(instance, "spinner", assembly.bottom)
            val rod = checkLinkagePoint(instance, "panel_${assembly.panel}", assembly.top)
            // JOML `sub` and `normalize` change their receiver, so `rod` is copied first; the same
            // copying keeps the shared Assembly vectors unchanged below.
            val axis = Vector3f(rod).sub(fixed).normalize()
            val piston = checkLinkagePoint(instance, "panel_${assembly.panel}_axis_sleeve", assembly.bottom)
            val sleeveTop = checkLinkagePoint(
                instance,
                "panel_${assembly.panel}_axis_sleeve",
                Vector3f(assembly.bottom).add(0f, 0.378125f, 0f),
            )
            val shaftStart = checkLinkagePoint(
                instance,
                "panel_${assembly.panel}_axis_shaft",
                assembly.shaftOrigin,
            )
            val shaftEnd = checkLinkagePoint(
                instance,
                "panel_${assembly.panel}_axis_shaft",
                Vector3f(assembly.shaftOrigin).add(0f, assembly.length, 0f),
            )
            val shaftStartExpected = Vector3f(fixed).fma(0.334375f, axis)
            val endpointError = maxOf(
                piston.distance(fixed),
                shaftEnd.distance(rod),
                shaftStart.distance(shaftStartExpected),
            )
            // The length of the cross product of an offset with the unit axis is that point's
            // distance off the axis line, so both the sleeve top and the shaft start must lie on
            // it.
            val axisError = maxOf(
                Vector3f(sleeveTop).sub(fixed).cross(axis).length(),
                Vector3f(shaftStart).sub(fixed).cross(axis).length(),
            )
            // Projection along the axis of the sleeve top past the shaft start; it must stay above
            // the limit so sleeve and shaft still overlap.
            val overlap = Vector3f(sleeveTop).sub(shaftStart).dot(axis)
            maxLinkageError = maxOf(maxLinkageError, endpointError)
            maxAxisError = maxOf(maxAxisError, axisError)
            minimumOverlap = minOf(minimumOverlap, overlap)
            // Any panel over 0.0005 blocks off, or with overlap at or under 0.043, aborts the run
            // with the pod phase and ages in the message.
            if (!(endpointError < 0.0005f && axisError < 0.0005f && overlap > 0.043f)) {
                throw IllegalStateException(
                    "Piston assembly misaligned: panel=${assembly.panel} " +
                        "joint=$endpointError axis=$axisError overlap=$overlap " +
                        "phase=${pod.phase} age=${pod.phaseAge} spin=${pod.spreadAge}",
                )
            }
        }
        // Only DEPLOYING calls with phase age 28 to 48 count as opening frames; the final check
        // needs at least one of these and one spinning frame.
        if (pod.phase == AbstractHellpodEntity.Phase.DEPLOYING && pod.phaseAge in 28..48) {
            linkageOpeningFrames++
        }
        if (pod.spinning) linkageSpinningFrames++
    }

    /**
     * Meant to be called per rendered mine; only stages 2 and 9, the two overview shots, are
     * recorded, and each must end with all 48 mines seen.
     */
    fun renderedMine(mine: AntiPersonnelMineEntity) {
        if (enabled && prepared && (stage == 2 || stage == 9)) {
            overviewRendered.getOrPut(stage) { linkedSetOf() }.add(mine.m_20148_())
        }
    }

    /**
     * All mines in a box grown by 27 around `at`. The two centres are 70 apart on X, so the normal
     * and dense searches cannot see each other's mines.
     */
    private fun mines(level: ServerLevel, at: Vec3) = level.m_45976_(
        AntiPersonnelMineEntity::class.java,
        AABB(at, at).m_82400_(27.0),
    )

    /**
     * Resets the stage clock; the server handler measures `age` from `stageStart`, and so does the
     * linkage capture in `draw`.
     */
    private fun setStage(level: ServerLevel, value: Int) {
        stage = value
        stageStart = level.m_46467_()
        LOGGER.info("MINE_SCENE_STAGE stage={} time={} result={}", stage, stageStart, result)
    }

    /**
     * Teleports the first listed server player to `at`, facing `target`; first() throws if nobody
     * is online. Yaw is atan2(-dx, dz) in degrees, so a target straight along +Z gives 0 and one
     * along -X gives 90. Pitch is minus atan2(dy, horizontal distance), so a target below gives a
     * positive pitch. The direction is measured from eye height above `at`.
     */
    private fun camera(level: ServerLevel, at: Vec3, target: Vec3) {
        focus = target
        val player = level.m_7654_().m_6846_().m_11314_().first()
        val direction = target.m_82546_(at.m_82520_(0.0, player.m_20192_().toDouble(), 0.0))
        player.m_8999_(
            level,
            at.f_82479_,
            at.f_82480_,
            at.f_82481_,
            Math.toDegrees(atan2(-direction.f_82479_, direction.f_82481_)).toFloat(),
            (-Math.toDegrees(atan2(direction.f_82480_, direction.m_165924_()))).toFloat(),
        )
    }

    /**
     * Spawns a mine that is already armed and settled by writing its save data, setting MineAge to
     * 60 plus the armed and settled flags, and loading it back, so a test can trigger it at once.
     */
    private fun settledMine(level: ServerLevel, at: Vec3): AntiPersonnelMineEntity {
        val mine = ModEntities.ANTI_PERSONNEL_MINE.get().m_20615_(level) as AntiPersonnelMineEntity
        mine.m_146884_(at)
        val data = CompoundTag()
        mine.m_20240_(data)
        data.m_128405_("MineAge", 60)
        data.m_128379_("MineArmed", true)
        data.m_128379_("MineSettled", true)
        mine.m_20258_(data)
        level.m_7967_(mine)
        return mine
    }

    /**
     * Spawns an arrow one block on the -X side of the mine, 0.09 above its position, and fires it
     * toward +X at the mine.
     */
    private fun shoot(level: ServerLevel, mine: AntiPersonnelMineEntity) {
        val position = mine.m_20182_()
        val arrow = Arrow(level, position.f_82479_ - 1.0, position.f_82480_ + 0.09, position.f_82481_)
        arrow.m_6686_(1.0, 0.0, 0.0, 1f, 0f)
        level.m_7967_(arrow)
        LOGGER.info("MINE_SCENE_ARROW case={} at={}", caseIndex, position)
    }

    /**
     * Inspects each sound the client is about to play once the scene is prepared. The three
     * checked mine sounds are kept for the channel checks in the client tick, and explosions are
     * sorted by distance from the local player. Deploy and spin motor sounds are also checked
     * against the tracked pod's state at that moment.
     */
    @SubscribeEvent
    fun sounds(event: PlaySoundEvent) {
        if (!enabled || !prepared) return
        val sound = event.sound ?: return
        val name = sound.m_7904_().m_135815_()
        if (name in soundChecks) {
            soundInstances += sound
            val self = Minecraft.m_91087_().f_91074_
            // With no local player the distance falls back to 0, which counts an explosion as
            // close.
            val distance = self?.let { player ->
                player.m_146892_().m_82554_(Vec3(sound.m_7772_(), sound.m_7780_(), sound.m_7778_()))
            } ?: 0.0
            // Explosions in the 5 to 20 block band are logged but counted in neither total; the
            // final check needs at least three distant and one close.
            if (name == "sfx_ap_mine_explosion_1" && distance > 20.0) distantExplosions++
            if (name == "sfx_ap_mine_explosion_1" && distance < 5.0) closeExplosions++
            LOGGER.info(
                "MINE_SCENE_AUDIO name={} distance={} stage={} nanos={}",
                name,
                distance,
                stage,
                System.nanoTime(),
            )
        }
        if (name.startsWith("sfx_ap_mine_deploy_") || name.startsWith("sfx_ap_mine_spin_")) {
            val pod = Minecraft.m_91087_().f_91073_?.m_104735_()
                ?.filterIsInstance<MineDispenserEntity>()
                ?.firstOrNull { it.m_20148_() == podId }
            // A spin sound needs the pod spinning with `spreadAge` above 0; every other deploy_
            // sound needs the pod in DEPLOYING. In both cases the pod must be found.
            if (name.startsWith("sfx_ap_mine_spin_")) {
                if (pod == null || !pod.spinning || pod.spreadAge <= 0) {
                    throw IllegalStateException("Rotation sound began before rotation: $name / ${pod?.phase}")
                }
            } else if (pod == null || pod.phase != AbstractHellpodEntity.Phase.DEPLOYING) {
                throw IllegalStateException("Opening sound played outside deployment: $name / ${pod?.phase}")
            }
            // Only deploy_3 is also pinned to phase age 28 to 32.
            if (name == "sfx_ap_mine_deploy_3" && pod.phaseAge !in 28..32) {
                throw IllegalStateException("Blade opening sound missed blade motion: ${pod.phaseAge}")
            }
            // Distinct motor sound names; the final check requires exactly five.
            played += name
            soundInstances += sound
            LOGGER.info(
                "MINE_SCENE_SOUND name={} phase={} age={} angle={} nanos={}",
                name,
                pod.phase,
                pod.spreadAge,
                pod.interpolatedSpin(0f),
                System.nanoTime(),
            )
        }
    }

    /**
     * Drives the client side: on the first usable tick it configures options and output files and
     * schedules world setup on the server thread. After that it aims the camera each tick, checks
     * the sounds that are playing, and on completion validates everything and writes the pass
     * file.
     */
    @SubscribeEvent
    fun client(event: TickEvent.ClientTickEvent) {
        if (!enabled || event.phase != TickEvent.Phase.END) return
        val minecraft = Minecraft.m_91087_()
        val player = minecraft.f_91074_ ?: return
        val server = minecraft.m_91092_() ?: return
        // Cleared on every tick, not just at launch, so the option cannot drift back on during the
        // run.
        minecraft.f_91066_.f_92126_ = false
        if (minecraft.m_91265_() == null && !minecraft.m_91104_()) {
            // `launched` makes this setup run once; `prepared` only turns true later, when the
            // server task finishes.
            if (!launched) {
                launched = true
                Files.createDirectories(out.resolve("frames"))
                Files.createDirectories(minecraft.f_91069_.toPath().resolve("screenshots/minefield_0334"))
                // Header columns match the row format appended in `draw`.
                Files.writeString(out.resolve("frames.csv"), "frame,nanos,audio_bytes,stage,world_time,phase,spread_age,mines,phase_age\n")
                minecraft.f_91066_.f_92062_ = false
                minecraft.f_91066_.m_231927_().m_231514_(1.0)
                minecraft.f_91066_.m_231837_().m_231514_(65)
                minecraft.f_91066_.m_232035_().m_231514_(60)
                minecraft.f_91066_.m_231928_().m_231514_(2)
                minecraft.m_5741_()
                minecraft.f_91066_.m_246669_(SoundSource.MUSIC).m_231514_(0.0)
                minecraft.f_91066_.m_246669_(SoundSource.AMBIENT).m_231514_(0.0)
                minecraft.f_91066_.m_246669_(SoundSource.WEATHER).m_231514_(0.0)
                minecraft.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(1.0)
                minecraft.f_91066_.m_246669_(SoundSource.BLOCKS).m_231514_(1.0)
                minecraft.f_91066_.m_246669_(SoundSource.NEUTRAL).m_231514_(1.0)
                // World changes are queued onto the server thread and run there, not on the client
                // thread.
                server.execute {
                    val level = server.m_129783_()
                    for (x in 86..94) for (z in 86..90) {
                        level.m_8602_(x, z, true)
                        level.m_6325_(x, z)
                    }
                    // Removes everything except players in the test box so earlier runs leave no
                    // mines or pods.
                    level.m_45976_(Entity::class.java, box).filterNot { it is Player }.forEach(Entity::m_146870_)
                    level.m_8615_(6000L)
                    level.m_8606_(12000, 0, false, false)
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server)
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server)
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server)
                    // Lays a floor one block below each centre: 57×57 for the normal field and
                    // 29×29 for the dense one. Edge blocks alternate by parity. Kotlin `%` keeps
                    // the sign, so for x=-28, z=-27, (x+z)%2 is -1, which falls to the second edge
                    // block and still alternates. Lines every 5 blocks (x%5 or z%5 equal to 0,
                    // true for -5 as well) form the 5 m grid in the log.
                    listOf(normal to 28, dense to 14).forEach { (center, radius) ->
                        for (x in -radius..radius) for (z in -radius..radius) {
                            val edge = abs(x) == radius || abs(z) == radius
                            val color = when {
                                edge && (x + z) % 2 == 0 -> Blocks.f_50494_
                                edge -> Blocks.f_50505_
                                x % 5 == 0 || z % 5 == 0 -> Blocks.f_50497_
                                else -> Blocks.f_50498_
                            }
                            level.m_7731_(BlockPos.m_274446_(center.m_82520_(x.toDouble(), -1.0, z.toDouble())), color.m_49966_(), 2)
                        }
                    }
                    // The server-side player with the client player's UUID; `!!` throws if it is
                    // absent.
                    val observer = server.m_6846_().m_11259_(player.m_20148_())!!
                    observer.m_143403_(GameType.SPECTATOR)
                    val start = normal.m_82520_(5.0, 2.5, -6.0)
                    val target = normal.m_82520_(0.0, 1.0, 0.0)
                    camera(level, start, target)
                    val marker = ModEntities.STRATAGEM_MARKER.get().m_20615_(level) as StratagemMarker
                    marker.m_20219_(normal.m_82520_(0.0, 0.01, 0.0))
                    // Places the stratagem marker just above the normal centre, bound to the
                    // observer, which is what produces the pod stage 1 waits for.
                    marker.configure(ResourceLocation("sbw_helldiver", "anti_personnel_minefield"), 60, observer.m_20148_(), Direction.UP, 257.0)
                    level.m_7967_(marker)
                    // Set only after the world is built, so no handler acts on a half-prepared
                    // scene.
                    prepared = true
                    setStage(level, 1)
                    LOGGER.info("MINE_SCENE_READY normal={} dense={} marker={} observer=spectator grid=5m", normal, dense, marker.m_20148_())
                }
            }
            if (!prepared) return
            ticks++
            val direction = focus.m_82546_(player.m_146892_())
            player.m_146922_(Math.toDegrees(atan2(-direction.f_82479_, direction.f_82481_)).toFloat())
            player.f_19859_ = player.m_146908_()
            player.m_146926_((-Math.toDegrees(atan2(direction.f_82480_, direction.m_165924_()))).toFloat())
            player.f_19860_ = player.m_146909_()
            // Each checked instance the sound manager reports through `m_120403_` registers its
            // name in `channels`. Each new gain value per name is validated once, because
            // `gains.add` is false on repeats.
            soundInstances.filter { minecraft.m_91106_().m_120403_(it) }.forEach { sound ->
                val name = sound.m_7904_().m_135815_()
                channels += name
                if (name !in soundChecks && name !in played) return@forEach
                val gains = volumes.getOrPut(name) { linkedSetOf() }
                if (gains.add(sound.m_7769_())) {
                    // The landing sound must resolve to gain 0.2 within 0.0001.
                    if (name == "sfx_ap_mine_land_1" && abs(sound.m_7769_() - 0.2f) >= 0.0001f) {
                        throw IllegalStateException("Mine landing gain not reduced: ${sound.m_7769_()}")
                    }
                    if (name == "sfx_ap_mine_explosion_1") {
                        val identity = sound.m_5891_().m_119787_().m_135815_()
                        // The explosion must resolve to a file whose path starts with the
                        // blast_mix prefix.
                        if (!identity.startsWith("original/ap_mine/blast_mix_")) {
                            throw IllegalStateException(
                                "Trigger click substituted for actual blast: ${sound.m_5891_().m_119787_()}",
                            )
                        }
                    }
                    // Every motor sound in `played` must resolve at or under about 0.35.
                    if (name in played && sound.m_7769_() > 0.3501f) {
                        throw IllegalStateException("Motor gain not reduced: $name ${sound.m_7769_()}")
                    }
                    if (name == "sfx_ap_mine_hellpod_impact") {
                        if (sound.m_7769_() !in 0.01f..1.0f) {
                            throw IllegalStateException("Invalid restored pod landing gain: ${sound.m_7769_()}")
                        }
                    }
                    LOGGER.info("MINE_SCENE_AUDIO_CHANNEL name={} volume={} file={}", name, sound.m_7769_(), sound.m_5891_().m_119787_())
                }
            }
            // Runs once the server sets `complete`. It requires six linkage views, both linkage
            // frame counts, all three checked channels, the blast counts, 48 rendered mines in
            // both overviews, and five motor sounds that all resolved to channels.
            if (complete) {
                val inspectedAssemblies = captures.count { it.startsWith("linkage_") }
                if (inspectedAssemblies != 6) {
                    throw IllegalStateException("Six close inspection views missing: $captures")
                }
                if (linkageOpeningFrames <= 0 || linkageSpinningFrames <= 0) {
                    throw IllegalStateException("Opening/rotating rods were not checked")
                }
                LOGGER.info(
                    "MINE_SCENE_LINKAGE_PASSED openingFrames={} spinningFrames={} maxEndpointErrorBlocks={} maxAxisErrorBlocks={} minimumOverlapBlocks={}",
                    linkageOpeningFrames,
                    linkageSpinningFrames,
                    maxLinkageError,
                    maxAxisError,
                    minimumOverlap,
                )
                if (!channels.containsAll(soundChecks) || distantExplosions < 3 || closeExplosions < 1) {
                    throw IllegalStateException("Landing or distant blast audio failed: channels=$channels distant=$distantExplosions")
                }
                if (overviewRendered[2]?.size != 48 || overviewRendered[9]?.size != 48) {
                    throw IllegalStateException("Mines culled in actual overview: $overviewRendered")
                }
                if (played.size != 5 || !channels.containsAll(played)) {
                    throw IllegalStateException("Actual audio channels missing: played=$played channels=$channels")
                }
                LOGGER.info("MINE_SCENE_CLIENT_PASSED frames={} sounds={} channels={} cases={} interrupted={}", frames, played, channels, results, interruptedCount)
                LOGGER.info("MINE_SCENE_AUDIO_PASSED distantBlasts={} closeBlasts={} volumes={}", distantExplosions, closeExplosions, volumes)
                LOGGER.info("MINE_SCENE_RENDER_PASSED overview38m={} distant80m={}", overviewRendered[2]?.size, overviewRendered[9]?.size)
                Files.writeString(
                    out.resolve("client_passed.txt"),
                    "cases=$results\nplayed=$played\nchannels=$channels\nframes=$frames\n" +
                        "distantExplosions=$distantExplosions\ncloseExplosions=$closeExplosions\n" +
                        "resolvedVolumes=$volumes\n" +
                        "rendered38m=${overviewRendered[2]?.size}\n" +
                        "rendered80m=${overviewRendered[9]?.size}\n" +
                        "interruptedCount=$interruptedCount\n" +
                        "linkageOpeningFrames=$linkageOpeningFrames\n" +
                        "linkageSpinningFrames=$linkageSpinningFrames\n" +
                        "maxLinkageErrorBlocks=$maxLinkageError\n" +
                        "maxAxisErrorBlocks=$maxAxisError\n" +
                        "minimumOverlapBlocks=$minimumOverlap\n" +
                        "closeInspectionViews=${captures.count { it.startsWith("linkage_") }}\n",
                )
                // Called only after every check above has passed and the pass file is written.
                minecraft.m_91395_()
            }
            // Counted in client ticks after `prepared`; a run that has not passed by 1600 aborts
            // with the stage and last status.
            if (ticks > 1600) {
                throw IllegalStateException("Minefield client test timed out: stage=$stage result=$result")
            }
        }
    }

    /**
     * Advances the scene state machine on the server thread. The order is 1 → 12 → 2 → 9 → 3
     * (three cases) → 4 → 5 → 10 → 11 → 6 → 7 → 8, and stage 8 sets `complete`. `age` is in world
     * ticks since the last `setStage`.
     */
    @SubscribeEvent
    fun server(event: TickEvent.ServerTickEvent) {
        if (!enabled || !prepared || complete || event.phase != TickEvent.Phase.END) return
        val level = event.server.m_129783_()
        val age = level.m_46467_() - stageStart
        // Re-resolved by UUID every tick; the safe cast yields null when the entity is gone or is
        // not a dispenser.
        val pod = podId?.let(level::m_8791_) as? MineDispenserEntity
        when (stage) {
            1 -> {
                // Until a pod is tracked, takes the first dispenser within 30 of the normal centre
                // and remembers its UUID.
                val activePod = pod ?: level.m_45976_(
                    MineDispenserEntity::class.java,
                    AABB(normal, normal).m_82400_(30.0),
                ).firstOrNull().also { found -> podId = found?.m_20148_() }
                if (activePod?.phase == AbstractHellpodEntity.Phase.DEPLOYING &&
                    activePod.phaseAge >= 20 &&
                    !closeCamera
                ) {
                    camera(
                        level,
                        normal.m_82520_(1.8, 0.15, -2.1),
                        normal.m_82520_(0.0, 1.25, 0.0),
                    )
                    closeCamera = true
                }
                if (
                    activePod?.phase == AbstractHellpodEntity.Phase.ACTIVE &&
                    activePod.spreadAge >= 60
                ) {
                    val current = mines(level, normal)
                    // Advances only when exactly 48 mines are all settled and armed.
                    if (current.size == 48 && current.all { it.settled && it.armed }) {
                        positions = current.map(AntiPersonnelMineEntity::m_20182_)
                        field = current
                        // Three targets: the mine nearest the centre, the one whose distance is
                        // closest to 12 blocks, and the farthest one.
                        selected = listOf(
                            positions.indices.minBy { positions[it].m_82554_(normal) },
                            positions.indices.minBy { kotlin.math.abs(positions[it].m_82554_(normal) - 12.0) },
                            positions.indices.maxBy { positions[it].m_82554_(normal) },
                        )
                        result = "六组管件近景核对：1 / 6"
                        camera(
                            level,
                            normal.m_82520_(1.9, 0.15, 0.0),
                            normal.m_82520_(0.0, 1.3, 0.0),
                        )
                        setStage(level, 12)
                    }
                }
            }
            12 -> {
                // Turns the close view 60° every 20 ticks. At age 20 the angle is π/3 and the
                // status shows 2 / 6; at age 100 it is 5π/3 and 6 / 6. Together with the view set
                // on entry, that makes six views, each held 20 ticks.
                if (age in 20..100 && age % 20L == 0L) {
                    val angle = (age / 20.0) * PI / 3.0
                    result = "六组管件近景核对：${age / 20 + 1} / 6"
                    camera(
                        level,
                        normal.m_82520_(cos(angle) * 1.9, 0.15, sin(angle) * 1.9),
                        normal.m_82520_(0.0, 1.3, 0.0),
                    )
                }
                if (age >= 120) {
                    result = "完整播撒：48 / 48"
                    camera(level, normal.m_82520_(0.0, 33.0, -19.0), normal)
                    setStage(level, 2)
                }
            }
            2 -> if (age >= 40) {
                result = "80 米远景：完整雷区仍然显示"
                camera(level, normal.m_82520_(0.0, 80.0, 0.0), normal)
                setStage(level, 9)
            }
            9 -> if (age >= 40) {
                camera(level, normal.m_82520_(0.0, 33.0, -19.0), normal)
                // `caseIndex` is 0 here, so the first shot hits the mine nearest the centre.
                shoot(level, field[selected[caseIndex]])
                setStage(level, 3)
            }
            3 -> {
                if (age == 20L) {
                    // Counts mines for which `m_213877_` reports true; one shot must account for
                    // between 1 and 12 of the 48.
                    val detonated = field.count(AntiPersonnelMineEntity::m_213877_)
                    if (detonated !in 1..12) {
                        throw IllegalStateException("One normal-field mine cleared $detonated/48")
                    }
                    results += detonated
                    result = "单点起爆 ${caseIndex + 1}：引爆 $detonated，剩余 ${48 - detonated}"
                    LOGGER.info("MINE_SCENE_NORMAL case={} detonated={} remaining={}", caseIndex, detonated, 48 - detonated)
                }
                if (age >= 50) {
                    // After cases 0 and 1, the old mines are discarded and a fresh settled field
                    // is spawned at the saved positions, so each case starts from all 48.
                    if (caseIndex < 2) {
                        field.forEach(AntiPersonnelMineEntity::m_146870_)
                        field = positions.map { settledMine(level, it) }
                        caseIndex++
                        shoot(level, field[selected[caseIndex]])
                        setStage(level, 3)
                    } else {
                        // Dense check: a second mine 2.5 blocks along X and a third 4.5 blocks
                        // along Z from the first.
                        denseField = listOf(
                            dense,
                            dense.m_82520_(2.5, 0.0, 0.0),
                            dense.m_82520_(0.0, 0.0, 4.5),
                        ).map { settledMine(level, it) }
                        camera(level, dense.m_82520_(7.0, 5.0, -9.0), dense.m_82520_(1.0, 0.0, 1.0))
                        result = "近邻与边缘对照：3 枚"
                        setStage(level, 4)
                    }
                }
            }
            4 -> if (age >= 40) {
                shoot(level, denseField[0])
                setStage(level, 5)
            }
            5 -> {
                if (age == 20L) {
                    // Shooting the first mine must take out the 2.5-block neighbour but not the
                    // 4.5-block one.
                    check(denseField[0].m_213877_() && denseField[1].m_213877_() && !denseField[2].m_213877_())
                    result = "近处连爆 2 枚，边缘地雷保留"
                    LOGGER.info("MINE_SCENE_LOCAL_CHAIN_PASSED close=2.5m edge=4.5m")
                }
                if (age >= 60) {
                    denseField.forEach(AntiPersonnelMineEntity::m_146870_)
                    closeMine = settledMine(level, dense)
                    camera(level, dense.m_82520_(1.8, 0.1, -1.0), dense)
                    result = "近距离单枚地雷：真正爆炸声"
                    setStage(level, 10)
                }
            }
            10 -> if (age >= 20) {
                shoot(level, closeMine!!)
                setStage(level, 11)
            }
            11 -> if (age >= 150) {
                // Creates a dispenser directly in DEPLOYING at the dense centre through a
                // save-data round trip: rest height at that centre, cap not released.
                val delivered = ModEntities.ANTI_PERSONNEL_MINEFIELD.get().m_20615_(level) as MineDispenserEntity
                delivered.m_146884_(dense)
                val data = CompoundTag()
                delivered.m_20240_(data)
                data.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal)
                data.m_128347_("HellpodRestY", dense.f_82480_)
                data.m_128379_("HellpodCapReleased", false)
                delivered.m_20258_(data)
                level.m_7967_(delivered)
                podId = delivered.m_20148_()
                camera(level, dense.m_82520_(5.0, 2.5, -6.0), dense.m_82520_(0.0, 1.0, 0.0))
                result = "播撒途中摧毁机构"
                setStage(level, 6)
            }
            // Once the pod has released at least two waves, records the mine count near the dense
            // centre, applies 1000 damage, and requires the pod to be SPENT immediately.
            6 -> if (pod != null && pod.releasedWaves >= 2) {
                interruptedCount = mines(level, dense).size
                pod.m_6469_(level.m_269111_().m_269264_(), 1000f)
                check(pod.phase == AbstractHellpodEntity.Phase.SPENT)
                interruptedAt = level.m_46467_()
                setStage(level, 7)
            }
            7 -> if (age >= 80) {
                val count = mines(level, dense).size
                // After 80 ticks the count must equal the number recorded at destruction and lie
                // in 6 to 18, so no wave was released after it was destroyed.
                if (count != interruptedCount || count !in 6..18) {
                    throw IllegalStateException("Destroyed dispenser continued releasing: $interruptedCount->$count")
                }
                result = "摧毁后停止播撒：保留已释放的 $count 枚"
                LOGGER.info("MINE_SCENE_INTERRUPTION_PASSED count={} ticks={}", count, level.m_46467_() - interruptedAt)
                setStage(level, 8)
            }
            // Ends the server sequence; this handler and `draw` stop, and the next client tick
            // runs the final checks.
            8 -> if (age >= 30) complete = true
        }
    }

    /**
     * Draws the status panel each frame until completion. At most once per 50 ms, about 20 times
     * per second, it appends a CSV row and saves a numbered frame, plus one-time stage and linkage
     * screenshots.
     */
    @SubscribeEvent
    fun draw(event: RenderGuiEvent.Post) {
        if (!enabled || !prepared || complete) return
        val minecraft = Minecraft.m_91087_()
        val level = minecraft.f_91073_ ?: return
        val pod = level.m_104735_().filterIsInstance<MineDispenserEntity>().firstOrNull { it.m_20148_() == podId }
        // Counts every client-side mine not reported removed, across both fields.
        val remaining = level.m_104735_().filterIsInstance<AntiPersonnelMineEntity>().count { !it.m_213877_() }
        val caseTitle = when (stage) {
            1 -> "空投、升起、展开与旋转"
            2 -> "正常雷区：5 米距离网格"
            3 -> "正常雷区：三处单点起爆"
            4, 5 -> "近邻连爆与边缘保留"
            9 -> "80 米远景显示距离检查"
            10, 11 -> "近距离爆炸声检查"
            12 -> "六组伸缩管件：清理残片、连接中心与同轴近景"
            else -> "机构中途摧毁"
        }
        val graphics = event.guiGraphics
        graphics.m_280509_(8, 8, minecraft.m_91268_().m_85445_() - 8, 70, 0xC0151A20.toInt())
        graphics.m_280056_(minecraft.f_91062_, "反人员地雷实际游戏测试  0.3.34", 16, 14, 0xFFFFFF, true)
        graphics.m_280056_(minecraft.f_91062_, caseTitle, 16, 29, 0xFFE16A, true)
        graphics.m_280056_(
            minecraft.f_91062_,
            if (stage == 1) "${pod?.phase ?: "等待空投"}  旋转：${if (pod?.spinning == true) "是" else "否"}  地雷：$remaining" else result,
            16,
            44,
            0xDBE8ED,
            true,
        )
        graphics.m_280056_(minecraft.f_91062_, "观察者无碰撞；平整无遮挡；没有敌人和其它炮台", 16, 58, 0xB9C8D0, true)
        val nanos = System.nanoTime()
        if (nanos - lastFrame >= 50_000_000L) {
            lastFrame = nanos
            val shot = "frame_%05d.png".format(frames)
            // Size of game_audio.wav in the capture folder if it exists, otherwise 0; it is
            // recorded per frame beside the timing.
            val audio = out.resolve("game_audio.wav").toFile().let { if (it.exists()) it.length() else 0L }
            Files.writeString(
                out.resolve("frames.csv"),
                "$frames,$nanos,$audio,$stage,${level.m_46467_()},${pod?.phase},${pod?.spreadAge},$remaining,${pod?.phaseAge}\n",
                StandardOpenOption.APPEND,
            )
            // The screenshot helper writes under a screenshots folder inside the given directory,
            // so "../frames/" lands in the frames folder created at launch.
            Screenshot.m_92295_(out.toFile(), "../frames/$shot", minecraft.m_91385_()) { }
            if (stage == 12) {
                val age = level.m_46467_() - stageStart
                val group = (age / 20L).toInt()
                // One close-up per 20-tick slot, taken 7 or more ticks in. For example, age 47
                // gives group 2 and 47%20 = 7, which saves linkage_3.png. `captures.add` stops
                // repeats.
                if (group in 0..5 && age % 20L >= 7L && captures.add("linkage_$group")) {
                    Screenshot.m_92295_(
                        minecraft.f_91069_,
                        "minefield_0334/linkage_${group + 1}.png",
                        minecraft.m_91385_(),
                    ) { }
                }
            }
            // The first throttled frame of each stage number saves one overview image; stage 3's
            // three cases share a single capture.
            if (captures.add("stage_$stage")) {
                Screenshot.m_92295_(
                    minecraft.f_91069_,
                    "minefield_0334/stage_$stage.png",
                    minecraft.m_91385_(),
                ) { }
            }
            frames++
        }
    }

    /**
     * Bone-local reference points for one panel's piston, read by `checkLinkage`; the panel number
     * selects the bone names.
     */
    private data class Assembly(
        val panel: Int,
        val bottom: Vector3f,
        val top: Vector3f,
        val shaftOrigin: Vector3f,
        val length: Float,
    )

    /**
     * Maps a point given in a bone's own space to global model space through that bone's global
     * transform. The input is copied because JOML `transformPosition` overwrites its argument,
     * which would otherwise change the shared Assembly vectors.
     */
    private fun checkLinkagePoint(
        instance: VehicleModelInstance,
        bone: String,
        relativeToBone: Vector3f,
    ) = instance.getGlobalTransform(instance.getIndex(bone)).transformPosition(Vector3f(relativeToBone))
}
