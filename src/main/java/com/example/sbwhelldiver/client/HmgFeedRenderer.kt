/*
 * Loads four triangle meshes from a JSON resource whenever resources reload, and draws them bent
 * between the turret and barrel bones of a vehicle model. Loading mirrors x, converts positions to
 * block units, precomputes a height-based blend weight per vertex, normalizes UVs with V flipped,
 * and checks every face index. Rendering moves each vertex by both bones' global transforms,
 * blends the two results by that weight, computes one flat normal per face and emits each triangle
 * as four vertices. Until the first reload, meshes is empty and render draws nothing.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.google.gson.JsonParser
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import org.joml.Vector3f
import kotlin.math.min

// 機関銃の弾帯給弾部（sbw_helldiver:helldivers/hmg_feed.json / hmg_hellpod_v1.png）:
// 各頂点をturretとbarrelの両グローバル変換で移し、頂点の高さに応じた重みで補間して描画する。
object HmgFeedRenderer : ResourceManagerReloadListener {
    /**
     * Indices into a mesh's positions and uvs arrays; index 1 of each JSON corner is never read.
     */
    private data class Corner(val position: Int, val uv: Int)
    /**
     * weights runs parallel to positions, one entry per vertex.
     */
    private data class Mesh(
        val positions: Array<Vector3f>,
        val weights: FloatArray,
        val uvs: Array<FloatArray>,
        val faces: List<Array<Corner>>,
    )

    private val texture = ResourceLocation("sbw_helldiver", "textures/bedrock/vehicle/hmg_hellpod_v1.png")
    /**
     * Replaced as a whole on each reload.
     */
    private var meshes = emptyList<Mesh>()

    override fun m_6213_(resources: ResourceManager) {
        val root = resources
            .m_215597_(ResourceLocation("sbw_helldiver", "helldivers/hmg_feed.json"))
            .use { JsonParser.parseReader(it).asJsonObject }
        val textureWidth = root["texture_width"].asFloat
        val textureHeight = root["texture_height"].asFloat
        meshes = root["meshes"].asJsonArray.map { meshElement ->
            val mesh = meshElement.asJsonObject["poly_mesh"].asJsonObject
            val positions = mesh["positions"].asJsonArray.map { positionElement ->
                val values = positionElement.asJsonArray
                // xを反転し、ピクセル単位からブロック単位へ変換する。
                Vector3f(
                    -values[0].asFloat / 16f,
                    values[1].asFloat / 16f,
                    values[2].asFloat / 16f,
                )
            }.toTypedArray()
            // The weight uses the original pixel height, so a vertex at 0.75 blocks (12 px) lies
            // below 18 and gets weight 0.
            val weights = FloatArray(positions.size) { index -> skinWeight(positions[index].y * 16f) }
            val uvs = mesh["uvs"].asJsonArray.map { uvElement ->
                val values = uvElement.asJsonArray
                // With a 64-wide, 64-high texture, u=32 becomes 0.5 and v=16 becomes 1 - 0.25 =
                // 0.75.
                floatArrayOf(
                    values[0].asFloat / textureWidth,
                    1f - values[1].asFloat / textureHeight,
                )
            }.toTypedArray()
            val faces = mesh["polys"].asJsonArray.map { polygonElement ->
                val polygon = polygonElement.asJsonArray
                // Only the first three corners of each polygon are read, so every face is treated
                // as a triangle.
                Array(3) { corner ->
                    val corners = polygon[corner].asJsonArray
                    Corner(corners[0].asInt, corners[2].asInt)
                }
            }
            // A bad index throws here, before the new list is assigned, so the previous meshes
            // stay in use.
            require(faces.all { face ->
                face.all { it.position in positions.indices && it.uv in uvs.indices }
            })
            Mesh(positions, weights, uvs, faces)
        }
        /**
         * This check runs after assignment, so a wrong mesh count still replaces meshes before the
         * exception.
         */
        require(meshes.size == 4)
    }

    // y=18から29の間で0から1へ滑らかに変化する重み（smoothstep）。
    internal fun skinWeight(modelY: Float): Float {
        // For example, 23.5 gives t=0.5 and weight 0.5, while anything at or below 18 gives 0 and
        // anything at or above 29 gives 1.
        val t = ((modelY - 18f) / 11f).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    fun render(
        instance: VehicleModelInstance,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        wreck: Boolean,
    ) {
        val bottom = instance.getIndex("turret")
        val top = instance.getIndex("barrel")
        // If either bone is missing, nothing is drawn.
        if (bottom < 0 || top < 0) return
        val stationary = instance.getGlobalTransform(bottom)
        val lagging = instance.getGlobalTransform(top)
        val consumer = buffers.m_6299_(RenderType.m_110458_(texture))
        val poseMatrix = pose.m_85850_().m_252922_()
        val normalMatrix = pose.m_85850_().m_252943_()
        // A wreck is drawn darker, with vertex colour 77 out of 255.
        val shade = if (wreck) 77 else 255
        val scratch = Vector3f()
        val lagScratch = Vector3f()
        val edge1 = Vector3f()
        val edge2 = Vector3f()
        val normal = Vector3f()

        meshes.forEach { mesh ->
            val transformed = Array(mesh.positions.size) { index ->
                stationary.transformPosition(mesh.positions[index], scratch)
                lagging.transformPosition(mesh.positions[index], lagScratch)
                // A weight of 0 keeps the turret-only position and 1 gives the barrel-only
                // position. The copy is needed because scratch is reused for every vertex.
                Vector3f(scratch).lerp(lagScratch, mesh.weights[index])
            }
            for (face in mesh.faces) {
                val p0 = transformed[face[0].position]
                val p1 = transformed[face[1].position]
                val p2 = transformed[face[2].position]
                edge1.set(p1).sub(p0)
                edge2.set(p2).sub(p0)
                // The normal direction follows the winding order p0, p1, p2.
                edge1.cross(edge2, normal)
                // Near-degenerate faces are skipped so normalize never divides by a zero length.
                if (normal.lengthSquared() < 1e-12f) continue
                normal.normalize()
                // 三角形を4頂点目を重ねた四角形として出力する。
                repeat(4) { vertexIndex ->
                    val corner = face[min(vertexIndex, 2)]
                    val position = transformed[corner.position]
                    val uv = mesh.uvs[corner.uv]
                    // The blended positions are still multiplied by the current pose, and the
                    // normal by its normal matrix.
                    consumer.m_252986_(poseMatrix, position.x, position.y, position.z)
                        .m_6122_(shade, shade, shade, 255)
                        .m_7421_(uv[0], uv[1])
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light)
                        .m_252939_(normalMatrix, normal.x, normal.y, normal.z)
                        .m_5752_()
                }
            }
        }
    }
}
