// Stand-in for Minecraft's PoseStack, written from sbw_helldiver's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final ArrayDeque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void m_85837_(double x, double y, double z) { translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1f);
            return;
        }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        // Exact cube root; Minecraft uses Mth.fastInvCubeRoot, so normals can differ slightly.
        float k = (float) (1.0 / Math.cbrt(ix * iy * iz));
        p.normal.scale(k * ix, k * iy, k * iz);
    }
    public void m_85841_(float x, float y, float z) { scale(x, y, z); }

    public void mulPose(Quaternionf q) {
        Pose p = last();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }
    public void m_252781_(Quaternionf q) { mulPose(q); }

    public void pushPose() {
        Pose p = last();
        poses.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }
    public void m_85836_() { pushPose(); }

    public void popPose() { poses.pop(); }
    public void m_85849_() { popPose(); }

    public Pose last() { return poses.peek(); }
    public Pose m_85850_() { return last(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f pose() { return pose; }
        public Matrix4f m_252922_() { return pose(); }
        public Matrix3f normal() { return normal; }
        public Matrix3f m_252943_() { return normal(); }
    }
}
