/*
 * Draws every MortarShellEntity with one baked bedrock model, choosing the texture by shell
 * subclass. The model lives in the Model object, which builds it on each resource reload, and the
 * renderer draws nothing until that has run. Each frame turns the model's +Y axis onto the
 * entity's direction vector, applies a uniform 1.25 factor and a fixed offset, then draws into a
 * buffer for the chosen texture.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.EmsMortarShellEntity
import com.example.sbwhelldiver.entity.GasMortarShellEntity
import com.example.sbwhelldiver.entity.MortarShellEntity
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
import org.joml.Quaternionf
import org.joml.Vector3f

/** Renders mortar shells with the bedrock mortar round model, textured by shell type. */
class MortarShellRenderer(context: EntityRendererProvider.Context) :
    EntityRenderer<MortarShellEntity>(context) {
    companion object {
        val GAS_TEXTURE = ResourceLocation("sbw_helldiver", "textures/bedrock/projectile/gas_mortar_round.png")
        val EMS_TEXTURE = ResourceLocation("sbw_helldiver", "textures/bedrock/projectile/ems_mortar_round.png")
        val TEXTURE = ResourceLocation("sbw_helldiver", "textures/bedrock/projectile/mortar_round.png")
    }
    /**
     * Gas and EMS shells get their own texture; any other subclass falls back to the plain round.
     */
    override fun m_5478_(entity: MortarShellEntity) = when (entity) {
        is GasMortarShellEntity -> GAS_TEXTURE
        is EmsMortarShellEntity -> EMS_TEXTURE
        else -> TEXTURE
    }

    override fun m_7392_(
        entity: MortarShellEntity,
        yaw: Float,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
    ) {
        // Skips drawing while no model has been baked yet.
        val model = Model.instance ?: return
        val direction = entity.m_20184_().m_82541_()
        pose.m_85836_()
        // rotationTo maps (0,1,0) onto the direction, so a shell whose direction is (0,-1,0) is
        // drawn with the model turned nose-down.
        pose.m_252781_(
            Quaternionf().rotationTo(
                Vector3f(0f, 1f, 0f),
                Vector3f(
                    direction.f_82479_.toFloat(),
                    direction.f_82480_.toFloat(),
                    direction.f_82481_.toFloat(),
                ),
            ),
        )
        pose.m_85841_(1.25f, 1.25f, 1.25f)
        // Shift the model down so the shell is centred on the entity position.
        pose.m_85837_(0.0, -0.548179, 0.0)
        // Uses the texture from m_5478_ for the render type, so the subclass choice applies here
        // too.
        model.renderToBuffer(
            pose,
            buffers.m_6299_(RenderType.m_110458_(m_5478_(entity))),
            light,
            OverlayTexture.f_118083_,
        )
        pose.m_85849_()
    }

    /**
     * One model is shared by every renderer instance; instance stays null until m_6213_ has run.
     */
    object Model : ResourceManagerReloadListener {
        var instance: BakedModelInstance? = null

        override fun m_6213_(resources: ResourceManager) {
            // The use block closes the reader; a missing or malformed file throws here, and
            // instance keeps its previous value.
            val pojo = resources.m_215597_(ResourceLocation("sbw_helldiver", "models/bedrock/projectile/mortar_round.geo.json"))
                .use { GsonUtil.CLIENT_GSON.fromJson(it, BedrockModelPOJO::class.java) }
            // Each reload replaces the shared model outright.
            instance = BakedModelInstance(BedrockModelBaker.bake(pojo, BakerOptions.defaults()))
        }
    }
}
