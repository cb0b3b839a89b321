package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation

/**
 * Wall panels are collision-only slabs that follow the battlement; the wall itself is part of the
 * battlement's model, so there is nothing of their own to draw.
 */
class GrenadierWallPanelRenderer(context: EntityRendererProvider.Context) : EntityRenderer<GrenadierWallPanelEntity>(context) {
    /**
     * The renderer must still name a texture; the white one is given even though nothing is drawn.
     */
    override fun m_5478_(entity: GrenadierWallPanelEntity): ResourceLocation = BeaconModel.WHITE
}
