/*
 * Runs the client side of a tesla sentry: per-tick sound, particle and arc bookkeeping, plus
 * drawing its corona, column arcs, bolts, impact bursts and plasma glows. tick() keeps a per-tower
 * State from the tower's phase, tesla state and synced arc tag. render() reads that State to
 * choose which effects to draw and caches generated lightning so it is only rebuilt when a frame
 * counter or arc serial changes. effectBounds() sizes a box that covers the drawn effects.
 * renderRibbon() turns every strand into camera-facing quads, and plasma sprites are drawn last in
 * a separate buffer.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.TeslaClock
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

object TeslaTowerClient {
    /**
     * Per-tower client memory; it lives only in the states map and is read by render() after
     * tick() fills it.
     */
    private class State {
        var active = false
        var charging = false
        var serial = 0
        /**
         * Starts at -100 so elapsed time in render() is far past either discharge life until a
         * real arc arrives, which keeps nothing discharging at first.
         */
        var born = -100
        var attack = false
        var points: List<Vec3> = emptyList()

        /**
         * The MIN_VALUE starts never match a real serial or frame, so the first render always
         * builds geometry.
         */
        var geometrySerial = Int.MIN_VALUE
        var strands: List<TeslaLightning.Strand> = emptyList()
        var impacts: List<List<TeslaLightning.Strand>> = emptyList()
        var coronaFrame = Long.MIN_VALUE
        var corona: List<TeslaLightning.Strand> = emptyList()
        var columnFrame = Long.MIN_VALUE
        var column: List<TeslaLightning.Strand> = emptyList()
    }

    /**
     * Weak keys let a tower's State go away once the tower itself is no longer referenced
     * elsewhere; clear() drops all of them at once.
     */
    private val states = WeakHashMap<SentryHellpodEntity, State>()
    private val cosmeticRandom = RandomSource.m_216327_()

    /**
     * Must run before render() for a tower, since render() returns when no State exists yet.
     */
    fun tick(tower: SentryHellpodEntity) {
        val s = states.getOrPut(tower) { State() }
        val active = tower.phase == AbstractHellpodEntity.Phase.ACTIVE && !tower.isWreck
        // Leaving the active phase resets State, so a later return to ACTIVE replays the activate
        // sound through the !s.active branch below.
        if (!active) {
            SoundTimeline.cancel(tower, "tesla_charge")
            // Charge sounds are stopped only if this tower was marked charging, while activate
            // sounds are cut only for wreck, SPENT or RETRACTING.
            if (s.charging) SoundTimeline.stopMatching(tower) { it.startsWith("sfx_tesla_charge") }
            if (tower.isWreck || tower.phase == AbstractHellpodEntity.Phase.SPENT || tower.phase == AbstractHellpodEntity.Phase.RETRACTING) {
                SoundTimeline.stopMatching(tower) { it.startsWith("sfx_tesla_activate_") }
            }
            s.active = false
            s.charging = false
            s.points = emptyList()
            return
        }

        if (!s.active) {
            SoundTimeline.schedule(tower, "animation.tesla.activate")
            s.active = true
        }

        // Sounds fire only on edges: a charge start is scheduled with teslaChargeAge and the key
        // tesla_charge, the same key cancel uses when charging ends.
        val charging = tower.teslaState == TeslaClock.State.CHARGING
        if (charging != s.charging) {
            if (charging) SoundTimeline.schedule(tower, "animation.tesla.charge", tower.teslaChargeAge, "tesla_charge")
            else {
                SoundTimeline.cancel(tower, "tesla_charge")
                SoundTimeline.schedule(tower, "animation.tesla.charge_stop")
            }
            s.charging = charging
        }

        val tag = tower.teslaArcData
        val serial = tag.m_128451_("Serial")
        // A changed Serial marks a new arc. The serial is stored even when the arc is stale, so a
        // stale arc is never rechecked.
        if (serial != s.serial) {
            s.serial = serial
            val age = tower.m_9236_().m_46467_() - tag.m_128454_("Time")
            // Arcs whose Time differs from the world value by more than 10 are ignored, and the
            // previous points and born stay as they were.
            if (abs(age) <= 10L) {
                s.born = tower.f_19797_
                s.attack = tag.m_128471_("Attack")
                // Count is clamped to 0..4, so at most four points are read; e.g. Count 7 reads
                // X0..X3.
                s.points = (0 until tag.m_128451_("Count").coerceIn(0, 4)).map {
                    Vec3(tag.m_128459_("X$it"), tag.m_128459_("Y$it"), tag.m_128459_("Z$it"))
                }
                SoundTimeline.schedule(tower, if (s.attack) "animation.tesla.discharge" else "animation.tesla.idle_arc")
                // Every point after the first is an impact: 20 particles each for an attack, 2 for
                // an idle arc.
                s.points.drop(1).forEach { impact ->
                    val count = if (s.attack) 20 else 2
                    repeat(count) {
                        tower.m_9236_().m_7106_(ParticleTypes.f_175830_,
                            impact.f_82479_, impact.f_82480_, impact.f_82481_,
                            (cosmeticRandom.m_188500_() - 0.5) * 0.22,
                            cosmeticRandom.m_188500_() * 0.16,
                            (cosmeticRandom.m_188500_() - 0.5) * 0.22)
                    }
                }
            }
        }

        // While charging, on even counter values only, three particles spawn on a ring of radius
        // 0.7 around the origin, spread by up to 0.5 up or down.
        if (charging && tower.f_19797_ % 2 == 0) {
            val origin = tower.teslaOrigin()
            repeat(3) {
                val angle = cosmeticRandom.m_188500_() * Math.PI * 2
                tower.m_9236_().m_7106_(ParticleTypes.f_175830_,
                    origin.f_82479_ + cos(angle) * 0.7,
                    origin.f_82480_ + (cosmeticRandom.m_188500_() - 0.5),
                    origin.f_82481_ + sin(angle) * 0.7,
                    (cosmeticRandom.m_188500_() - 0.5) * 0.14,
                    (cosmeticRandom.m_188500_() - 0.5) * 0.14,
                    (cosmeticRandom.m_188500_() - 0.5) * 0.14)
            }
        }
    }

    /**
     * Null outside ACTIVE or for a wreck. The box grows by 3.2 around the tower-to-origin span,
     * and for 9 ticks after an arc it also covers each arc point padded by 3.5.
     */
    fun effectBounds(tower: SentryHellpodEntity): AABB? {
        if (tower.phase != AbstractHellpodEntity.Phase.ACTIVE || tower.isWreck) return null
        var box = AABB(tower.m_20182_().m_82520_(0.0, 0.8, 0.0), tower.teslaOrigin()).m_82400_(3.2)
        states[tower]?.let { s ->
            if (tower.f_19797_ - s.born < 9) {
                s.points.forEach { box = box.m_82367_(AABB(it, it).m_82400_(3.5)) }
            }
        }
        return box
    }

    fun render(tower: SentryHellpodEntity, partial: Float, pose: PoseStack, buffers: MultiBufferSource) {
        if (tower.phase != AbstractHellpodEntity.Phase.ACTIVE || tower.isWreck) return
        if (!TeslaRenderTypes.isReady()) return
        val s = states[tower] ?: return
        val entityPos = tower.m_20318_(partial)
        val camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(entityPos)
        val matrix = pose.m_85850_().m_252922_()
        val time = tower.f_19797_.toDouble() + partial

        val plasma = mutableListOf<Triple<Vec3, Double, Double>>()
        val origin = tower.teslaOrigin(partial).m_82546_(entityPos)
        val charging = tower.teslaState == TeslaClock.State.CHARGING
        // Charge ramps over 20 ticks; e.g. age 10 and partial 0.5 give 0.525.
        val charge = if (charging) ((tower.teslaChargeAge + partial) / 20f).coerceIn(0f, 1f).toDouble() else 0.0
        val elapsed = time - s.born
        val dischargeLife = if (s.attack) 9.0 else 5.5
        // A discharge needs at least two points, because bolts join consecutive points.
        val discharging = elapsed >= 0.0 && elapsed < dischargeLife && s.points.size >= 2

        // The origin glow grows with charge (0.525 gives size 0.75+1.1025=1.8525); when not
        // charging it pulses gently around 0.60.
        plasma += Triple(
            origin,
            if (charging) 0.75 + charge * 2.1 else 0.60 + sin(time * 0.29) * 0.035,
            if (charging) 0.65 + charge * 0.30 else 0.66 + sin(time * 0.41) * 0.06,
        )

        val vc = buffers.m_6299_(TeslaRenderTypes.ARC)
        if (charging) {
            // Integer division by 2 makes the corona reshape every second tick while staying fixed
            // between those frames.
            val frame = tower.f_19797_ / 2L
            if (s.coronaFrame != frame) {
                s.coronaFrame = frame
                s.corona = TeslaLightning.corona(
                    frame * 109L + tower.m_19879_() * 817L,
                    charge,
                )
            }
            s.corona.forEachIndexed { i, strand ->
                renderRibbon(camera, time, vc, matrix, strand, origin, 0.20 + charge * 0.12,
                    0.72 + charge * 0.28, frame + i)
            }
        }
        if (charging || discharging) {
            val frame = tower.f_19797_ / 2L
            if (s.columnFrame != frame) {
                s.columnFrame = frame
                // Column height is aimHeight minus 1.05, clamped to 0.5..4.0; aimHeight 2.0 gives
                // 0.95.
                val height = ((tower.profile.aimHeight - 1.05).coerceIn(0.5, 4.0))
                s.column = TeslaLightning.columnArcs(
                    frame * 131L + tower.m_19879_() * 817L,
                    height)
            }
            // While discharging, alpha fades as (1 - elapsed/life)^0.35 and reaches 0 exactly at
            // the end of the life.
            val alpha = if (charging) 0.55 + charge * 0.4 else (1.0 - elapsed / dischargeLife).pow(0.35)
            s.column.forEachIndexed { i, strand ->
                renderRibbon(
                    camera, time, vc, matrix, strand, origin,
                    if (charging) 0.20 + charge * 0.08 else 0.28, alpha, frame + i,
                )
            }
        }
        if (discharging) {
            // Bolts and bursts are rebuilt only when the serial changes. Their seeds mix serial,
            // entity id and segment index, so one arc keeps the same shape on every frame.
            if (s.geometrySerial != s.serial) {
                s.geometrySerial = s.serial
                val built = mutableListOf<TeslaLightning.Strand>()
                // zipWithNext gives one bolt per consecutive pair: four points make three bolts.
                s.points.zipWithNext().forEachIndexed { segment, (fromPos, toPos) ->
                    built += TeslaLightning.bolt(
                        TeslaLightning.Point(fromPos.f_82479_, fromPos.f_82480_, fromPos.f_82481_),
                        TeslaLightning.Point(toPos.f_82479_, toPos.f_82480_, toPos.f_82481_),
                        s.serial * 9187L + tower.m_19879_() * 211L + segment * 137L,
                        s.attack,
                        if (s.attack) 1.0 else 0.72,
                    )
                }
                s.strands = built
                s.impacts = if (s.attack) {
                    s.points.drop(1).mapIndexed { i, _ ->
                        TeslaLightning.impactBurst(
                            s.serial * 3719L + tower.m_19879_() * 211L + i * 137L)
                    }
                } else {
                    emptyList()
                }
            }
            // For attacks, a Gaussian bump peaking at elapsed 2.4 gives a second flash on top of
            // the exponential decay.
            val table = if (s.attack) {
                0.38 * exp(-((elapsed - 2.4) / 0.55).pow(2.0))
            } else {
                0.0
            }
            // E.g. attack at elapsed 2.4: (0.475+0.38)*0.897 ≈ 0.77, clamped to 0..1.
            val alpha = (
                (exp(-elapsed * 0.31) + table) * (1.0 - elapsed / dischargeLife).pow(0.35)
            ).coerceIn(0.0, 1.0)
            s.strands.forEachIndexed { i, strand ->
                val towerPos = entityPos.m_82490_(-1.0)
                renderRibbon(
                    camera, time, vc, matrix, strand, towerPos,
                    if (s.attack) 0.68 else 0.34,
                    alpha,
                    s.serial * 53L + i,
                )
            }
            if (s.attack) {
                plasma += Triple(origin, 1.0 + elapsed * 0.12, alpha * 0.8)
                s.points.drop(1).forEachIndexed { target, impact ->
                    val local = impact.m_82546_(entityPos)
                    val tip = alpha * exp(-elapsed * 0.12)
                    // getOrNull covers an impacts list shorter than the points list.
                    s.impacts.getOrNull(target)?.forEachIndexed { i, strand ->
                        renderRibbon(
                            camera, time, vc, matrix, strand, local, 0.38,
                            tip,
                            s.serial * 73L + target * 19L + i,
                        )
                    }
                    plasma += Triple(local, 1.30 + elapsed * 0.12, alpha * 0.85)
                }
            }
        }

        // Each plasma entry is drawn as one square sprite of half-size size, turned toward the
        // camera.
        if (plasma.isNotEmpty()) {
            val buffer = buffers.m_6299_(TeslaRenderTypes.PLASMA)
            plasma.forEach { (position, size, alpha) ->
                val normal = camera.m_82546_(position).m_82541_()
                var side = normal.m_82537_(Vec3(0.0, 1.0, 0.0)).m_82541_()
                // The fallback side avoids a zero vector when the view line is parallel to the
                // vertical axis.
                if (side.m_82556_() < 0.01) side = Vec3(1.0, 0.0, 0.0)
                val upward = side.m_82537_(normal).m_82541_()
                val width = side.m_82490_(size)
                val height = upward.m_82490_(size)
                val corners = listOf(
                    position.m_82546_(width).m_82546_(height),
                    position.m_82549_(width).m_82546_(height),
                    position.m_82549_(width).m_82549_(height),
                    position.m_82546_(width).m_82549_(height),
                )
                // UV corners follow the same order as corners, so the texture is not mirrored.
                val uvs = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)
                corners.forEachIndexed { i, corner ->
                    buffer.m_252986_(matrix, corner.f_82479_.toFloat(),
                        corner.f_82480_.toFloat(), corner.f_82481_.toFloat())
                        .m_85950_(1f, 1f, 1f, alpha.toFloat())
                        .m_7421_(uvs[i].first, uvs[i].second)
                        .m_5752_()
                }
            }
        }
        if (TeslaClientSmokeTest.enabled) {
            TeslaClientSmokeTest.rendered(charging, discharging, s.attack)
        }
    }

    fun clear() = states.clear()

    /**
     * The second color channel carries arc length modulo 32 scaled to 0..255, so length 40 gives
     * 63; the alpha channel carries opacity.
     */
    private fun renderRibbonVertex(
        vc: com.mojang.blaze3d.vertex.VertexConsumer,
        matrix: org.joml.Matrix4f,
        packed: Int,
        lengths: DoubleArray,
        i: Int,
        opacity: Float,
        p: Vec3,
        u: Double,
        v: Float,
    ) {
        vc.m_252986_(matrix, p.f_82479_.toFloat(), p.f_82480_.toFloat(), p.f_82481_.toFloat())
            .m_6122_(packed, ((lengths[i] % 32.0) / 32.0 * 255).toInt(), 255, (opacity * 255).toInt())
            .m_7421_(u.toFloat(), v)
            .m_5752_()
    }

    /**
     * Draws one strand as a chain of separate camera-facing quads, one quad per segment between
     * consecutive points.
     */
    private fun renderRibbon(
        camera: Vec3,
        time: Double,
        vc: com.mojang.blaze3d.vertex.VertexConsumer,
        matrix: org.joml.Matrix4f,
        strand: TeslaLightning.Strand,
        origin: Vec3,
        width: Double,
        alpha: Double,
        seed: Long,
    ) {
        val source = strand.points
        val pts = source.mapIndexed { i, p ->
            val wobble = if (i == 0 || i == source.lastIndex) 0.0 else 0.018
            Vec3(
                p.x + sin(i * 2.71 + time * 2.8 + seed % 97) * wobble,
                p.y + cos(i * 1.37 - time * 3.1 + seed % 71) * wobble,
                p.z + sin(i * 1.91 + time * 2.4) * wobble,
            ).m_82549_(origin)
        }
        if (pts.size < 2) return
        var cumulative = 0.0
        val lengths = DoubleArray(pts.size)
        for (i in 1 until pts.size) {
            cumulative += pts[i].m_82554_(pts[i - 1])
            lengths[i] = cumulative
        }
        val opacity = (alpha * strand.strength).coerceIn(0.0, 1.0).toFloat()
        for (i in 0 until pts.lastIndex) {
            val segment = pts[i + 1].m_82546_(pts[i])
            val segmentLength = segment.m_82553_()
            // Near-zero segments are skipped so the division by segmentLength below cannot blow
            // up.
            if (segmentLength < 1.0e-6) continue
            val forward = segment.m_82490_(1.0 / segmentLength)
            var side = forward.m_82537_(camera.m_82546_(pts[i])).m_82541_()
            // If a segment points at the camera, the cross product is nearly zero, so vertical and
            // then a fixed X axis are tried in turn.
            if (side.m_82556_() < 0.01) side = forward.m_82537_(Vec3(0.0, 1.0, 0.0)).m_82541_()
            if (side.m_82556_() < 0.01) side = Vec3(1.0, 0.0, 0.0)
            val progress = (i + 0.5) / pts.lastIndex
            // Tapered strands narrow toward their far end with a floor of 0.025; the first of four
            // segments has progress 0.125 and taper ≈0.917.
            val taper = if (strand.tapered) (1.0 - progress).pow(0.65).coerceAtLeast(0.025) else 1.0
            val baseWidth = width * strand.width * taper *
                (0.92 + 0.08 * sin(i * 1.51 + (seed % 53)))
            // Length-to-width ratio on a log2 scale, quantized into one byte for the shader.
            val quantum = log2(segmentLength / baseWidth)
            // The range 2^-5..2^7 maps to 0..255; e.g. length 1.0 and width 0.25 give log2 4 = 2,
            // so packed is 149.
            val packed = ((quantum + 5.0) / 12.0 * 255.0)
                .roundToInt().coerceIn(0, 255)
            // The half-width is rebuilt from the rounded byte, so the geometry matches what the
            // shader decodes: 149 gives strip ≈4.03 and perpendicular ≈0.248.
            val strip = 2.0.pow(packed / 255.0 * 12.0 - 5.0)
            val perpendicular = segmentLength / strip
            side = side.m_82490_(perpendicular)
            // Both ends stretch outward by the half-width along the segment, and u runs from 0 to
            // strip+2 across that length.
            val leftA = pts[i].m_82546_(forward.m_82490_(perpendicular))
            val leftB = pts[i + 1].m_82549_(forward.m_82490_(perpendicular))
            renderRibbonVertex(vc, matrix, packed, lengths, i, opacity, leftA.m_82546_(side), 0.0, 0f)
            renderRibbonVertex(vc, matrix, packed, lengths, i, opacity, leftA.m_82549_(side), 0.0, 1f)
            renderRibbonVertex(vc, matrix, packed, lengths, i, opacity, leftB.m_82549_(side), strip + 2.0, 1f)
            renderRibbonVertex(vc, matrix, packed, lengths, i, opacity, leftB.m_82546_(side), strip + 2.0, 0f)
        }
    }
}
