/*
 * Draws mine entities with baked bedrock models chosen by kind and by distance to the camera. The
 * Model listener rebuilds a full model and two lower-detail tiers for each of four kinds on every
 * resource reload. m_7392_ picks a tier from the squared camera distance and shows the trigger
 * rods only on armed mines. It renders through a MineMeshBuffers wrapper that is always finished,
 * and reports each drawn mine to MinefieldClientScene. If the model for the chosen tier and kind
 * has not been loaded, the mine is skipped for that frame.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.GsonUtil
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakerOptions
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BedrockModelBaker
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.util.Mth

class AntiPersonnelMineRenderer(context: EntityRendererProvider.Context) :
    EntityRenderer<AntiPersonnelMineEntity>(context) {

    init {
        f_114477_ = 0.16f
    }

    object Model : ResourceManagerReloadListener {
        /**
         * Only m_6213_ fills this map, so it stays empty until the first resource reload and no
         * mine is drawn before then.
         */
        val instances: MutableMap<AntiPersonnelMineEntity.Kind, BakedModelInstance> = mutableMapOf()

        /** LOD models per tier and kind; tier 0 is the full model in [instances]. */
        val lods: MutableMap<Pair<Int, AntiPersonnelMineEntity.Kind>, BakedModelInstance> = mutableMapOf()

        override fun m_6213_(resources: ResourceManager) {
            // Both maps are cleared first, so they hold only the models read in this reload.
            instances.clear()
            lods.clear()
            // Each kind maps to a file base name; PERSONNEL uses the contact_mine files.
            val geoNames = listOf(
                AntiPersonnelMineEntity.Kind.PERSONNEL to "contact_mine",
                AntiPersonnelMineEntity.Kind.INCENDIARY to "incendiary_mine",
                AntiPersonnelMineEntity.Kind.GAS to "gas_mine",
                AntiPersonnelMineEntity.Kind.ANTI_TANK to "anti_tank_mine",
            )
            for ((kind, name) in geoNames) {
                // use closes the reader even if parsing or baking throws; such an exception ends
                // the loop, leaving later kinds unloaded.
                resources.m_215597_(
                    ResourceLocation("sbw_helldiver", "models/bedrock/misc/$name.geo.json")
                ).use { reader ->
                    instances[kind] = BakedModelInstance(
                        BedrockModelBaker.bake(
                            GsonUtil.CLIENT_GSON.fromJson(reader, BedrockModelPOJO::class.java),
                            BakerOptions.defaults()
                        )
                    )
                }
                // Loads tiers 1 and 2 only, because until excludes 3. The files are named
                // base_lod1 and base_lod2.
                for (tier in 1 until 3) {
                    resources.m_215597_(
                        ResourceLocation("sbw_helldiver", "models/bedrock/misc/${name}_lod$tier.geo.json")
                    ).use { reader ->
                        lods[tier to kind] = BakedModelInstance(
                            BedrockModelBaker.bake(
                                GsonUtil.CLIENT_GSON.fromJson(reader, BedrockModelPOJO::class.java),
                                BakerOptions.defaults()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * PERSONNEL, and any kind not listed here, falls back to the contact_mine texture.
     */
    override fun m_5478_(entity: AntiPersonnelMineEntity): ResourceLocation = when (entity.kind) {
        AntiPersonnelMineEntity.Kind.INCENDIARY -> ResourceLocation("sbw_helldiver", "textures/bedrock/misc/incendiary_mine.png")
        AntiPersonnelMineEntity.Kind.GAS -> ResourceLocation("sbw_helldiver", "textures/bedrock/misc/gas_mine.png")
        AntiPersonnelMineEntity.Kind.ANTI_TANK -> ResourceLocation("sbw_helldiver", "textures/bedrock/misc/anti_tank_mine.png")
        else -> TEXTURE
    }

    override fun m_7392_(
        entity: AntiPersonnelMineEntity,
        entityYaw: Float,
        partialTicks: Float,
        poseStack: PoseStack,
        buffer: MultiBufferSource,
        packedLight: Int,
    ) {
        // LOD tier from the squared distance to the camera.
        val dist = entity.m_20182_().m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_())
        // The thresholds apply to squared distance: beyond 20 blocks (over 400) gives tier 2, and
        // beyond 10 blocks (over 100) gives tier 1. For example, a mine 15 blocks away has 225,
        // which is tier 1.
        val tier = when {
            dist > 400.0 -> 2
            dist > 100.0 -> 1
            else -> 0
        }
        val bakedModel = if (tier == 0) {
            Model.instances[entity.kind]
        } else {
            Model.lods[tier to entity.kind]
        } ?: return
        val texture = m_5478_(entity)
        poseStack.m_85836_()
        // The angle is 180 minus entity.f_19859_ and m_146908_ blended by partialTicks.
        poseStack.m_252781_(
            Axis.f_252436_.m_252977_(180.0f - Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_()))
        )
        poseStack.m_85841_(0.62f, 0.62f, 0.62f)

        // Trigger rods are only shown while the mine is armed.
        for (i in 1..4) bakedModel.getBone("trigger_rod_$i")?.visible = entity.armed
        val consumer = MineMeshBuffers.wrap(buffer, texture)
        try {
            bakedModel.renderToBuffer(
                poseStack, consumer,
                RenderType.m_110458_(texture),
                BedrockModelRenderTypes.polyMeshCutout(texture),
                packedLight, OverlayTexture.f_118083_
            )
        } finally {
            // The wrapper is finished even if rendering throws, so its buffered output is always
            // closed out.
            consumer.finish()
        }
        // Reports this mine to the client-side minefield scene.
        MinefieldClientScene.renderedMine(entity)
        // Pops the pose pushed above.
        poseStack.m_85849_()
        // Called after the pop, so the base rendering uses the entity's unrotated, unscaled pose.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight)
    }

    companion object {
        val GEOMETRY = ResourceLocation("sbw_helldiver", "models/bedrock/misc/contact_mine.geo.json")
        val TEXTURE = ResourceLocation("sbw_helldiver", "textures/bedrock/misc/contact_mine.png")
    }
}
