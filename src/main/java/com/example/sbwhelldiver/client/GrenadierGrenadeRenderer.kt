package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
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

/** Draws the battlement's grenade as a small olive cylinder with a blunt brass nose, nose first. */
class GrenadierGrenadeRenderer(context: EntityRendererProvider.Context) : EntityRenderer<GrenadierGrenadeEntity>(context) {
    /**
     * The texture is plain white; every colour comes from the vertex colours below.
     */
    override fun m_5478_(entity: GrenadierGrenadeEntity): ResourceLocation = BeaconModel.WHITE

    override fun m_7392_(entity: GrenadierGrenadeEntity, yaw: Float, partial: Float, poseStack: PoseStack, buffers: MultiBufferSource, light: Int) {
        val velocity = entity.m_20184_()
        // A grenade at rest has no direction to point along.
        if (velocity.m_82556_() < 1.0E-8) return
        val dir = velocity.m_82541_()
        poseStack.m_85836_()
        // The body is built along +Y, so turning +Y onto the velocity points the nose forward.
        poseStack.m_252781_(Quaternionf().rotationTo(Vector3f(0f, 1f, 0f), Vector3f(dir.f_82479_.toFloat(), dir.f_82480_.toFloat(), dir.f_82481_.toFloat())))
        val consumer = buffers.m_6299_(RenderType.m_110458_(BeaconModel.WHITE))
        val pose = poseStack.m_85850_()
        // Eight sides, each spanning 45 degrees.
        val segments = 8
        for (i in 0 until segments) {
            val f = i * Math.PI * 2.0 / segments
            val g = (i + 1) * Math.PI * 2.0 / segments
            // Body from y -0.09 to 0.03 at radius 0.05; the nose narrows to radius 0.03 at 0.09.
            val p0 = Vector3f((cos(f) * 0.05).toFloat(), -0.09f, (sin(f) * 0.05).toFloat())
            val p1 = Vector3f((cos(g) * 0.05).toFloat(), -0.09f, (sin(g) * 0.05).toFloat())
            val p2 = Vector3f((cos(g) * 0.05).toFloat(), 0.03f, (sin(g) * 0.05).toFloat())
            val p3 = Vector3f((cos(f) * 0.05).toFloat(), 0.03f, (sin(f) * 0.05).toFloat())
            val n2 = Vector3f((cos(g) * 0.03).toFloat(), 0.09f, (sin(g) * 0.03).toFloat())
            val n3 = Vector3f((cos(f) * 0.03).toFloat(), 0.09f, (sin(f) * 0.03).toFloat())
            // Olive body, brass nose, darker base.
            quad(consumer, pose, listOf(p0, p1, p2, p3), 0.33f, 0.36f, 0.22f, f, light)
            quad(consumer, pose, listOf(p3, p2, n2, n3), 0.62f, 0.50f, 0.26f, f, light)
            // The flat nose and base close the ends.
            quad(consumer, pose, listOf(n3, n2, Vector3f(0f, 0.09f, 0f), Vector3f(0f, 0.09f, 0f)), 0.62f, 0.50f, 0.26f, f, light)
            quad(consumer, pose, listOf(p1, p0, Vector3f(0f, -0.09f, 0f), Vector3f(0f, -0.09f, 0f)), 0.25f, 0.27f, 0.17f, f, light)
        }
        poseStack.m_85849_()
    }

    private fun quad(
        consumer: VertexConsumer,
        pose: PoseStack.Pose,
        points: List<Vector3f>,
        r: Float,
        g: Float,
        b: Float,
        angle: Double,
        light: Int,
    ) {
        // Flat shading per segment: every corner takes the segment's start angle as its normal.
        for (point in points) {
            // The end quads also take this sideways normal, so they shade like the side of their
            // segment.
            consumer.m_252986_(pose.m_252922_(), point.x, point.y, point.z)
                .m_85950_(r, g, b, 1f)
                .m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), cos(angle).toFloat(), 0f, sin(angle).toFloat()).m_5752_()
        }
    }
}
