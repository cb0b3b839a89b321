/*
 * Loads a beacon mesh from JSON on each resource reload, bakes it into triangle lists for a closed
 * pose, every deploy frame and an active pose, then draws one of those lists through Minecraft
 * vertex consumers. The reload step reads rest vertices, per-vertex joint indices and UVs once,
 * and pose() skins them with each frame's joint matrices. render picks a list from the opening
 * time and draws it in two passes, plain then glowing, using PackedEntityVertices when create
 * returns non-null and the consumer's chained calls otherwise.
 */
package com.example.sbwhelldiver.client

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import org.joml.Matrix4f
import org.joml.Vector3f

object BeaconModel : ResourceManagerReloadListener {
    val TEXTURE = ResourceLocation("sbw_helldiver", "textures/mesh/stratagem_beacon.png")
    val WHITE = ResourceLocation("sbw_helldiver", "textures/mesh/white.png")

    /**
     * Corners of positions and uv share an index; normal is the unit face normal computed in pose,
     * and glow picks the pass and tint.
     */
    private data class Triangle(
        val positions: Array<Vector3f>, val uv: Array<FloatArray>, val normal: Vector3f, val glow: Boolean,
    )

    private var closed: List<Triangle> = emptyList()
    private var deploy: List<List<Triangle>> = emptyList()
    private var active: List<Triangle> = emptyList()
    /**
     * Set to true only after all three clips are baked, and never reset to false.
     */
    var ready = false
        private set

    override fun m_6213_(resources: ResourceManager) {
        val root = resources.openAsReader(ResourceLocation("sbw_helldiver", "models/mesh/stratagem_beacon.mesh.json")).use { JsonParser.parseReader(it).asJsonObject }
        val vertices = root.getAsJsonArray("vertices").map { with(it.asJsonArray) { Vector3f(this[0].asFloat / 16f, this[1].asFloat / 16f, this[2].asFloat / 16f) } }
        val joints = root.getAsJsonArray("joint").map { it.asInt }
        // Pixel coordinates are normalised by 256 across and 128 down, so (128, 64) becomes (0.5,
        // 0.5).
        val uv = root.getAsJsonArray("uv").map { with(it.asJsonArray) { floatArrayOf(this[0].asFloat / 256f, this[1].asFloat / 128f) } }
        val faces = root.getAsJsonArray("faces")
        val clips = root.getAsJsonObject("clips")
        // The closed and active clips use only their first frame, while deploy keeps every frame
        // as a separate triangle list.
        closed = pose(vertices, faces, joints, uv, clips.getAsJsonObject("closed").getAsJsonArray("frames")[0].asJsonObject)
        deploy = clips.getAsJsonObject("deploy").getAsJsonArray("frames").map { pose(vertices, faces, joints, uv, it.asJsonObject) }
        active = pose(vertices, faces, joints, uv, clips.getAsJsonObject("active").getAsJsonArray("frames")[0].asJsonObject)
        ready = true
    }

    fun render(pose: PoseStack, buffers: MultiBufferSource, light: Int, openingSeconds: Float?, activated: Boolean, color: Int) {
        // Deploy frames advance at 30 per second: 0.5 s gives index 15, negative times clamp to
        // frame 0, and an index past the last frame falls back to closed.
        val triangles = when {
            openingSeconds == null -> closed
            openingSeconds >= 1f -> active
            else -> deploy.getOrNull(((openingSeconds.coerceAtLeast(0f)) * 30f).toInt()) ?: closed
        }
        val transform = pose.last()
        val position = Vector3f()
        val normal = Vector3f()
        // Glow and plain triangles need different render types, so each pass fetches its own
        // buffer and skips triangles of the other kind.
        for (glow in listOf(false, true)) {
            val type = if (glow && activated) RenderType.eyes(WHITE)
                else RenderType.entityTranslucent(if (glow) WHITE else TEXTURE)
            val consumer = buffers.getBuffer(type)
            val bulk = PackedEntityVertices.create(consumer)
            for (triangle in triangles) {
                if (triangle.glow != glow) continue
                // Glowing triangles take the RGB of color when activated, so 0xFF8000 gives (1,
                // about 0.502, 0); otherwise they use a fixed dim tint, and plain triangles stay
                // white.
                val red = if (!triangle.glow) 1f else if (activated) (color shr 16 and 255) / 255f else 0.11f
                val green = if (!triangle.glow) 1f else if (activated) (color shr 8 and 255) / 255f else 0.15f
                val blue = if (!triangle.glow) 1f else if (activated) (color and 255) / 255f else 0.16f
                normal.set(triangle.normal).mul(transform.normal())
                // Packed as ABGR: red in the low byte, opaque alpha in the high byte
                val packedColor = ((red * 255).toInt() and 0xff) or
                    (((green * 255).toInt() and 0xff) shl 8) or
                    (((blue * 255).toInt() and 0xff) shl 16) or
                    0xff000000.toInt()
                // Each triangle is emitted as a quad with the third corner repeated
                for (v in 0..3) {
                    val index = if (v == 3) 2 else v
                    val p = triangle.positions[index]
                    val u = triangle.uv[index]
                    if (bulk != null) {
                        // The bulk writer receives positions already multiplied by the pose
                        // matrix, whereas the fallback hands the matrix to vertex() itself.
                        position.set(p).mulPosition(transform.pose())
                        // Activated glow uses packed light 0xF000F0 instead of the light passed
                        // in.
                        bulk.vertex(
                            position.x, position.y, position.z, packedColor,
                            u[0], u[1], OverlayTexture.NO_OVERLAY,
                            if (triangle.glow && activated) 0xF000F0 else light,
                            normal.x, normal.y, normal.z,
                        )
                    } else {
                        consumer.vertex(transform.pose(), p.x, p.y, p.z).color(red, green, blue, 1f).uv(u[0], u[1])
                            .overlayCoords(OverlayTexture.NO_OVERLAY)
                            .uv2(if (triangle.glow && activated) 0xF000F0 else light)
                            .normal(transform.normal(), triangle.normal.x, triangle.normal.y, triangle.normal.z).endVertex()
                    }
                }
            }
            // Flushing once per pass writes that pass's batched vertices before the next render
            // type's buffer is requested.
            bulk?.flush()
        }
    }

    private fun pose(
        vertices: List<Vector3f>, faces: JsonArray, joints: List<Int>, uv: List<FloatArray>, frame: JsonObject,
    ): List<Triangle> {
        // JSON keys are joint indices as strings; with the mapping below, array slot 1 reads
        // rows[1][0].
        val matrices = frame.getAsJsonObject("matrices").entrySet().associate { (key, value) ->
            val rows = value.asJsonArray
            // Rows are stored row-major; Matrix4f.set expects column-major order
            val values = FloatArray(16) { rows[it % 4].asJsonArray[it / 4].asFloat }
            key.toInt() to Matrix4f().set(values)
        }
        // Each rest vertex is copied before transforming, so the shared rest positions stay
        // unchanged across frames; getValue throws if a vertex's joint has no matrix in this
        // frame.
        val points = vertices.mapIndexed { index, vertex -> matrices.getValue(joints[index]).transformPosition(Vector3f(vertex)) }
        return faces.mapNotNull { value ->
            val face = value.asJsonObject
            val indices = face.getAsJsonArray("vertices").map { it.asInt }
            val positions = indices.map { Vector3f(points[it]) }.toTypedArray()
            val face2 = Vector3f(positions[1]).sub(positions[0]).cross(Vector3f(positions[2]).sub(positions[0]))
            // Faces whose cross product has squared length below 1e-15 are dropped, so normalize
            // never works on a zero vector.
            if (face2.lengthSquared() < 1e-15f) return@mapNotNull null
            face2.normalize()
            // A face-level uv array overrides the per-vertex UVs, using the same scaling.
            val coordinates = if (face.has("uv")) face.getAsJsonArray("uv").map { with(it.asJsonArray) { floatArrayOf(this[0].asFloat / 256f, this[1].asFloat / 128f) } }.toTypedArray()
                else indices.map { uv[it] }.toTypedArray()
            // Every face needs an emissive entry; a missing key makes this access fail.
            Triangle(positions, coordinates, face2, face["emissive"].asBoolean)
        }
    }
}
