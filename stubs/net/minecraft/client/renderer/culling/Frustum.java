// Stand-in for Minecraft's Frustum, written from sbw_helldiver's calls: real view-frustum culling of boxes
// (relative to the camera position given to prepare) with JOML's plane test.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;
    private double camX, camY, camZ;

    public Frustum(Matrix4f pose, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    public void prepare(double x, double y, double z) {
        camX = x; camY = y; camZ = z;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
    public boolean m_113029_(AABB box) { return isVisible(box); }
}
