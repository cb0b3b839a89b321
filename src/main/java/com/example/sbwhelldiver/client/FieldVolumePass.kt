/*
 * Forwards every client RenderLevelStageEvent, whatever its stage, straight to
 * FieldVolumeRenderer.render.
 */
package com.example.sbwhelldiver.client

import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object FieldVolumePass {

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        FieldVolumeRenderer.render(event)
    }
}
