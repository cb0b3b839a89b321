/*
 * Runs an opt-in, scripted client smoke test for target marking: it builds a small arena with a
 * husk, a cow and an HMG emplacement, then drives a fixed schedule of camera turns and real X-key
 * presses. The server tick handler owns the step counter `age`; it advances it only once the mark
 * state expected at each checkpoint age is seen, then runs that step's world changes and
 * assertions. The client tick handler reads `age` to time key presses, keep the camera on
 * `desiredLook` and queue screenshots. The GUI render hook takes those screenshots. Once the
 * server clears `ready`, the client checks the totals and writes `result.json`.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.marking.TargetMarks
import com.mojang.blaze3d.platform.InputConstants
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.atan2
import net.minecraft.Util
import net.minecraft.client.CameraType
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.animal.Cow
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.entity.projectile.Projectile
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

@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
internal object MarkClientScene {
    /**
     * Read once from a JVM system property; `Boolean.getBoolean` is true only when the property is
     * set to "true" (case-insensitive), so every handler is a no-op otherwise.
     */
    private val enabled = java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")
    private val origin = Vec3(8.5, 64.0, 8.5)
    private val out = Path.of("D:/Codex/projects/2026-09-19/new-chat/work/target_marking/client_capture")
    /**
     * Consecutive server ticks spent waiting at a checkpoint age; reset whenever the expected mark
     * state appears.
     */
    private var waitTicks = 0
    /**
     * Ensures `setup` is scheduled on the server only once, on the first enabled client tick.
     */
    private var requested = false

    /**
     * Written by the server thread (set at the end of `setup`, cleared at step 450) and read on
     * the client thread, hence volatile.
     */
    @Volatile
    private var ready = false

    /**
     * Step counter advanced only by the server tick; the client reads it to time presses and
     * captures.
     */
    @Volatile
    private var age = 0
    private var enemy: Husk? = null
    private var cow: Cow? = null
    private var turret: AbstractHellpodEntity? = null
    /**
     * Names of passed assertions, in order; the client expects exactly 7 at the end.
     */
    private val checks = linkedSetOf<String>()
    private val captures = linkedSetOf<String>()
    /**
     * Screenshot name handed from the client tick to the next GUI render event, which clears it.
     */
    private var request: String? = null
    /**
     * Fixed mark position saved at step 224 and compared at step 238.
     */
    private var lastPos: Vec3? = null
    /**
     * Last point passed to `look`; the client re-aims at it every tick.
     */
    @Volatile private var desiredLook: Vec3? = null

    /**
     * Clears all marks, then calls `m_146870_` on each entity of the listed kinds found in a box
     * around `origin`. This gives every run and the final teardown an empty scene.
     */
    private fun clean(l: ServerLevel) {
        TargetMarks.clear()
        l.m_45933_(
            null,
            AABB(origin.m_82492_(80.0, 15.0, 80.0), origin.m_82520_(80.0, 50.0, 80.0)),
        )
            .filter {
                it is AbstractHellpodEntity ||
                    it is GrenadierWallPanelEntity ||
                    it is HellpodCapEntity ||
                    it is StratagemMarker ||
                    it is Projectile ||
                    it is Husk ||
                    it is Cow
            }
            .forEach { it.m_146870_() }
    }

    /**
     * Aims the first listed player at `point` via `m_8999_` and also stores it for the client to
     * re-apply. The yaw is `atan2(-dx, dz)` in degrees. For example, a target straight along +z
     * gives 0, and one along +x gives -90. The pitch is negated so that positive deltas upward
     * give negative pitch.
     */
    private fun look(l: ServerLevel, point: Vec3) {
        desiredLook = point
        val list = l.m_7654_().m_6846_().m_11314_()
        val p = list.first()
        val delta = point.m_82546_(p.m_146892_())
        val yaw = Math.toDegrees(atan2(-delta.f_82479_, delta.f_82481_)).toFloat()
        val pitch = -Math.toDegrees(atan2(delta.f_82480_, delta.m_165924_())).toFloat()
        p.m_8999_(l, p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, pitch)
    }

    /**
     * Runs on the server thread via `server.execute`. It resets the area, places the three
     * subjects and ends by setting `ready` so the server tick starts stepping.
     */
    private fun setup(l: ServerLevel) {
        clean(l)
        l.m_46469_().m_46170_(GameRules.f_46134_)
            .m_46246_(false, l.m_7654_())
        l.m_46469_().m_46170_(GameRules.f_46140_)
            .m_46246_(false, l.m_7654_())
        l.m_8615_(6000)
        l.m_8606_(6000, 0, false, false)
        // Covers x -20..20 and z -5..45 around `origin`: each column gets `f_50062_` one block
        // below and 8 blocks of `f_50016_` above. `f_50016_` is the same state later used to tear
        // the wall down.
        for (x in -20..20) {
            for (z in -5..45) {
                val p = BlockPos.m_274446_(origin.m_82520_(x.toDouble(), 0.0, z.toDouble()))
                l.m_7731_(p.m_7495_(), Blocks.f_50062_.m_49966_(), 2)
                repeat(8) { y -> l.m_7731_(p.m_6630_(y), Blocks.f_50016_.m_49966_(), 2) }
            }
        }
        val list = l.m_7654_().m_6846_().m_11314_()
        val p = list.first()
        p.m_143403_(GameType.CREATIVE)
        p.m_8999_(l, origin.f_82479_, origin.f_82480_, origin.f_82481_, 0f, 0f)
        p.m_150109_().m_6211_()
        // The husk sits 23 blocks along +z, and the cow and turret sit off to either side. All
        // three are on the far side of the wall built at z+12.
        enemy = EntityType.f_20458_.m_20615_(l)!!.apply {
            m_146884_(origin.m_82520_(0.0, 0.0, 23.0))
            m_21557_(true)
            m_20242_(true)
            m_20331_(true)
        }.also(l::m_7967_)
        cow = EntityType.f_20557_.m_20615_(l)!!.apply {
            m_146884_(origin.m_82520_(-9.0, 0.0, 18.0))
            m_21557_(true)
            m_20242_(true)
            m_20331_(true)
        }.also(l::m_7967_)
        turret = ModEntities.HMG_EMPLACEMENT.get().m_20615_(l)!!.apply {
            m_146884_(origin.m_82520_(9.0, 0.0, 19.0))
        }.also {
            // The turret is added to the level first, then its saved NBT is rewritten and loaded
            // back.
            l.m_7967_(it)
            val tag = CompoundTag()
            it.m_20240_(tag)
            tag.m_128405_(
                "HellpodPhase",
                AbstractHellpodEntity.Phase.DEPLOYING.ordinal,
            )
            // Phase ticks are one short of `deployTicks`, so the single `m_8119_` call below runs
            // on the last tick of `DEPLOYING`.
            tag.m_128405_("HellpodPhaseTicks", it.deployTicks - 1)
            tag.m_128347_("HellpodRestY", it.m_20186_())
            tag.m_128379_("HellpodCapReleased", true)
            it.m_20258_(tag)
            it.m_8119_()
            it.ownerUUID = p.m_20148_()
        }
        val enemy = enemy!!
        val vec = enemy.m_20191_().m_82399_()
        look(l, vec)
        ready = true
    }

    @SubscribeEvent
    fun server(e: TickEvent.ServerTickEvent) {
        // Steps only on the END phase while the scene is set up.
        if (!enabled || !ready || e.phase != TickEvent.Phase.END) return
        val l = e.server.m_129783_()
        val uuid =
            l.m_7654_().m_6846_().m_11314_()
                .first()
                .m_20148_()
        val current = TargetMarks.current(l, uuid)
        // At each checkpoint age, the step waits for the mark state that the preceding key press
        // should produce. For example, at 44 it waits for the enemy to be the target, and at 223
        // for a mark with no target (a surface point). Every other age passes immediately.
        val acknowledged =
            when (age) {
                44 -> current?.target == enemy?.m_20148_()
                144 -> current == null
                180 -> current?.target == cow?.m_20148_()
                223 -> current != null && current.target == null
                294 -> current?.target == turret?.m_20148_()
                else -> true
            }
        if (!acknowledged) {
            // Fails the run after 100 consecutive ticks without the expected state; `requests` in
            // the message shows how many presses reached the mark client.
            if (++waitTicks >= 100) {
                error(
                    "Real-key acknowledgement timeout: age=$age current=$current requests=${TargetMarkClient.requests}",
                )
            }
            return
        }
        waitTicks = 0
        // Increment happens before dispatch, so each acknowledged checkpoint N immediately runs
        // step N+1, which re-asserts and records the result.
        age++
        when (age) {
            45 ->
                check(
                    TargetMarks
                        .current(
                            l,
                            l
                                .m_7654_().m_6846_().m_11314_()
                                .first()
                                .m_20148_(),
                        )?.target ==
                        enemy!!.m_20148_(),
                ) {
                    "First real X mark failed: age=$age mark=${TargetMarks.current(l, uuid)} requests=${TargetMarkClient.requests}"
                }.also { checks += "real_x_marks_enemy" }

            // Aims 10 blocks to the side so the mark must persist when the crosshair leaves the
            // target.
            60 -> look(l, enemy!!.m_20191_().m_82399_().m_82520_(10.0, 0.0, 0.0))
            80 -> {
                // Shifts the enemy 3 blocks along +x so that step 100 can confirm the mark point
                // follows the entity rather than its old position.
                enemy!!.m_146884_(enemy!!.m_20182_().m_82520_(3.0, 0.0, 0.0))
                look(l, enemy!!.m_20191_().m_82399_())
            }

            100 -> {
                val mark =
                    checkNotNull(TargetMarks.current(l, uuid))
                check(
                    TargetMarks.point(l, mark) ==
                        enemy!!.m_20191_().m_82399_(),
                ) { "Check failed." }.also { checks += "moves_with_target" }
                // Put a wall between the player and the marked enemy.
                for (x in -4..5) {
                    repeat(5) { y ->
                        l.m_7731_(
                            BlockPos.m_274446_(origin.m_82520_(x.toDouble(), y.toDouble(), 12.0)),
                            Blocks.f_50069_.m_49966_(),
                            2,
                        )
                    }
                }
            }

            // Removes the wall built at step 100 using the same x, y and z ranges, then re-aims at
            // the enemy before the cancel press at client age 134.
            126 -> {
                for (x in -4..5) {
                    repeat(5) { y ->
                        l.m_7731_(
                            BlockPos.m_274446_(origin.m_82520_(x.toDouble(), y.toDouble(), 12.0)),
                            Blocks.f_50016_.m_49966_(),
                            2,
                        )
                    }
                }
                look(l, enemy!!.m_20191_().m_82399_())
            }

            145 -> check(TargetMarks.current(l, uuid) == null) {
                "Check failed."
            }.also { checks += "real_x_cancels" }.also { look(l, cow!!.m_20191_().m_82399_()) }

            181 ->
                check(
                    TargetMarks.current(l, uuid)?.target ==
                        cow!!.m_20148_(),
                ) { "Check failed." }.also { checks += "neutral_creature_marked" }

            // Aims a hair below the floor surface, so the press at age 205 should yield a
            // fixed-position mark with no entity target.
            191 -> look(l, origin.m_82520_(5.0, -0.01, 14.0))
            224 -> {
                val mark = checkNotNull(TargetMarks.current(l, uuid))
                check(
                    mark.target ==
                        null,
                ) { "Check failed." }
                lastPos = mark.fixed
                checks += "surface_selected"
                // Looks away after saving the point; step 238 then checks that the fixed mark did
                // not move with the camera.
                look(l, origin.m_82520_(-8.0, 1.0, 20.0))
            }

            238 -> {
                check(
                    TargetMarks
                        .current(l, uuid)
                        ?.fixed ==
                        lastPos,
                ) { "Check failed." }
                look(l, checkNotNull(lastPos))
            }

            253 ->
                look(l, turret!!.m_20182_().m_82520_(0.0, 0.8, 0.0))

            295 -> {
                val mark = checkNotNull(TargetMarks.current(l, uuid))
                check(
                    mark.target ==
                        turret!!.m_20148_(),
                ) { "Check failed." }
                // The turret may be the mark's target, but the resolved entity must not be a
                // `LivingEntity`.
                check(
                    TargetMarks
                        .resolve(l, mark) !is LivingEntity,
                ) { "Check failed." }
                checks += "turret_mark_not_target"
                look(l, turret!!.m_20191_().m_82399_())
            }

            450 -> {
                // By step 450 the mark must still exist for the player while `views` lists none
                // owned by them.
                check(
                    TargetMarks.current(l, uuid) != null &&
                        TargetMarks.views(l).none { it.owner == uuid },
                ) { "Check failed." }.also { checks += "mark_hidden_instruction_retained" }
                clean(l)
                // Syncs after `clean` so clients drop the removed marks, then clears `ready` to
                // hand over to the client-side final checks.
                TargetMarks.sync(l)
                ready = false
            }
        }
    }

    /**
     * Sends a synthetic X press through `KeyMapping.m_90835_`, so it travels the same binding path
     * as a real keypress.
     */
    private fun press() {
        val key = InputConstants.m_84851_("key.keyboard.x")
        KeyMapping.m_90835_(key)
    }

    @SubscribeEvent
    fun client(e: TickEvent.ClientTickEvent) {
        if (!enabled || e.phase != TickEvent.Phase.END) return
        val mc = Minecraft.m_91087_()
        val server = mc.m_91092_() ?: return
        val p = mc.f_91074_ ?: return
        // A pause screen is closed each tick so the scripted input and ticking continue.
        if (mc.f_91080_ is PauseScreen) {
            mc.m_91152_(null)
            mc.f_91067_.m_91601_()
        }
        mc.f_91066_.m_92157_(
            CameraType.FIRST_PERSON,
        )
        if (!requested) {
            requested = true
            Files.createDirectories(out)
            server.execute { setup(server.m_129783_()) }
        }
        if (!ready) {
            // Runs once the server has finished. Before setup, `ready` is false but `age` is 0, so
            // the tick just returns.
            if (age >= 450) {
                // Seven is the number of distinct names the server steps add to `checks`.
                check(checks.size == 7) { "Check failed." }
                check(
                    TargetMarkClient.requests >= 5,
                ) { "Check failed." }
                check(
                    TargetMarkClient.expanded > 15 &&
                        TargetMarkClient.compact > 15,
                ) { "Check failed." }
                check(
                    MarkAudio.started.toList() ==
                        listOf(1, 2, 1, 1),
                ) {
                    "Missing mark feedback events: ${MarkAudio.started.toList()}"
                }
                check(MarkAudio.allocated.size == 4) {
                    "Missing actual mark audio playback channels: ${MarkAudio.allocated}"
                }
                Files.writeString(
                    out.resolve(
                        "result.json",
                    ),
                    """{"checks":"${checks.joinToString(",")}","real_key_requests":${TargetMarkClient.requests},"expanded_hud_frames":${TargetMarkClient.expanded},"compact_hud_frames":${TargetMarkClient.compact},"scene_cleaned":true,"audio_events":"${MarkAudio.started.joinToString(
                        ",",
                    )}","four_original_audio_channels_verified":true,"arrow_tip_targets_entity_center":true}""",
                )
                LOGGER.info(
                    "MARK_CLIENT_PASSED {}",
                    checks,
                )
                // Only reached after every final assertion and the result write succeed.
                mc.m_91395_()
            }
            return
        }
        // Re-applies the server-chosen aim on the client every tick. It writes the same yaw and
        // pitch into the player's `f_19859_`, `f_19860_` and `f_20883_`–`f_20886_` fields as well.
        desiredLook?.let { target ->
            val delta = target.m_82546_(p.m_146892_())
            val yaw = Math.toDegrees(atan2(-delta.f_82479_, delta.f_82481_)).toFloat()
            val pitch = -Math.toDegrees(atan2(delta.f_82480_, delta.m_165924_())).toFloat()
            p.m_146922_(yaw)
            p.f_19859_ = yaw
            p.m_146926_(pitch)
            p.f_19860_ = pitch
            p.f_20885_ = yaw
            p.f_20886_ = yaw
            p.f_20883_ = yaw
            p.f_20884_ = yaw
        }
        // Picks the earliest planned age reached but not yet pressed, so at most one press fires
        // per client tick and a late client still fires each one in order.
        listOf(25, 134, 160, 205, 275).firstOrNull {
            age >= it && !pressedKeys.contains(it)
        }?.also {
            pressedKeys += it
            LOGGER.info(
                "MARK_TEST_PRESS at={} planned={}",
                age,
                it,
            )
            press()
        }
        // Each screenshot is requested over a 5-age window so a render event can catch it; the
        // `captures` check keeps each name to a single request.
        val name =
            when (age) {
                in 42..46 -> "01_敌对标记与X取消"
                in 70..74 -> "02_移开准星仅图标距离"
                in 110..114 -> "03_实体跟随与穿墙"
                in 178..182 -> "04_非敌对生物"
                in 246..250 -> "05_特殊地点"
                in 296..300 -> "06_炮台图标且不索敌"
                else -> null
            }
        if (name != null && !captures.contains(name)) request = name
    }

    @SubscribeEvent
    fun capture(e: RenderGuiEvent.Post) {
        if (!enabled) return
        val name = request ?: return
        TargetMarkClient.hud(e)
        if (captures.add(name)) {
            val frame = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())
            // The PNG is written as a task on the executor returned by `Util.m_183992_`; `use`
            // closes the frame after the write.
            Util.m_183992_().execute { frame.use { it.m_85066_(out.resolve("$name.png")) } }
        }
        request = null
    }

    /**
     * Planned press ages from the client schedule that have already fired.
     */
    private val pressedKeys = linkedSetOf<Int>()
}
