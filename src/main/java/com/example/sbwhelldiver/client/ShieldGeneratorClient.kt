/*
 * Draws the client-side shield sphere and beam, and fires shield sounds and animations. `update`
 * keeps a small `State` per generator, so sounds and animations fire only when the online or
 * broken flags change. `render` runs on a level-render event. For each shield generator in the
 * client level, it derives opacity, formation and radius from phase and break time. It then loads
 * those values and up to eight hit records into shader uniforms. Finally it draws a sphere mesh,
 * plus a two-layer beam while the shield is online.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Client-side visuals for the shield generator: the energy-sphere shader with up to
 * 8 impact ripples and a break flash, plus an emitter->shield beam while the shield
 * is online.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object ShieldGeneratorClient {

    /**
     * Remembers what `update` last acted on, so that each state change triggers its sound or
     * animation once rather than on every call.
     */
    private class State {
        var loop = false
        var broken = false
    }

    /**
     * Weak keys let entries go away once a generator entity is no longer referenced elsewhere.
     */
    private val states = WeakHashMap<ShieldGeneratorEntity, State>()
    /**
     * Counts each generator drawn per frame. `renderedImpactFrames` counts only those draws that
     * had at least one hit younger than 1.2 seconds.
     */
    var renderedFrames = 0
        private set
    var renderedImpactFrames = 0
        private set

    fun update(g: ShieldGeneratorEntity) {
        val tracked = states.getOrPut(g) { State() }
        // The maintain loop is scheduled on the offline-to-online edge and stopped on the reverse
        // edge.
        if (g.shieldOnline && !tracked.loop) {
            SoundTimeline.schedule(g, "animation.shield.maintain")
            tracked.loop = true
        }
        if (!g.shieldOnline && tracked.loop) {
            SoundTimeline.stopMatching(g) { it == "sfx_shield_maintain" }
            tracked.loop = false
        }
        if (g.shieldBroken && !tracked.broken) {
            // A negative `brokenAt` means no break was recorded. The break sound plays only within
            // 20 ticks of the break, but the broken animation below still plays however late the
            // break is first seen.
            if (g.brokenAt >= 0L && g.m_9236_().m_46467_() - g.brokenAt < 20) {
                SoundTimeline.schedule(g, "animation.shield.break")
            }
            val animations = g.animationInstance?.context
            animations?.stopAnimation("animation.helldiver.deployed", 0)
            animations?.playAnimation("animation.shield.broken", AnimationPlayType.PLAY_ONCE_HOLD, 0)
            tracked.broken = true
        }
        // This runs on every call while retracting, not just on a transition.
        if (g.phase == AbstractHellpodEntity.Phase.RETRACTING) {
            g.animationInstance?.context?.stopAnimation("animation.shield.broken", 0)
        }
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // Every other render stage returns at once, so drawing happens once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return
        val mc = Minecraft.m_91087_()
        val level = mc.f_91073_ ?: return
        val shader = ShieldRenderTypes.shader() ?: return
        val cameraPos = event.camera.m_90583_()
        val buffers = mc.m_91269_().m_110104_()
        val pose = event.poseStack.m_85850_().m_252922_()

        for (g in level.m_104735_().filterIsInstance<ShieldGeneratorEntity>()) {
            // Time is in ticks with the partial-tick fraction added, so fades stay smooth between
            // ticks.
            val time = level.m_46467_().toDouble() + event.partialTick
            // 1000 ticks for a generator that never broke makes the fade and the flash below
            // evaluate to zero.
            val sinceBreak = if (g.brokenAt >= 0) time - g.brokenAt else 1000.0
            // Formation ramps over 12 ticks of the ACTIVE phase; for example, phaseAge 6 gives
            // 0.5.
            val formation = if (g.phase == AbstractHellpodEntity.Phase.ACTIVE) {
                (g.phaseAge + event.partialTick) / 12.0
            } else 1.0
            val opacity = when {
                // A broken shield fades out over 12 ticks; for example, sinceBreak 3 gives 0.75.
                g.shieldBroken -> (1.0 - sinceBreak / 12.0).coerceIn(0.0, 1.0)
                g.phase == AbstractHellpodEntity.Phase.RETRACTING ->
                    (1.0 - ((g.phaseAge + event.partialTick) / 12.0)).coerceIn(0.0, 1.0)
                g.phase == AbstractHellpodEntity.Phase.ACTIVE && !g.isWreck -> 1.0
                else -> 0.0
            }
            // Invisible shields, and those more than 192 blocks from the camera, are skipped. The
            // comparison uses squared distance.
            if (opacity <= 0.0 || g.m_20275_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_) > 192.0 * 192.0) continue
            // Smoothstep easing: 0.5 stays 0.5, and 0.25 becomes 0.15625.
            val easedFormation = formation.coerceIn(0.0, 1.0).let { it * it * (3.0 - 2.0 * it) }
            // The 0.015 floor keeps the radius at least 0.225. While retracting, the radius
            // shrinks with opacity but never below 6.
            val radius = 15.0 * easedFormation.coerceAtLeast(0.015) *
                if (g.phase == AbstractHellpodEntity.Phase.RETRACTING) opacity.coerceAtLeast(0.4) else 1.0
            // Positions are camera-relative. `viewVector` points from the shield center back to
            // the camera.
            val center = g.shieldCenter(event.partialTick).m_82546_(cameraPos)
            val viewVector = center.m_82490_(-1.0)
            shader.m_173348_("ShieldCenter")?.m_5889_(center.f_82479_.toFloat(), center.f_82480_.toFloat(), center.f_82481_.toFloat())
            shader.m_173348_("ShieldRadius")?.m_5985_(radius.toFloat())
            shader.m_173348_("Strength")?.m_5985_(opacity.toFloat())
            // Seconds, wrapped at 1000 so the float uniform keeps its precision.
            shader.m_173348_("EffectTime")?.m_5985_(((time / 20.0) % 1000.0).toFloat())
            // The flash decays exponentially; two ticks after the break it is about 0.50.
            shader.m_173348_("BreakFlash")?.m_5985_(
                if (g.shieldBroken) exp(-sinceBreak * 0.35).toFloat() else 0f,
            )
            shader.m_173348_("ViewVector")?.m_5889_(
                viewVector.f_82479_.toFloat(), viewVector.f_82480_.toFloat(), viewVector.f_82481_.toFloat(),
            )

            var activeImpacts = 0
            // Type 10 selects compound tags. Only the first eight entries are sent to the shader.
            val hits = g.shieldHits.m_128437_("hits", 10)
            for (i in 0 until 8) {
                val hit = hits.getOrNull(i) as? CompoundTag
                // Age is in seconds. Empty slots get age 100 with a zero direction, so the shader
                // sees them as long expired.
                val age = if (hit == null) 100.0 else (time - hit.m_128454_("time")) / 20.0
                val direction = if (hit == null) Vec3.f_82478_
                    else Vec3(hit.m_128459_("x"), hit.m_128459_("y"), hit.m_128459_("z")).m_82541_()
                if (age in 0.0..1.2) activeImpacts++
                shader.m_173348_("Hit$i")?.m_5805_(
                    direction.f_82479_.toFloat(), direction.f_82480_.toFloat(), direction.f_82481_.toFloat(), age.toFloat(),
                )
            }
            // The shell and the beam share one shader and render type; only EffectMode tells them
            // apart, 0 here and 1 for the beam.
            shader.m_173348_("EffectMode")?.m_5985_(0f)
            val shell = buffers.m_6299_(ShieldRenderTypes.ENERGY)
            // A 32 by 96 latitude and longitude grid. Theta runs from the top pole to the bottom
            // pole.
            val latitudes = 32
            val longitudes = 96
            fun point(y: Int, x: Int): Vec3 {
                val theta = Math.PI * y / latitudes
                val phi = Math.PI * 2.0 * x / longitudes
                return center.m_82520_(
                    sin(theta) * cos(phi) * radius,
                    cos(theta) * radius,
                    sin(theta) * sin(phi) * radius,
                )
            }
            for (y in 0 until latitudes) {
                for (x in 0 until longitudes) {
                    // Each cell emits one quad in corner order. Longitude 96 lands on the same
                    // position as 0 but gets UV u equal to 1, so the seam has no wrap in texture
                    // space.
                    for ((ay, ax) in listOf(y to x, y + 1 to x, y + 1 to x + 1, y to x + 1)) {
                        val p = point(ay, ax)
                        shell.m_252986_(
                            pose, p.f_82479_.toFloat(), p.f_82480_.toFloat(), p.f_82481_.toFloat(),
                        ).m_85950_(1f, 1f, 1f, 1f).m_7421_(ax.toFloat() / longitudes, ay.toFloat() / latitudes)
                        .m_5752_()
                    }
                }
            }
            // Ending the batch here draws the shell while EffectMode is still 0, before the beam
            // sets it to 1.
            buffers.m_109912_(ShieldRenderTypes.ENERGY)

            if (g.shieldOnline) {
                shader.m_173348_("EffectMode")?.m_5985_(1f)
                val beam = buffers.m_6299_(ShieldRenderTypes.ENERGY)
                val emitter = g.emitter(event.partialTick).m_82546_(cameraPos)
                // The beam ends at the top of the sphere.
                val shieldEdge = center.m_82520_(0.0, radius, 0.0)
                // A horizontal vector perpendicular to the view direction, so the flat beam quad
                // faces the camera. When the camera is almost straight above or below, this comes
                // out near zero and the X axis is used instead.
                var side = Vec3(viewVector.f_82481_, 0.0, -viewVector.f_82479_).m_82541_()
                if (side.m_82556_() < 0.1) side = Vec3(1.0, 0.0, 0.0)
                // Builds a tapered quad: half-width `innerOffset` at the emitter and `outerOffset`
                // at the shield. u splits the two sides and v is 1 at the shield end.
                fun beamLayer(innerOffset: Double, outerOffset: Double, glow: Float) {
                    val points = arrayOf(
                        emitter.m_82546_(side.m_82490_(innerOffset)),
                        shieldEdge.m_82546_(side.m_82490_(outerOffset)),
                        shieldEdge.m_82549_(side.m_82490_(outerOffset)),
                        emitter.m_82549_(side.m_82490_(innerOffset)),
                    )
                    for (index in 0..3) {
                        beam.m_252986_(pose, points[index].f_82479_.toFloat(), points[index].f_82480_.toFloat(), points[index].f_82481_.toFloat())
                            .m_85950_(1f, 1f, 1f, glow)
                            .m_7421_(if (index < 2) 0f else 1f, if (index == 1 || index == 2) 1f else 0f)
                            .m_5752_()
                    }
                }
                // A wide, faint outer glow is drawn first, then a narrow, bright core.
                beamLayer(0.16, 0.38, 0.25f)
                beamLayer(0.04, 0.065, 0.95f)
                buffers.m_109912_(ShieldRenderTypes.ENERGY)
            }
            renderedFrames++
            if (activeImpacts > 0) renderedImpactFrames++
        }
    }
}
