/*
 * Builds procedural lightning over a mortar field and draws it. collect derives up to 64 jagged
 * arcs and their flash points from the entity's tick count and id, and hands them to a
 * FieldArcGeometry.Sink. render passes in a sink that turns each segment into a camera-facing quad
 * in the ARC buffer and keeps the flash points. It then draws those points and an opening burst as
 * glow quads in the PLASMA buffer.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import java.util.ArrayList
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Electric arcs and plasma flashes drawn over a mortar field. */
object EmsFieldVisual {

    // Emits arc segments and flash points for the field's current tick into the sink.
    fun collect(e: MortarFieldEntity, partial: Float, sink: FieldArcGeometry.Sink) {
        // Ramps in over the first 6 ticks and out over the last 12; at tick 3 with 24 ticks left,
        // min(0.5, 2.0) gives 0.5.
        val arcFade = minOf((e.tickCount + partial) / 6.0, e.remainingTicks / 12.0).coerceIn(0.0, 1.0)
        for (cell in 0 until 64) {
            val lifespan = 17 + cell % 19 // Variable discharge intervals
            // Cells are offset by 11 ticks and only the first 8 ticks of each cycle are drawn;
            // cell 2 (lifespan 19) at tick 98 has age 120 % 19 = 6 and shows, at tick 100 age 8
            // and is skipped.
            val age = (e.tickCount + cell * 11) % lifespan
            if (age >= 8) continue
            
            // Seeding with the cycle count keeps an arc's shape fixed for every frame of one
            // strike and gives a new one next cycle; reordering the rand calls below reshapes
            // every arc.
            val discharge = (e.tickCount + cell * 11) / lifespan
            val rand = Random(e.id * 317L + cell * 199L + discharge * 827L)
            
            val angle = rand.nextDouble() * PI * 2
            val r = sqrt(rand.nextDouble()) * e.radius * 0.88 // Even, full-radius area coverage
            val origin = Vec3(cos(angle) * r, 0.06 + rand.nextDouble() * 0.35, sin(angle) * r)
            
            // Random horizontal reach; every third arc stays low, the rest rise higher
            val tip = origin.add((rand.nextDouble() - 0.5) * 3.4, if (cell % 3 == 0) 0.25 + rand.nextDouble() * 0.6 else 1.3 + rand.nextDouble() * 1.8, (rand.nextDouble() - 0.5) * 3.4)
            // Four levels give 2^4 + 1 = 17 points, so indices 5, 8 and 10 always exist.
            val completePoints = collectBranch(rand, origin, tip, 0.9, 4)
            
            // Flickering opacity pattern
            val forkBoost = (0.65 + 0.35 * sin(age * 3.1 + cell)).coerceIn(0.15, 1.0)
            // Square-root decay over the 8 visible ticks: age 4 gives about 0.71 before fade and
            // flicker.
            val mainAlpha = arcFade * (1.0 - age / 8.0).pow(0.5) * forkBoost
            
            // Draw main electrical spur
            for (j in 0 until completePoints.lastIndex) {
                sink.segment(completePoints[j], completePoints[j + 1], 0.18, mainAlpha)
            }
            
            // Draw secondary forks protruding off main spine
            for (forkIdx in listOf(5, 10)) {
                val branchStart = completePoints[forkIdx]
                val forkTip = branchStart.add((rand.nextDouble() - 0.5) * 1.5, 0.4 + rand.nextDouble() * 0.7, (rand.nextDouble() - 0.5) * 1.5)
                // Three levels give each fork 9 points.
                val forkPoints = collectBranch(rand, branchStart, forkTip, 0.45, 3)
                for (j in 0 until forkPoints.lastIndex) {
                    sink.segment(forkPoints[j], forkPoints[j + 1], 0.08, mainAlpha * 0.7)
                }
            }
            
            // Flash at the arc's midpoint while the strike is fresh
            if (age < 3) {
                // Index 8 is the point placed by the top recursion level; this alpha skips the age
                // decay.
                sink.flash(completePoints[8], 0.4, arcFade * 0.6)
            }
        }
    }

        

    /**
     * Expands a–b into one camera-facing quad, with camera in the same local frame as a and b. The
     * length-to-width ratio is stored as log2 over -5..7, quantised to a byte for the red channel,
     * and the quad is resized to match that quantised ratio: length 1.0, width 0.18 gives log2 ≈
     * 2.47, packed 159, actualLength ≈ 5.59, scale ≈ 0.179.
     */
    private fun drawSegment(camera: Vec3, arcs: VertexConsumer, matrix: Matrix4f, a: Vec3, b: Vec3, width: Double, alpha: Double) {
        val axis = b.subtract(a)
        val length = axis.length()
        if (length < 1e-3) return
        val direction = axis.scale(1.0 / length)
        var normal = direction.cross(camera.subtract(a)).normalize()
        // When the camera lies nearly on the segment's line the cross product collapses, so the X
        // axis is used.
        if (normal.lengthSqr() < 0.01) normal = Vec3(1.0, 0.0, 0.0)
        
        val logicalUv = log2(length / width)
        val packedUv = ((logicalUv + 5.0) / 12.0 * 255.0).roundToInt().coerceIn(0, 255)
        val actualLength = 2.0.pow((packedUv / 255.0) * 12.0 - 5.0)
        // scale comes out near width and is both the quad's half-width and each end cap's length.
        val scale = length / actualLength
        normal = normal.scale(scale)
        
        // With both ends extended, the quad spans actualLength + 2 half-widths, matching u1.
        val start = a.subtract(direction.scale(scale))
        val end = b.add(direction.scale(scale))
        
        val u0 = 0.0
        val u1 = actualLength + 2.0 // U in half-width units along the capped quad
        
        // The packed aspect goes into the red channel for the arc shader
        fun vertex(p: Vec3, u: Double, v: Float) {
            arcs.vertex(matrix, p.x.toFloat(), p.y.toFloat(), p.z.toFloat()).color(packedUv, 0, 255, (alpha * 255).toInt().coerceIn(0, 255)).uv(u.toFloat(), v).endVertex()
        }
        vertex(start.subtract(normal), u0, 0f)
        vertex(start.add(normal), u0, 1f)
        vertex(end.add(normal), u1, 1f)
        vertex(end.subtract(normal), u1, 0f)
    }

    /**
     * Midpoint displacement: each level shifts the midpoint up to ±offset/2 per axis and recurses
     * with offset × 0.52, returning 2^depth + 1 points; drop(1) removes the shared midpoint.
     */
    private fun collectBranch(rand: Random, start: Vec3, trueEnd: Vec3, offset: Double, depth: Int): List<Vec3> {
        if (depth == 0) return listOf(start, trueEnd)
        val mid = start.add(trueEnd).scale(0.5).add((rand.nextDouble() - 0.5) * offset, (rand.nextDouble() - 0.5) * offset, (rand.nextDouble() - 0.5) * offset)
        return collectBranch(rand, start, mid, offset * 0.52, depth - 1) + collectBranch(rand, mid, trueEnd, offset * 0.52, depth - 1).drop(1)
    }

    fun render(e: MortarFieldEntity, partial: Float, pose: PoseStack, buffers: MultiBufferSource) {
        if (ShaderPackCompat.active()) return
        if (ShaderPackCompat.shadowPass()) return
        val fade = minOf((e.tickCount + partial) / 6.0, e.remainingTicks / 12.0).coerceIn(0.0, 1.0)

        // Lightning beams are drawn as camera-facing quads.
        if (!TeslaRenderTypes.isReady()) return
        val arcs = buffers.getBuffer(TeslaRenderTypes.ARC)
        val matrix = pose.last().pose()
        val camera = Minecraft.getInstance().gameRenderer.mainCamera.position.subtract(e.position())
        val flashes = ArrayList<Vec3>()
        collect(e, partial, object : FieldArcGeometry.Sink {
            override fun segment(a: Vec3, b: Vec3, width: Double, alpha: Double) = drawSegment(camera, arcs, matrix, a, b, width, alpha)
            // Only positions are kept; flashes are drawn after the arcs with their own size and
            // alpha.
            override fun flash(at: Vec3, size: Double, alpha: Double) { flashes.add(at) }
        })

        // Billboarded plasma glow: an initial burst and the arc flashes
        val glow = buffers.getBuffer(TeslaRenderTypes.PLASMA)
        // right is the X axis turned by the camera orientation while up stays world Y, so quads
        // stand upright; each corner row holds x sign, y sign, u, v.
        fun quad(c: Vec3, w: Double, h: Double, rgba: FloatArray) {
            val cam = Minecraft.getInstance().entityRenderDispatcher.cameraOrientation()
            val right = Vector3f(1f, 0f, 0f).rotate(cam)
            val up = Vector3f(0f, 1f, 0f)
            val m = pose.last().pose()
            for (v in arrayOf(floatArrayOf(-1f, -1f, 0f, 0f), floatArrayOf(1f, -1f, 1f, 0f), floatArrayOf(1f, 1f, 1f, 1f), floatArrayOf(-1f, 1f, 0f, 1f))) {
                val p = Vector3f(c.x.toFloat(), c.y.toFloat(), c.z.toFloat()).fma((v[0] * w * 0.5).toFloat(), right).fma((v[1] * h * 0.5).toFloat(), up)
                glow.vertex(m, p.x, p.y, p.z).color(rgba[0], rgba[1], rgba[2], rgba[3]).uv(v[2], v[3]).endVertex()
            }
        }
        run {
            // An 8 by 5 burst for the first 9 ticks, alpha falling linearly from 0.5 (0.25 at tick
            // 4.5).
            if (e.tickCount < 9) quad(Vec3(0.0, 1.0, 0.0), 8.0, 5.0, floatArrayOf(1f, 1f, 1f, ((1 - (e.tickCount + partial) / 9.0) * 0.5).toFloat()))
            for (it in flashes) quad(it, 0.4, 0.4, floatArrayOf(1f, 1f, 1f, (fade * 0.6).toFloat()))
        }
    }
}
