/*
 * Drives an opt-in rendering check for the Tesla tower, enabled by a system property. Each client
 * tick moves one fixture tower in front of the camera and writes its state through NBT, following
 * a fixed schedule: idle arcs, then charging, then attack arcs. The draw handler renders that
 * fixture every frame after particles and takes three screenshots. Renderers report the phases
 * they drew through rendered, into one set before the resource reload and another after it. The
 * tick handler checks both sets at fixed ticks; it also freezes its counter while the reload runs.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.TeslaClock
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EntityType
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Opt-in GPU smoke test launched with:
 * `-Dsbw_helldiver.teslaSmokeTest=true`.
 *
 * It submits real draw calls during idle, charge, and attack, then
 * reloads resources and verifies that the same render paths initialize again.
 */
@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
internal object TeslaClientSmokeTest {
    /**
     * Read once when the object is initialised; Boolean.getBoolean is true only when the property
     * equals "true", ignoring case.
     */
    val enabled: Boolean = java.lang.Boolean.getBoolean("sbw_helldiver.teslaSmokeTest")

    private var ticks = 0
    private var reloaded = false
    private var reloadRequested = false
    private var fixture: SentryHellpodEntity? = null
    /**
     * Linked sets drop repeated phase names and keep first-seen order for the log lines.
     */
    private val before = linkedSetOf<String>()
    private val after = linkedSetOf<String>()
    private val captured = linkedSetOf<String>()

    /**
     * Records which Tesla phases were drawn, before or after the resource reload.
     */
    fun rendered(charging: Boolean, arc: Boolean, attack: Boolean) {
        // The reloaded flag picks the set, so reports that arrive after the reload callback only
        // count toward the post-reload check.
        val set = if (reloaded) after else before
        if (charging) set += "charge"
        // Charge and arc are recorded on their own; a call such as rendered(false, true, true)
        // adds only "attack".
        if (arc) set += if (attack) "attack" else "idle"
    }

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        if (!enabled || event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.m_91087_()
        mc.f_91066_.f_92126_ = false
        val level = mc.f_91073_ ?: return
        // Each early return leaves ticks unchanged, so the schedule only advances on ticks that
        // reach the increment.
        if (mc.m_91265_() != null || mc.m_91104_()) return
        // Ticks stays at 180 until the reload callback runs; the next increment makes it 181, so
        // the tick-180 block never repeats.
        if (reloadRequested && !reloaded) return // Freeze simulation while reload is in flight.
        ticks++

        val pod = fixture ?: run {
            check(TeslaRenderTypes.isReady()) { "Tesla shaders not registered by KotlinForForge" }
            // The fixture is built once, on the first tick that has a level, and reused by both
            // handlers.
            fixture = (ModEntities.TESLA_TOWER.get() as EntityType<SentryHellpodEntity>).m_20615_(level)!!
            mc.f_91066_.f_92062_ = true
            LOGGER.info("TESLA_GPU_STARTED: both shaders registered")
            fixture!!
        }

        // Place the tower in front of the camera so it is always in view.
        val camera = mc.f_91063_.m_109153_()
        val look = camera.m_253058_()
        val towerPosition = camera.m_90583_().m_82520_(
            look.x * 10.0,
            look.y * 10.0 + 2.0,
            look.z * 10.0,
        )
        // Subtracting aimHeight places the aim point, not the base, at 10 blocks along the look
        // vector and 2 blocks up.
        pod.m_6034_(
            towerPosition.f_82479_,
            towerPosition.f_82480_ - pod.profile.aimHeight,
            towerPosition.f_82481_,
        )
        val cycleTick = ticks % 80
        // Before the reload, ticks 60 to 119 charge. After it, charging follows an 80-tick cycle,
        // for example tick 181 gives 21, which charges, and tick 200 gives 40, which does not.
        val charging = if (reloaded) cycleTick < 40 else ticks in 60..119
        // Saving the whole entity, overriding the Hellpod and Tesla fields and loading the tag
        // back forces the state without running the entity's own logic.
        CompoundTag().apply {
            pod.m_20240_(this)
            m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
            m_128405_("HellpodPhaseTicks", 100)
            m_128379_("SentryInitialized", true)
            m_128347_("HellpodRestY", pod.m_20186_())
            m_128405_(
                "TeslaState",
                if (charging) TeslaClock.State.CHARGING.ordinal else TeslaClock.State.IDLE.ordinal,
            )
            m_128405_("TeslaAge", ticks % 20)
            pod.m_20258_(this)
        }
        pod.f_19797_ = ticks
        if (!charging) {
            // Inject synced arc data; the Attack flag selects the attack or idle arc.
            val data = pod.teslaArcData
            data.m_128405_("Serial", ticks)
            data.m_128356_("Time", level.m_46467_())
            // Arcs count as idle until tick 120 and as attack from then on, and always after the
            // reload.
            data.m_128379_("Attack", reloaded || ticks >= 120)
            data.m_128405_("Count", 2)
            val origin = pod.teslaOrigin()
            listOf(
                origin.m_82520_(-2.0, 0.0, 0.0),
                origin.m_82520_(2.0, -1.0, 0.0),
            ).forEachIndexed { index, target ->
                data.m_128347_("X$index", target.f_82479_)
                data.m_128347_("Y$index", target.f_82480_)
                data.m_128347_("Z$index", target.f_82481_)
            }
        }
        TeslaTowerClient.tick(pod)

        // By tick 180, idle (ticks 1 to 59), charge (60 to 119) and attack (120 on) have all been
        // scheduled.
        if (ticks == 180) {
            check(before.containsAll(listOf("idle", "charge", "attack"))) {
                "Missing rendered phases before reload: $before"
            }
            LOGGER.info("TESLA_GPU_BEFORE_RELOAD_PASSED: {}", before)
            reloadRequested = true
            // The callback sets reloaded, which both unfreezes tick and sends later rendered calls
            // to the after set.
            mc.m_91391_().thenRun {
                check(TeslaRenderTypes.isReady()) { "Tesla shaders missing after reload" }
                reloaded = true
                LOGGER.info("TESLA_GPU_RELOADED: both shaders registered again")
            }
        }
        if (ticks == 300) {
            check(reloaded && after.containsAll(listOf("charge", "attack"))) {
                "Missing rendered phases after reload: $after"
            }
            LOGGER.info(
                "TESLA_GPU_PASSED: before={}, after={}, actual draw calls flushed without crash",
                before,
                after,
            )
            mc.m_91395_()
        }
    }

    @SubscribeEvent
    fun draw(event: RenderLevelStageEvent) {
        if (!enabled || event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return
        val pod = fixture ?: return
        val mc = Minecraft.m_91087_()
        if (mc.m_91265_() != null) return
        // Render the fixture directly, positioned relative to the camera.
        val poses = event.poseStack
        val camera = mc.f_91063_.m_109153_().m_90583_()
        // The finally block pops this push, so the shared pose stack stays balanced even if
        // rendering throws.
        poses.m_85836_()
        try {
            // The render call draws at the origin, so the pose is first moved by the fixture's
            // offset from the camera.
            poses.m_85837_(pod.m_20185_() - camera.f_82479_, pod.m_20186_() - camera.f_82480_, pod.m_20189_() - camera.f_82481_)
            val buffers = mc.m_91269_().m_110104_()
            mc.m_91290_().m_114384_(
                pod, 0.0, 0.0, 0.0, 0f, mc.m_91296_(),
                poses, buffers, 15_728_880)
            buffers.m_109911_()

            val shot = when (ticks) {
                30 -> "idle"
                115 -> "charge"
                130 -> "impact"
                else -> null
            }
            // Several frames can draw during the same tick, so captured limits each screenshot
            // name to one capture.
            if (shot != null && captured.add(shot)) {
                Screenshot.m_92295_(mc.f_91069_, "tesla_0323_$shot.png", mc.m_91385_()) {
                    LOGGER.info("TESLA_GPU_SCREENSHOT: {}", it.string)
                }
            }
        } finally {
            poses.m_85849_()
        }
    }
}
