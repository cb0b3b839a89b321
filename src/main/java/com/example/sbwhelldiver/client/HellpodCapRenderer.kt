package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.GsonUtil
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakerOptions
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BedrockModelBaker
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.util.Mth
import org.joml.Quaternionf

/** Draws an ejected hellpod cap with its own geometry, tumbling by its interpolated visual angles. */
class HellpodCapRenderer(context: EntityRendererProvider.Context) : EntityRenderer<HellpodCapEntity>(context) {

    init {
        f_114477_ = 0.5f
    }

    object Model : ResourceManagerReloadListener {
        var instance: BakedModelInstance? = null

        /** Baked again on every resource reload; a bad model file throws instead of keeping the old one. */
        override fun m_6213_(resources: ResourceManager) {
            // The reader is closed after parsing. A missing or malformed file throws out of the
            // reload.
            val pojo = resources.m_215597_(GEOMETRY).use { GsonUtil.CLIENT_GSON.fromJson(it, BedrockModelPOJO::class.java) }
            // The field is only reassigned once baking succeeds.
            instance = BakedModelInstance(BedrockModelBaker.bake(pojo, BakerOptions.defaults()))
        }
    }

    override fun m_5478_(entity: HellpodCapEntity): ResourceLocation = TEXTURE

    override fun m_7392_(
        entity: HellpodCapEntity,
        yaw: Float,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
    ) {
        // Caps are skipped until the first resource reload has baked the model.
        val model = Model.instance ?: return
        // Pitch and roll are interpolated between the last two ticks, so the tumble stays smooth
        // between ticks.
        val pitch = Mth.m_14179_(partial, entity.previousVisualPitch, entity.visualPitch)
        val roll = Mth.m_14179_(partial, entity.previousVisualRoll, entity.visualRoll)
        val half = HellpodCapEntity.MODEL_THICKNESS / 2.0
        pose.m_85836_()
        // The cap tumbles about its own centre, half its thickness above the entity's feet; the
        // model faces the opposite way, hence 180 minus the yaw.
        pose.m_85837_(0.0, half, 0.0)
        // Yaw is applied first, so pitch and roll turn the cap about its own axes after it has
        // been faced.
        pose.m_252781_(
            Quaternionf()
                .rotateY((180f - yaw) * Mth.DEG_TO_RAD)
                .rotateX(pitch * Mth.DEG_TO_RAD)
                .rotateZ(roll * Mth.DEG_TO_RAD)
        )
        // The model's bottom sits MODEL_BOTTOM above its origin, as it did on the pod.
        pose.m_85837_(0.0, -half - HellpodCapEntity.MODEL_BOTTOM, 0.0)
        model.renderToBuffer(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_)
        pose.m_85849_()
        super.m_7392_(entity, yaw, partial, pose, buffers, light)
    }

    companion object {
        /**
         * Both paths are in the sbw_helldiver namespace. The geometry is read again on every
         * reload.
         */
        val GEOMETRY = ResourceLocation("sbw_helldiver", "models/bedrock/misc/hellpod_cap.geo.json")
        val TEXTURE = ResourceLocation("sbw_helldiver", "textures/bedrock/misc/hellpod_cap.png")
    }
}
