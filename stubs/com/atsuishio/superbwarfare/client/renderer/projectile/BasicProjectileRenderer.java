// Stand-in for Superb Warfare's BasicProjectileRenderer, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.renderer.projectile;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/** Draws a fast projectile's bedrock model turned along its flight; the model draws nothing here. */
public abstract class BasicProjectileRenderer<T extends FastThrowableProjectile> extends EntityRenderer<T> {
    protected BasicProjectileRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(T entity, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        BakedModelInstance model = entity.getModelInstance();
        if (model != null) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(Mth.m_14179_(partialTicks, entity.getYRotO(), entity.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(-Mth.m_14179_(partialTicks, entity.getXRotO(), entity.getXRot())));
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.m_110458_(m_5478_(entity))), light, OverlayTexture.f_118083_);
            pose.popPose();
        }
        super.render(entity, yaw, partialTicks, pose, buffers, light);
    }
}
