/*
 * Draws the beacon item straight from BeaconModel, with a scale and tilt chosen by
 * ItemDisplayContext. The stratagem that BeaconData finds on the stack sets both whether the model
 * is drawn as activated and which colour it takes. With nothing selected, it renders inactive in
 * 0x27BAFF.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.stratagem.BeaconData
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack

/**
 * Rendu dynamique de l'item beacon selon la façon dont il est affiché
 * (main, monde, inventaire, GUI...). Le modèle est rendu directement ici
 * depuis [BeaconModel], dans le bon espace selon [ItemDisplayContext].
 */
class BeaconItemRenderer : BlockEntityWithoutLevelRenderer(
    Minecraft.m_91087_().m_167982_(),
    Minecraft.m_91087_().m_167973_()
) {
    override fun m_108829_(
        stack: ItemStack,
        context: ItemDisplayContext,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        overlay: Int
    ) {
        val selected = BeaconData.selected(stack)
        pose.m_85836_()
        pose.m_85837_(0.5, 0.5, 0.5)
        // GUI gets the largest scale (5.2) and ground the smallest (2.0). Both first-person hands
        // use 3.0, and every other context, such as third person, falls to 3.8.
        val scale = when (context) {
            ItemDisplayContext.GUI -> 5.2f
            ItemDisplayContext.GROUND -> 2.0f
            ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
            ItemDisplayContext.FIRST_PERSON_LEFT_HAND -> 3.0f
            else -> 3.8f
        }
        pose.m_85841_(scale, scale, scale)
        // Inventory icons get a milder 30 and -25 degree tilt, while every other view is turned by
        // 90 and -15 degrees about the same two axes.
        if (context == ItemDisplayContext.GUI) {
            pose.m_252781_(Axis.f_252529_.m_252977_(30f))
            pose.m_252781_(Axis.f_252436_.m_252977_(-25f))
        } else {
            pose.m_252781_(Axis.f_252529_.m_252977_(90f))
            pose.m_252781_(Axis.f_252436_.m_252977_(-15f))
        }
        // Petit décalage de recentrage du modèle après les rotations.
        pose.m_85837_(0.000077, -0.062874, -0.001263)
        // Passes null where BeaconMarkerRenderer passes elapsed seconds. The colour falls back to
        // 0x27BAFF whenever the selection chain yields null, so an empty beacon still has a colour
        // even though it is not activated.
        BeaconModel.render(
            pose, buffers, light, null,
            activated = selected != null,
            color = selected?.category?.beamColor ?: 0x27BAFF
        )
        pose.m_85849_()
    }

    companion object {
        /**
         * Lazy, so the constructor's Minecraft.m_91087_() calls run on first access rather than
         * when the companion is loaded.
         */
        val INSTANCE: BeaconItemRenderer by lazy { BeaconItemRenderer() }
    }
}
