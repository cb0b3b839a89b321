// Stand-in for simplebedrockmodel's BakedModelInstance, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;

/** A posable copy of a baked model: per-bone rotation, scale and visibility, model-space bone transforms; draws nothing. */
public class BakedModelInstance {
    private final BakedBedrockModel model;
    private final List<BoneInstance> bones = new ArrayList<>();

    public BakedModelInstance(BakedBedrockModel model) {
        this.model = model;
        for (int i = 0; i < model.bones.size(); i++) bones.add(new BoneInstance());
    }

    public int getIndex(String name) {
        for (int i = 0; i < model.bones.size(); i++) if (model.bones.get(i).name().equals(name)) return i;
        return -1;
    }

    public BoneInstance getBone(String name) {
        int i = getIndex(name);
        return i < 0 ? null : bones.get(i);
    }

    /** Model space transform of a bone: each ancestor's pivot, baked rotation (ZYX), runtime rotation and scale. */
    public Matrix4f getGlobalTransform(int index) {
        BakedBedrockModel.Bone b = model.bones.get(index);
        Matrix4f m = b.parent() < 0 ? new Matrix4f() : getGlobalTransform(b.parent());
        BoneInstance s = bones.get(index);
        return m.translate(b.pivot())
                .rotateZYX((float) Math.toRadians(b.rotationDegrees().z), (float) Math.toRadians(b.rotationDegrees().y), (float) Math.toRadians(b.rotationDegrees().x))
                .rotate(s.getRotation()).scale(s.getXScale(), s.getYScale(), s.getZScale())
                .translate(-b.pivot().x, -b.pivot().y, -b.pivot().z);
    }

    /** Model space transform of a named locator, or null if the model has none by that name. */
    public Matrix4f getQueryTransform(String name) {
        BakedBedrockModel.Locator l = model.locators.get(name);
        if (l == null) return null;
        return (l.bone() < 0 ? new Matrix4f() : getGlobalTransform(l.bone())).translate(l.offset());
    }

    public void renderToBuffer(PoseStack pose, MultiBufferSource buffers, RenderType solid, RenderType cutout, int light, int overlay) {}

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay) {}

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {}

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a, boolean ignoreVisibility) {}
}
