/*
 * Renders a StratagemMarker as the beacon model plus a translucent vertical beam in the marker's
 * colour. The model is turned so its up axis follows the marker's face normal and is scaled 2.2.
 * The beam rises to AbstractHellpodEntity.descentSpawnHeight(), so the visibility test uses a box
 * stretched upward by that same height. Time is elapsedTicks plus the partial tick, divided by 20
 * to get seconds. That value drives both the model animation and the beam fade-in.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.cos
import kotlin.math.sin

/**
 * Rendu client du marqueur de frappe : modèle du beacon posé sur sa face et
 * faisceau vertical. La zone de culling est étendue vers le haut jusqu'à la
 * hauteur d'apparition de la descente pour que le faisceau reste visible.
 */
class BeaconMarkerRenderer(context: EntityRendererProvider.Context) : EntityRenderer<StratagemMarker>(context) {
    override fun m_5478_(entity: StratagemMarker): ResourceLocation = BeaconModel.TEXTURE

    override fun m_5523_(entity: StratagemMarker, frustum: Frustum, x: Double, y: Double, z: Double): Boolean {
        // The entity box is widened by the descent height on y and by 1.0 around it, so the marker
        // keeps rendering when only the upper beam is in view.
        return frustum.m_113029_(entity.m_20191_().m_82363_(0.0, AbstractHellpodEntity.descentSpawnHeight().toDouble(), 0.0).m_82400_(1.0))
    }

    override fun m_7392_(entity: StratagemMarker, yaw: Float, partial: Float, pose: PoseStack, buffers: MultiBufferSource, light: Int) {
        val age = entity.elapsedTicks + partial
        val seconds = age / 20f
        pose.m_85836_()
        val normal = entity.face.m_122436_()
        // Turns +Y onto the face normal. A normal of (0,1,0) leaves the model unrotated, while
        // (0,0,1) tips it onto its side.
        pose.m_252781_(Quaternionf().rotationTo(
            Vector3f(0f, 1f, 0f),
            Vector3f(normal.m_123341_().toFloat(), normal.m_123342_().toFloat(), normal.m_123343_().toFloat())
        ))
        pose.m_85841_(2.2f, 2.2f, 2.2f)
        BeaconModel.render(pose, buffers, light, seconds, activated = true, color = entity.color)
        pose.m_85849_()
        // Fade-in strength is seconds/0.7 clamped to 0..1, so it is 0.5 at 0.35 s and full from
        // 0.7 s onward.
        beam(entity, pose, buffers, (seconds / 0.7f).coerceIn(0f, 1f))
        super.m_7392_(entity, yaw, partial, pose, buffers, light)
    }

    private fun beam(entity: StratagemMarker, pose: PoseStack, buffers: MultiBufferSource, strength: Float) {
        // At age zero the strength is 0, so no vertices are emitted.
        if (strength <= 0f) return
        val vertex: VertexConsumer = buffers.m_6299_(RenderType.m_110502_())
        val transform: Matrix4f = pose.m_85850_().m_252922_()
        // Unpacks 0xRRGGBB into 0..1 floats and ignores any alpha byte. For example, 0x27BAFF
        // gives r≈0.153, g≈0.729 and b=1.0.
        val r = (entity.color shr 16 and 0xFF) / 255f
        val g = (entity.color shr 8 and 0xFF) / 255f
        val b = (entity.color and 0xFF) / 255f
        val height = AbstractHellpodEntity.descentSpawnHeight().toFloat()
        // Three octagonal shells, each as (radius, alpha): a bright core at 0.018/0.9, then
        // 0.045/0.32, then a faint 0.1/0.1 outer glow.
        val layers = listOf(0.018f to 0.9f, 0.045f to 0.32f, 0.1f to 0.1f)
        for ((radius, alpha) in layers) {
            // Each of the 8 segments spans π/4 (45°) and emits one quad from y 0.2 up to the spawn
            // height. Across the three layers that is 24 quads, or 96 vertices.
            for (i in 0 until 8) {
                val a1 = i * Math.PI / 4
                val a2 = (i + 1) * Math.PI / 4
                val x1 = (cos(a1) * radius).toFloat(); val z1 = (sin(a1) * radius).toFloat()
                val x2 = (cos(a2) * radius).toFloat(); val z2 = (sin(a2) * radius).toFloat()
                // Vertices go bottom, top, top, bottom. Scaling alpha by strength makes all three
                // layers fade in together.
                vertex.m_252986_(transform, x1, 0.2f, z1).m_85950_(r, g, b, alpha * strength).m_5752_()
                vertex.m_252986_(transform, x1, height, z1).m_85950_(r, g, b, alpha * strength).m_5752_()
                vertex.m_252986_(transform, x2, height, z2).m_85950_(r, g, b, alpha * strength).m_5752_()
                vertex.m_252986_(transform, x2, 0.2f, z2).m_85950_(r, g, b, alpha * strength).m_5752_()
            }
        }
    }
}
