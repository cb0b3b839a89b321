package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.GroundFireEntity
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation

/**
 * Ground fire is only a lifetime tracker: the flames seen are the sentry fire blocks it places,
 * so the entity itself draws nothing.
 */
class GroundFireRenderer(context: EntityRendererProvider.Context) : EntityRenderer<GroundFireEntity>(context) {
    /**
     * A texture is still required; the white one is named though nothing is drawn.
     */
    override fun m_5478_(entity: GroundFireEntity): ResourceLocation = BeaconModel.WHITE
}
