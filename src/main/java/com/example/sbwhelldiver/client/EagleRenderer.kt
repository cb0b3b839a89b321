/*
 * Renders an airstrike aircraft from a triangle mesh read from a JSON resource, with glowing
 * engine cones behind it. Both drawing and culling use the point that EagleFlight gives for the
 * current time rather than the entity's synced position. Model is refilled on resource reloads and
 * read every frame, and its four parts match its four textures by index. The geometry goes into
 * the renderer's own buffer source, which is drawn before m_7392_ returns, while fog is widened
 * for the draw and then restored.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.EagleEntity
import com.example.sbwhelldiver.entity.EagleFlight
import com.google.gson.JsonParser
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.math.Axis
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.util.Mth
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class EagleRenderer(context: EntityRendererProvider.Context) : EntityRenderer<EagleEntity>(context) {
    /**
     * This buffer source is owned by the renderer and has a 262,144-byte builder. The aircraft is
     * written here instead of into the shared buffers and drawn by m_109911_ within the same call.
     */
    private val aircraftBuffers = MultiBufferSource.m_109898_(BufferBuilder(262_144))

    /**
     * The visibility box is 20 wide and 18 tall around the flight-path point, not the entity's own
     * bounds. Once age reaches EagleFlight.end, the method returns false without querying the
     * frustum.
     */
    override fun m_5523_(entity: EagleEntity, frustum: Frustum, x: Double, y: Double, z: Double): Boolean {
        val p = entity.positionAt(entity.age)
        return entity.age < EagleFlight.end(entity.airstrike) &&
            frustum.m_113029_(p.let {
                AABB(it.f_82479_ - 10.0, it.f_82480_ - 9.0, it.f_82481_ - 10.0, it.f_82479_ + 10.0, it.f_82480_ + 9.0, it.f_82481_ + 10.0)
            })
    }

    override fun m_5478_(entity: EagleEntity) = Model.textures[0]

    override fun m_7392_(entity: EagleEntity, yaw: Float, partial: Float, poseStack: PoseStack, sharedBuffers: MultiBufferSource, light: Int) {
        // Push the fog out so the distant aircraft stays visible; restored in finally.
        val fogStart = RenderSystem.getShaderFogStart()
        val fogEnd = RenderSystem.getShaderFogEnd()
        // Because of max, fog is only ever pushed farther: a start of 120 becomes 300, while 400
        // is kept.
        RenderSystem.setShaderFogStart(max(fogStart, 300f))
        RenderSystem.setShaderFogEnd(max(fogEnd, 800f))
        poseStack.m_85836_()
        try {
            val time = entity.age + partial
            val exact = entity.positionAt(time)
            val rendered = Vec3(Mth.m_14139_(partial.toDouble(), entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partial.toDouble(), entity.f_19855_, entity.m_20186_()), Mth.m_14139_(partial.toDouble(), entity.f_19856_, entity.m_20189_()))
            // The pose is shifted by the gap between the flight-path point and the lerped entity
            // position. For example, an exact x of 105.3 against a lerped 105.0 moves the model by
            // 0.3.
            poseStack.m_85837_(exact.f_82479_ - rendered.f_82479_, exact.f_82480_ - rendered.f_82480_, exact.f_82481_ - rendered.f_82481_)
            // Yaw is applied before pitch, so vertices are pitched in the model's own frame first
            // and then turned to the heading.
            poseStack.m_252781_(Axis.f_252436_.m_252977_((180 - entity.m_146908_())))
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-EagleFlight.pitch(time, entity.airstrike, entity.flightHeight)))
            val pose = poseStack.m_85850_()
            Model.parts.forEachIndexed { index, triangles ->
                val consumer = aircraftBuffers.m_6299_(RenderType.m_110458_(Model.textures[index]))
                // Each triangle is sent as four corners with the third repeated, which gives the
                // four-vertex primitive the buffer expects.
                triangles.forEach { triangle -> listOf(0, 1, 2, 2).forEach { corner ->
                    val p = triangle.p[corner]
                    val u = triangle.uv[corner]
                    consumer.m_252986_(pose.m_252922_(), p.x, p.y, p.z)
                        .m_85950_(1f, 1f, 1f, 1f).m_7421_(u[0], u[1])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(pose.m_252943_(), triangle.n.x, triangle.n.y, triangle.n.z)
                        .m_5752_()
                } }
            }

            // Pulsing afterburner cones behind both engines.
            val glow = aircraftBuffers.m_6299_(RenderType.m_234338_(BeaconModel.WHITE))
            // The cone length varies between 0.92 and 1.08 times its base, repeating about every
            // 2.33 ticks.
            val pulse = 1.0 + 0.08 * sin(time * 2.7)
            for (cx in listOf(-1.545, 1.545)) {
                renderCone(glow, pose, cx, 0.48, 2.20 * pulse, 0.12f, 0.44f, 1f, 0.45f)
                renderCone(glow, pose, cx, 0.22, 0.90 * pulse, 0.70f, 0.88f, 1f, 0.90f)
            }
            // Flush the aircraft's own buffers right away.
            aircraftBuffers.m_109911_()
        } finally {
            // This runs even if drawing throws, so the pose stack and fog are always restored.
            poseStack.m_85849_()
            RenderSystem.setShaderFogStart(fogStart)
            RenderSystem.setShaderFogEnd(fogEnd)
        }

    }

    object Model : ResourceManagerReloadListener {
        val textures = List(4) { ResourceLocation("sbw_helldiver", "textures/mesh/eagle_$it.png") }
        data class Tri(val p: Array<Vector3f>, val uv: Array<FloatArray>, val n: Vector3f)
        /**
         * The list is empty until the first reload, so only the engine cones are drawn before
         * then. It is replaced whole, never edited in place.
         */
        var parts: List<List<Tri>> = List(4) { emptyList() }
            private set

        /**
         * Each entry is [part, [vertex, vertex, vertex]], where a vertex is [x, y, z, u, v]. A
         * part outside 0 to 3 throws.
         */
        override fun m_6213_(resourceManager: ResourceManager) {
            val next = MutableList(4) { mutableListOf<Tri>() }
            resourceManager.m_215597_(ResourceLocation("sbw_helldiver", "models/mesh/eagle.mesh.json"))
                .use { reader ->
                    val root = JsonParser.parseReader(reader).asJsonObject
                    root.getAsJsonArray("triangles").forEach {
                        val tri = it.asJsonArray
                        val vertices = tri[1].asJsonArray.map { v -> v.asJsonArray }
                        val p = vertices.map { v -> Vector3f(v[0].asFloat, v[1].asFloat, v[2].asFloat) }.toTypedArray()
                        // With (p1 - p0) x (p2 - p0), counter-clockwise corners face the viewer:
                        // (0,0,0), (1,0,0), (0,1,0) gives (0,0,1).
                        val n = Vector3f(p[1]).sub(p[0]).cross(Vector3f(p[2]).sub(p[0]))
                        // Degenerate triangles have no usable normal and are skipped.
                        if (n.lengthSquared() > 1.0e-15f) {
                            n.normalize()
                            next[tri[0].asInt].add(Tri(p, vertices.map {
                                floatArrayOf(it[3].asFloat, it[4].asFloat)
                            }.toTypedArray(), n))
                        }
                    }
                }
            // The list is assigned only after the whole file parses, so a malformed mesh keeps the
            // previous parts.
            parts = next
        }
    }

    companion object {
        /**
         * The cone is built from twelve 30-degree slices, with the rim at z 4.912 around (cx,
         * 1.313) and the apex length further along +Z. With cx 1.545 and r 0.48, the first rim
         * point is (2.025, 1.313, 4.912).
         */
        private fun renderCone(glow: VertexConsumer, pose: PoseStack.Pose, cx: Double,
                               r: Double, length: Double, red: Float, green: Float, blue: Float, alpha: Float) {
            val cy = 1.313
            val z0 = 4.912
            for (i in 0 until 12) {
                val a = i * PI / 6.0
                val b = (i + 1) * PI / 6.0
                val ring = arrayOf(
                    Vector3f((cx + r * cos(a)).toFloat(), (cy + r * sin(a)).toFloat(), z0.toFloat()),
                    Vector3f((cx + r * cos(b)).toFloat(), (cy + r * sin(b)).toFloat(), z0.toFloat()),
                    Vector3f(cx.toFloat(), cy.toFloat(), (z0 + length).toFloat())
                )
                listOf(0, 1, 2, 2).forEach {
                    val v = ring[it]
                    // The packed light 0xF000F0 is full block and sky light, so the glow ignores
                    // scene lighting.
                    glow.m_252986_(pose.m_252922_(), v.x, v.y, v.z)
                        .m_85950_(red, green, blue, alpha).m_7421_(0f, 0f)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                        .m_252939_(pose.m_252943_(), 0f, 0f, 1f).m_5752_()
                }
            }
        }
    }
}
