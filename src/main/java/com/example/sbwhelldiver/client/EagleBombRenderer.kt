/*
 * Draws the bomb as a twelve-sided tube with a pointed nose and turns it so the nose follows the
 * entity's current motion. Every vertex goes into one buffer, and the m_85836_ at the start pairs
 * with m_85849_ at the end so the rotation stays local to this draw.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.EagleBombEntity
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.cos
import kotlin.math.sin

class EagleBombRenderer(context: EntityRendererProvider.Context) : EntityRenderer<EagleBombEntity>(context) {
    override fun m_5478_(entity: EagleBombEntity): ResourceLocation = BeaconModel.WHITE

    override fun m_7392_(entity: EagleBombEntity, yaw: Float, partial: Float, poseStack: PoseStack, buffers: MultiBufferSource, light: Int) {
        poseStack.m_85836_()
        // This is the normalised velocity. The quaternion maps the model's local +Y, its nose
        // axis, onto it, so a bomb moving straight down is drawn nose-down.
        val dir = entity.m_20184_().m_82541_()
        poseStack.m_252781_(Quaternionf().rotationTo(Vector3f(0f, 1f, 0f), Vector3f(dir.f_82479_.toFloat(), dir.f_82480_.toFloat(), dir.f_82481_.toFloat())))
        val consumer = buffers.m_6299_(RenderType.m_110458_(BeaconModel.WHITE))
        val pose = poseStack.m_85850_()
        val segments = 12
        for (i in 0 until segments) {
            // Angles step by PI/6 (30 degrees), so twelve segments close the circle. For example,
            // i = 3 gives f = PI/2, and p0 becomes (0, -0.5, 0.18).
            val f = (i * Math.PI / (segments / 2.0))
            val g = ((i + 1) * Math.PI / (segments / 2.0))
            // The side quads span y -0.5 to 0.35 at radius 0.18, and the nose tip sits above them
            // at y 0.65.
            val p0 = Vector3f((cos(f) * 0.18).toFloat(), -0.5f, (sin(f) * 0.18).toFloat())
            val p1 = Vector3f((cos(g) * 0.18).toFloat(), -0.5f, (sin(g) * 0.18).toFloat())
            val p2 = Vector3f((cos(g) * 0.18).toFloat(), 0.35f, (sin(g) * 0.18).toFloat())
            val p3 = Vector3f((cos(f) * 0.18).toFloat(), 0.35f, (sin(f) * 0.18).toFloat())
            for (point in listOf(p0, p1, p2, p3)) {
                // Each side quad takes its normal from its starting angle f, so shading changes
                // per segment rather than smoothly.
                consumer.m_252986_(pose.m_252922_(), point.x, point.y, point.z)
                    .m_85950_(0.28f, 0.30f, 0.27f, 1f)
                    .m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), cos(f).toFloat(), 0f, sin(f).toFloat()).m_5752_()
            }
            // Nose cone: the segment's upper edge meeting at the tip (last corner repeated for the quad).
            for (point in listOf(p2, p3, Vector3f(0f, 0.65f, 0f), Vector3f(0f, 0.65f, 0f))) {
                consumer.m_252986_(pose.m_252922_(), point.x, point.y, point.z)
                    .m_85950_(0.38f, 0.40f, 0.35f, 1f)
                    .m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), cos(f).toFloat(), 0.5f, sin(f).toFloat()).m_5752_()
            }
        }
        poseStack.m_85849_()
    }
}
