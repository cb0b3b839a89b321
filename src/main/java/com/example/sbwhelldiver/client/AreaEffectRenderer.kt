/*
 * Renders area effects as textured quads and draws them only while a box around the entity is on
 * screen. Subclasses supply radius, which sizes that box, and call quad from their render code to
 * add camera-facing or upright quads to a vertex buffer in the current pose space.
 */
package com.example.sbwhelldiver.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/** Base renderer for area effects drawn as textured quads around the entity. */
abstract class AreaEffectRenderer<T : Entity>(context: EntityRendererProvider.Context) : EntityRenderer<T>(context) {
    /**
     * Subclasses get the gas cloud particle texture unless they override this.
     */
    override fun m_5478_(entity: T) = ResourceLocation("sbw_helldiver", "textures/particle/gas_cloud.png")

    protected abstract fun radius(entity: T): Double

    /**
     * Drawn only when the entity passes its own distance check and the frustum sees a box that
     * reaches radius blocks out on x and z and rises 4 blocks from the entity's y.
     */
    override fun m_5523_(entity: T, frustum: Frustum, x: Double, y: Double, z: Double) =
        entity.m_6783_(entity.m_20275_(x, y, z)) &&
            frustum.m_113029_(
                AABB(
                    entity.m_20185_() - radius(entity),
                    entity.m_20186_(),
                    entity.m_20189_() - radius(entity),
                    entity.m_20185_() + radius(entity),
                    entity.m_20186_() + 4,
                    entity.m_20189_() + radius(entity),
                ),
            )

    /**
     * Corners are center plus or minus half the width along right and half the height along up,
     * with UVs from 0 to 1. Width 2 and height 1 put the corners 1 block sideways and 0.5 blocks
     * up or down. color needs four entries: red, green, blue, alpha.
     */
    protected fun quad(
        pose: PoseStack,
        buffer: VertexConsumer,
        center: Vec3,
        width: Double,
        height: Double,
        color: FloatArray,
        billboard: Boolean = true,
    ) {
        val camera = Minecraft.m_91087_().m_91290_().m_253208_()
        val right = Vector3f(1f, 0f, 0f).rotate(camera)
        // Billboard quads take both axes from the camera rotation, so they face the viewer.
        val up = if (billboard) Vector3f(0f, 1f, 0f).rotate(camera) else Vector3f(0f, 1f, 0f)
        // Dropping y and renormalising right keeps an upright quad turning only around the
        // vertical axis.
        if (!billboard) {
            right.y = 0f
            right.normalize()
        }
        val matrix = pose.m_85850_().m_252922_()
        listOf(
            floatArrayOf(-1f, -1f, 0f, 0f),
            floatArrayOf(1f, -1f, 1f, 0f),
            floatArrayOf(1f, 1f, 1f, 1f),
            floatArrayOf(-1f, 1f, 0f, 1f),
        ).forEach { (dx, dy, u, v) ->
            val p =
                Vector3f(center.f_82479_.toFloat(), center.f_82480_.toFloat(), center.f_82481_.toFloat())
                    .fma((dx * width * 0.5f).toFloat(), right)
                    .fma((dy * height * 0.5f).toFloat(), up)
            buffer.m_252986_(matrix, p.x, p.y, p.z)
                .m_85950_(color[0], color[1], color[2], color[3])
                .m_7421_(u, v)
                .m_5752_()
        }
    }
}
