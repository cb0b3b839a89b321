/*
 * Draws the stratagem beacon entity with the shared beacon model, tinted with the beam colour of
 * the entity's selected category. The pose is raised by the ball radius and turned by the roll,
 * blended between its previous and current value by the partial tick. It is then scaled evenly by
 * 2.2 and nudged so the mesh centre sits on the point, and restored before the base renderer runs.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.stratagem.BeaconData
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation
import org.joml.Quaternionf

class BeaconProjectileRenderer(
    context: EntityRendererProvider.Context,
) : EntityRenderer<StratagemBeacon>(context) {
    init {
        f_114477_ = 0.12f
    }

    override fun m_5478_(entity: StratagemBeacon): ResourceLocation =
        BeaconModel.TEXTURE

    override fun m_7392_(
        entity: StratagemBeacon,
        entityYaw: Float,
        partialTick: Float,
        poseStack: PoseStack,
        buffer: MultiBufferSource,
        packedLight: Int,
    ) {
        poseStack.m_85836_()
        // Lift so the ball rests on its resting point.
        poseStack.m_85837_(0.0, entity.ballRadius.toDouble(), 0.0)
        poseStack.m_252781_(
            Quaternionf(entity.previousRoll).slerp(entity.roll, partialTick)
        )
        poseStack.m_85841_(2.2f, 2.2f, 2.2f)
        // Offset the mesh origin so the ball's centre rests on the logical point.
        poseStack.m_85837_(0.000077, -0.062874, -0.001263)
        val selected = BeaconData.selected(entity.m_7846_())
        // A missing selection or category falls back to one fixed colour.
        val color = selected?.category?.beamColor ?: 0x27BAFF
        BeaconModel.render(poseStack, buffer, packedLight, null, !entity.deploymentFailed, color)
        // The pose is restored before the superclass call, so that drawing is not lifted, rolled
        // or scaled.
        poseStack.m_85849_()
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight)
    }
}
