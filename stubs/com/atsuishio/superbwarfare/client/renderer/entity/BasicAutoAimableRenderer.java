// Stand-in for Superb Warfare's BasicAutoAimableRenderer, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.renderer.entity;

import com.atsuishio.superbwarfare.client.animation.entity.VehicleAnimationInstance;
import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.resource.model.ProjectileModelReloadListener;
import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders an auto-aiming vehicle with the first model of its vehicle JSON (Models[0].Model and .Texture): poses the
 * model (turret angles of this frame, custom part hook) and hands it to the model, which draws nothing here.
 */
public class BasicAutoAimableRenderer extends EntityRenderer<AutoAimableEntity> {
    private static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");
    private static final Map<ResourceLocation, Optional<ModelEntry>> ENTRIES = new ConcurrentHashMap<>();
    private float turretXRot, turretYRot;

    public BasicAutoAimableRenderer(EntityRendererProvider.Context context) { super(context); }

    public static final class ModelEntry {
        private final ResourceLocation texture;
        private final VehicleModelInstance instance;

        ModelEntry(ResourceLocation texture, VehicleModelInstance instance) { this.texture = texture; this.instance = instance; }

        public ResourceLocation getTexture() { return texture; }
        public VehicleModelInstance getInstance() { return instance; }
    }

    /** The vehicle's model and texture, loaded once per model file; null when the vehicle JSON names none. */
    public ModelEntry getCurrentModelEntry(PoseStack pose, VehicleEntity vehicle) {
        JsonObject json = vehicle.data().json();
        if (!json.has("Models") || json.getAsJsonArray("Models").isEmpty()) return null;
        JsonObject model = json.getAsJsonArray("Models").get(0).getAsJsonObject();
        if (!model.has("Model") || !model.has("Texture")) return null;
        ResourceLocation file = new ResourceLocation(model.get("Model").getAsString());
        ResourceLocation texture = new ResourceLocation(model.get("Texture").getAsString());
        return ENTRIES.computeIfAbsent(file, f -> ProjectileModelReloadListener.load(f)
                .map(baked -> new ModelEntry(texture, new VehicleModelInstance(baked)))).orElse(null);
    }

    public float renderScale() { return 1f; }

    /** Turns the pose from world axes to the vehicle's body axes (yaw, then pitch and roll). */
    public void rotateVehicleAxis(VehicleEntity vehicle, PoseStack pose, float yaw, float partialTicks) {
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(vehicle.getXRot()));
        if (vehicle instanceof AutoAimableEntity aimable) pose.mulPose(new org.joml.Quaternionf().rotationZ((float) Math.toRadians(aimable.getRoll())));
    }

    /** Turret yaw and pitch of the frame being drawn. */
    public float getTurretXRot() { return turretXRot; }
    public float getTurretYRot() { return turretYRot; }

    /** Hook for posing custom bones before the model is drawn. */
    public void transformCustomModelPart(AutoAimableEntity entity, VehicleModelInstance instance, PoseStack pose, float entityYaw, float partialTicks) {}

    @Override
    public ResourceLocation getTextureLocation(AutoAimableEntity entity) {
        ModelEntry entry = getCurrentModelEntry(null, entity);
        return entry == null ? MISSING : entry.getTexture();
    }

    @Override
    public void render(AutoAimableEntity entity, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        turretYRot = Mth.m_14189_(partialTicks, entity.getTurretYRotO(), entity.getTurretYRot());
        turretXRot = Mth.m_14179_(partialTicks, entity.getTurretXRotO(), entity.getTurretXRot());
        VehicleAnimationInstance animation = entity.getAnimationInstance();
        if (animation != null) animation.getContext().update(System.nanoTime());
        ModelEntry entry = getCurrentModelEntry(pose, entity);
        if (entry != null) {
            pose.pushPose();
            rotateVehicleAxis(entity, pose, yaw, partialTicks);
            float scale = renderScale();
            pose.scale(scale, scale, scale);
            transformCustomModelPart(entity, entry.getInstance(), pose, yaw, partialTicks);
            entry.getInstance().renderToBuffer(pose, buffers, RenderType.m_110458_(entry.getTexture()),
                    BedrockModelRenderTypes.polyMeshCutout(entry.getTexture()), light, OverlayTexture.f_118083_);
            pose.popPose();
        }
        super.render(entity, yaw, partialTicks, pose, buffers, light);
    }
}
