package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRendererProvider

/** Mortar field presentation. Only EMS fields draw a visual here, and nothing
 *  is drawn during the shadow pass. */
class MortarFieldRenderer(context: EntityRendererProvider.Context) :
    AreaEffectRenderer<MortarFieldEntity>(context) {
    override fun radius(entity: MortarFieldEntity): Double = entity.radius.toDouble()

    override fun m_7392_(
        e: MortarFieldEntity,
        yaw: Float,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
    ) {
        // Nothing is drawn in the shadow pass, so EMS fields cast no shadow.
        if (ShaderPackCompat.shadowPass()) return
        // Gas fields draw nothing in this renderer.
        if (e.kind == MortarFieldEntity.Kind.EMS) {
            // The EMS visual uses the partial tick so it moves smoothly between ticks.
            EmsFieldVisual.render(e, partial, pose, buffers)
            return
        }
    }
}
